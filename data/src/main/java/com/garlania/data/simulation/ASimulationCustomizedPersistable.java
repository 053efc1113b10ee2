/*
 * Adds one owned CustomType to the common simulation columns; this custom type selects and
 * configures the object's behaviour. The custom type is saved and deleted along with its owner. A
 * TypeModification overrides it by writing the field of the same name by reflection.
 */
package com.garlania.data.simulation;

import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ValueType;
import com.garlania.data.custom_type_multi.IPersistableReducedCustomizedObject;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.CascadeType;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Scenario object whose behaviour is chosen by one custom type (policy, calculator, event type):
 * the persisted {@link CustomType} holds the class name and the parameter values; the instance is
 * built from it on demand (see {@link IPersistableReducedCustomizedObject}).
 *
 * @param <T> custom type interface
 */
@MappedSuperclass
@Getter
@Setter
@NoArgsConstructor
public abstract class ASimulationCustomizedPersistable<T> extends ASimulationPersistable
		implements IPersistableReducedCustomizedObject<T> {

	/**
	 * Orphan removal deletes a replaced custom type when the owner is saved, and cascade ALL
	 * persists and removes it together with the owner.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.MRP_POLICY_DEMAND_FORECATS_EXIST_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.SOURCING_TYPE_PARAMETERS_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.SCHEDULE_ROW_HAVE_SOURCE_AS_DESTINATION_VALIDATION)
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, targetEntity = CustomType.class)
	@Parameter(name = "i18n-TableManager_Type", type = EditorType.None, valueType = ValueType.CustomType)
	private CustomType<T> customType;

	/**
	 * Only links the scenario; the custom type stays null until it is set through the
	 * Lombok-generated setter.
	 */
	protected ASimulationCustomizedPersistable(Scenario scenario) {
		super(scenario);
	}
}
