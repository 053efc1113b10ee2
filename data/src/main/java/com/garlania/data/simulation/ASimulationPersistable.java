/*
 * Supplies the identity, scenario link, name and inclusion switch shared by simulation objects,
 * plus a text form built by PersistableText.
 */
package com.garlania.data.simulation;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.PersistableText;

import jakarta.persistence.Enumerated;
import jakarta.persistence.EnumType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Common columns of the simulation scenario objects: id, owning scenario, name and inclusion type.
 * Each concrete subclass is its own entity and table.
 */
@MappedSuperclass
@Getter
@Setter
@NoArgsConstructor
public abstract class ASimulationPersistable implements IPersistable, IModelObject {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Scenario scenario;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private String name;

	/**
	 * Stored as the enum's ordinal, so reordering InclusionType constants changes the meaning of
	 * rows already saved; new objects start included.
	 */
	@Enumerated(EnumType.ORDINAL)
	private InclusionType inclusionType = InclusionType.Include;

	/**
	 * Links the object to its scenario at creation; the Lombok no-args constructor, which JPA
	 * uses, leaves the scenario null.
	 */
	protected ASimulationPersistable(Scenario scenario) {
		this.scenario = scenario;
	}

	/**
	 * @return true when the object is switched off for experiments
	 */
	public boolean isExcluded() {
		// Only Exclude counts; any other value, null included, gives false.
		return inclusionType == InclusionType.Exclude;
	}

	/** The name, or for an object without one the names of the objects it refers to. */
	@Override
	public String toString() {
		return PersistableText.of(this, ASimulationPersistable.class);
	}
}
