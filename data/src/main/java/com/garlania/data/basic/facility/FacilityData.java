/*
 * Adds a location and an owned custom type to the shared facility fields. The custom type can be
 * created from a class at construction, and it is deleted along with the facility.
 */
package com.garlania.data.basic.facility;

import com.garlania.data.basic.location.Location;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ValueType;
import com.garlania.data.custom_type_multi.IPersistableReducedCustomizedObject;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A single facility at a location, whose behaviour is given by its custom type (of interface T).
 *
 * @param <T> custom type interface
 */
@Entity(name = "FacilityData")
@Getter
@Setter
@NoArgsConstructor
public abstract class FacilityData<T> extends AFacilityData implements IPersistableReducedCustomizedObject<T> {

	@ManyToOne
	private Location location;

	/**
	 * With cascade ALL and orphanRemoval, replacing or clearing customType deletes the old
	 * CustomType row, so one CustomType must not be shared between facilities.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@Parameter(name = "i18n-TableManager_Type", type = EditorType.None, valueType = ValueType.CustomType)
	private CustomType<T> customType;

	protected FacilityData(Scenario scenario) {
		super(scenario);
	}

	protected FacilityData(Class<? extends T> customTypeClass, Scenario scenario) {
		super(scenario);
		if (customTypeClass != null) {
			// The new CustomType receives this facility, whose scenario super has already set.
			this.customType = new CustomType<>(customTypeClass, this);
		}
	}

	@Override
	public boolean isGroup() {
		// False for every concrete facility; only AFacilityGroup returns true.
		return false;
	}
}
