/*
 * Entity that holds a shared many-to-one link to a LinearRange and builds a one-line preview from
 * the range's name, bounds and expression text.
 */
package com.garlania.data.no.constraint;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Reference to a linear range, shown by its name and expression.
 */
@Entity(name = "LRWrapper")
@Getter
@Setter
@NoArgsConstructor
public class LRWrapper {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private LinearRange range;

	public LRWrapper(LinearRange range) {
		this.range = range;
	}

	/** E.g. "Range1: 0.0 &lt;= Flow1 + Flow2 &lt;= 10.0"; empty without a range. */
	public String getExpressionPreview() {
		if (range == null) {
			return "";
		}
		// A range without an expression previews its middle as empty, e.g. "R: 0.0 <=  <= 5.0",
		// instead of failing.
		String expression = range.getExpression() == null ? "" : range.getExpression().toString();
		return range.getName() + ": " + range.getLb() + " <= " + expression + " <= " + range.getUb();
	}
}
