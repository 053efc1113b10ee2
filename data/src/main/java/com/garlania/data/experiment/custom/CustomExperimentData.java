/*
 * Configuration for a custom experiment. It adds one custom-type slot, for the ICustomExperiment
 * implementation, to the slots inherited from ExperimentData. The getter and setter overrides send
 * that class, or the property name customType, to the local field and hand every other request to
 * the superclass. getCTClasses lists the extra class so that generic code can find the slot.
 */
package com.garlania.data.experiment.custom;

import com.garlania.data.custom_type.CustomType;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Run configuration of a user-defined experiment class held as a custom type.
 */
@Getter
@Setter
@Entity
public class CustomExperimentData extends ExperimentData {

	/**
	 * Cascades all operations, so the custom type is saved and removed with the configuration.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	private CustomType<?> customType;

	public CustomExperimentData() {
		super(ExperimentType.CUSTOM);
	}

	@Override
	public List<Class<?>> getCTClasses() {
		// Copies the inherited list before adding, which leaves the superclass's list unchanged.
		List<Class<?>> classes = new ArrayList<>(super.getCTClasses());
		classes.add(ICustomExperiment.class);
		return classes;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> CustomType<T> getCustomType(Class<T> ctClass) {
		// Compares class objects by identity, so only ICustomExperiment itself matches, not a
		// subtype.
		return ctClass == ICustomExperiment.class ? (CustomType<T>) customType : super.getCustomType(ctClass);
	}

	@Override
	public void setCustomType(CustomType ct, Class<?> ctClass) {
		if (ctClass == ICustomExperiment.class) {
			customType = ct;
		} else {
			super.setCustomType(ct, ctClass);
		}
	}

	@Override
	public CustomType<?> getCustomType(String propertyName) {
		// The property name must equal the field name exactly.
		return "customType".equals(propertyName) ? customType : super.getCustomType(propertyName);
	}
}
