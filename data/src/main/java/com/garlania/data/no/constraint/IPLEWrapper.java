/*
 * Entity that stores a polymorphic reference to an expression variable as five nullable
 * many-to-one columns, one per supported class. set clears every column before filling the
 * matching one, so at most one column is ever non-null, and get probes them in a fixed order to
 * return it. LEMember owns the wrapper one-to-one and rewrites it in place when its variable
 * changes.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.simulation.production.ProductionPolicy;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Reference from an expression member to its variable, which may be of several classes: one
 * nullable foreign key per class, exactly one of them set.
 */
@Entity(name = "IPLEWrapper")
@Getter
@NoArgsConstructor
public class IPLEWrapper {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private LinearFlowConstraint lfc;

	@ManyToOne
	private DefaultCost dc;

	@ManyToOne
	private LinearCustomConstraint lcc;

	@ManyToOne
	private LinearSiteConstraint lsc;

	@ManyToOne
	private ProductionPolicy pp;

	public IPLEWrapper(IPossiblyLinearExpression value) {
		set(value);
	}

	/** The referenced object, whatever its class. */
	public IPossiblyLinearExpression get() {
		if (lfc != null) {
			return lfc;
		}
		if (dc != null) {
			return dc;
		}
		if (lcc != null) {
			return lcc;
		}
		if (lsc != null) {
			return lsc;
		}
		return pp == null ? null : (IPossiblyLinearExpression) pp;
	}

	/** Points the wrapper at the value (null clears it). */
	public void set(IPossiblyLinearExpression value) {
		// Clearing first keeps the one-column rule when the wrapper switches, say, from a
		// DefaultCost to a LinearFlowConstraint.
		lfc = null;
		dc = null;
		lcc = null;
		lsc = null;
		pp = null;
		if (value == null) {
			return;
		}
		if (value instanceof LinearFlowConstraint v) {
			lfc = v;
		} else if (value instanceof DefaultCost v) {
			dc = v;
		} else if (value instanceof LinearCustomConstraint v) {
			lcc = v;
		} else if (value instanceof LinearSiteConstraint v) {
			lsc = v;
		} else if (value instanceof ProductionPolicy v) {
			pp = v;
		} else {
			// Any other implementation of the interface is rejected after the columns were already
			// cleared, so a failed call leaves the wrapper empty.
			throw new IllegalArgumentException("Not a variable of an expression: " + value.getClass().getName());
		}
	}
}
