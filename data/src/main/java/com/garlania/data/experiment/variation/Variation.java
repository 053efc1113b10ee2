/*
 * Pairs a target (accessor) with its values (variator) and changes the target in place during an
 * experiment. Apply may be called many times with different indexes, and revert puts back the
 * value read before the first apply. The remembered value and the applied flag are transient, so
 * they exist only in memory during a run and are never stored.
 */
package com.garlania.data.experiment.variation;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.IModelObject;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Transient;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One varied value of a variation experiment: what is changed (accessor) and the values it takes
 * (variator). {@link #apply(int)} sets one of the values, {@link #revert()} restores the value the
 * object had before.
 *
 * @param <T> value type
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class Variation<T> implements IModelObject {

	@Id
	@GeneratedValue
	private Long id;

	@ValidationField(rule = ValidationFieldRuleEnum.VARIATION_CUSTOM_TYPE_PARAMETER_VALIDATION)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, targetEntity = AbstractAccessor.class)
	private IAccessor<T> accessor;

	@ValidationField(rule = ValidationFieldRuleEnum.VARIATION_LINKED_LIST_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.VARIATION_MULTIPLE_LINK_LIST_VALIDATION)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, targetEntity = AbstractVariator.class)
	private IVariator<T> variator;

	@Transient
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private T originalValue;

	@Transient
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private boolean applied;

	public Variation(IAccessor<T> accessor, IVariator<T> variator) {
		this.accessor = accessor;
		this.variator = variator;
	}

	/** Number of values the variation takes. */
	public int size() {
		return variator == null ? 0 : variator.size();
	}

	/** Sets the value at the index, remembering the original value on first use. */
	public void apply(int index) {
		// Only the first apply records the original, so later applies never overwrite it with an
		// already varied value.
		if (!applied) {
			originalValue = accessor.getValue();
			applied = true;
		}
		// Needs both accessor and variator set, and an index below size().
		accessor.setValue(variator.getValue(index));
	}

	/** Restores the value the object had before the first {@link #apply(int)}. */
	public void revert() {
		// Does nothing when nothing was applied, so a second revert leaves the value alone;
		// clearing the original lets the next apply record it again.
		if (applied) {
			accessor.setValue(originalValue);
			applied = false;
			originalValue = null;
		}
	}
}
