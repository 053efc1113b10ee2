/*
 * Entity for one side of a constraint, range or objective member; it owns its ordered terms and
 * piecewise points, which are deleted with it. rhsType selects which fields matter: the terms for
 * sums and functions, the bounds for new variables, and the limit site for the counting types.
 * toString renders every form for display and reads a null type as a plain sum. The setters copy
 * incoming lists, so later changes to the caller's list do not reach the entity.
 */
package com.garlania.data.no.constraint;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.util.ITableDataSource;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A side of a custom constraint, a range or an objective member. Depending on {@link #rhsType}
 * it is the sum of its members (or the min, max, step or piecewise function of them, the entries
 * giving the function's points), a new variable within [lowerBound, upperBound], or the number of
 * facilities the limit site receives from or ships to.
 */
@Entity(name = "LinearExpression")
@Getter
@Setter
@NoArgsConstructor
public class LinearExpression implements IModelObject, ITableDataSource {

	@Id
	@GeneratedValue
	private Long id;

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<LEMember> members = new ArrayList<>();

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<PiecewiseEntry> piecewiseEntries = new ArrayList<>();

	@Enumerated(EnumType.STRING)
	private RhsType rhsType = RhsType.EXPRESSION;

	/** The site whose inputs or outputs are counted (LIMIT_... types only). */
	@ManyToOne
	private AFacilityData limitSite;

	/** Lower bound of a variable (..._VAR types only). */
	private double lowerBound;

	/** Upper bound of a variable (..._VAR types only). */
	private double upperBound = Double.POSITIVE_INFINITY;

	public void setMembers(List<LEMember> members) {
		this.members = members == null ? new ArrayList<>() : new ArrayList<>(members);
	}

	public void setPiecewiseEntries(List<PiecewiseEntry> piecewiseEntries) {
		this.piecewiseEntries = piecewiseEntries == null ? new ArrayList<>() : new ArrayList<>(piecewiseEntries);
	}

	/** The function points ordered by quantity, as a new list. */
	public List<PiecewiseEntry> getSortedPiecewiseEntries() {
		List<PiecewiseEntry> sorted = new ArrayList<>(piecewiseEntries);
		// A null comparator means natural ordering, so PiecewiseEntry must be Comparable; sorting
		// the copy leaves the persisted order of piecewiseEntries untouched.
		sorted.sort(null);
		return sorted;
	}

	/** Readable form, e.g. "2.0*Flow1 - Revenue + 5.0" or "Continuous variable [0.0; Infinity]". */
	@Override
	public String toString() {
		RhsType type = rhsType == null ? RhsType.EXPRESSION : rhsType;
		switch (type) {
		case CONT_VAR, INT_VAR, SEMI_CONT_VAR:
			return type.readableText() + " [" + lowerBound + "; " + upperBound + "]";
		case BOOL_VAR:
			return type.readableText();
		case LIMIT_INPUTS, LIMIT_OUTPUTS:
			// A missing limit site prints empty parentheses instead of failing.
			return type.readableText() + "(" + (limitSite == null ? "" : limitSite.getName()) + ")";
		default:
			String sum = sumText();
			return type == RhsType.EXPRESSION ? sum : type.readableText() + "(" + sum + ")";
		}
	}

	private String sumText() {
		// Terms are joined with " + " and then a following negative is folded: 2.0*Flow1, -Revenue
		// and 5.0 join to "2.0*Flow1 + -Revenue + 5.0", which becomes "2.0*Flow1 - Revenue + 5.0";
		// a constant term of -3.0 becomes "- 3.0".
		String text = members.stream().map(LinearExpression::termText).collect(Collectors.joining(" + "))
				.replace("+ -", "- ");
		// An expression with no terms prints as "0".
		return text.isEmpty() ? "0" : text;
	}

	private static String termText(LEMember m) {
		IPossiblyLinearExpression var = m.getVar();
		if (var == null) {
			return String.valueOf(m.getCoeff());
		}
		// A variable without an assigned name, such as an unnamed flow constraint, is shown by its
		// plain name.
		String name = var.getAssignedName() != null ? var.getAssignedName() : var.getName();
		// Exact comparisons pick the short forms: a coefficient of 1 prints the name alone and -1
		// prefixes a minus sign, while 0.5 prints "0.5*Flow1".
		if (m.getCoeff() == 1) {
			return name;
		}
		if (m.getCoeff() == -1) {
			return "-" + name;
		}
		return m.getCoeff() + "*" + name;
	}
}
