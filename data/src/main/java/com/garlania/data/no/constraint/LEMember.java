/*
 * Entity for one term of a linear expression, owned in order by LinearExpression. The variable
 * lives in a cascaded IPLEWrapper hidden from Lombok, so the hand-written getVar and setVar
 * translate between the interface type and the wrapper's per-class columns. A term can also carry
 * index dimensions and, inside internal expressions, a marker of what it stands for.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.no.constraint.index.LinearIndexArray;
import com.garlania.data.util.ITableDataSource;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One term of a linear expression: a coefficient times a variable, or the coefficient alone when
 * there is no variable.
 */
@Entity(name = "LEMember")
@Getter
@Setter
@NoArgsConstructor
public class LEMember implements IModelObject, ITableDataSource {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Defaults to 1, so a new term with a variable prints as the bare variable name.
	 */
	private double coeff = 1;

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private IPLEWrapper var;

	/** The dimensions the term is expanded over; null for none. */
	@Embedded
	private LinearIndexArray indexArray;

	/** For terms of a flow or storage constraint's internal expression: what the term stands for. */
	@Enumerated(EnumType.STRING)
	private InternalVariableType internalVariableType;

	/** The variable, or null for a constant term. */
	public IPossiblyLinearExpression getVar() {
		return var == null ? null : var.get();
	}

	/**
	 * Sets the variable; it must be an {@link IPossiblyLinearExpression} or null.
	 */
	public void setVar(IPersistable value) {
		// The parameter is the broader IPersistable type, so the type is checked at runtime, and a
		// wrong type throws before the current variable is touched.
		if (value != null && !(value instanceof IPossiblyLinearExpression)) {
			throw new IllegalArgumentException("Not a variable of an expression: " + value.getClass().getName());
		}
		if (value == null) {
			var = null;
		} else if (var == null) {
			var = new IPLEWrapper((IPossiblyLinearExpression) value);
		} else {
			var.set((IPossiblyLinearExpression) value);
		}
	}

	/** Same as {@link #setCoeff(double)}; null means 0. */
	public void setCoeff(Double coeff) {
		// A null argument stores 0, so the term then adds nothing to the expression.
		this.coeff = coeff == null ? 0 : coeff;
	}

	public void setCoeff(double coeff) {
		this.coeff = coeff;
	}
}
