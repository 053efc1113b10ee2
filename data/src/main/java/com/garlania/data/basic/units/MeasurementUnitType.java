/*
 * Lists unit dimensions, each flagged as shown or hidden in the project lists, with helpers for
 * product quantity types and for REST API names.
 */
package com.garlania.data.basic.units;

import java.util.Arrays;
import java.util.List;

/**
 * Physical dimension of a measurement unit. Units convert only within one type.
 */
public enum MeasurementUnitType {
	Pcs(true),
	Weight(true),
	Volume(true),
	Distance(true),
	Time(true),
	Speed(true),
	Currency(true),
	CO2(true),
	Order(false),
	Shipment(false),
	Vehicle(false),
	Custom(false);

	/**
	 * False for Order, Shipment, Vehicle and Custom, which getVisibleTypes leaves out.
	 */
	private final boolean visible;

	MeasurementUnitType(boolean visible) {
		this.visible = visible;
	}

	/** Types a product quantity may be measured in (pieces, volume, weight and custom units). */
	public static MeasurementUnitType[] getVWC() {
		// Builds a new array on each call, so a caller may change it without affecting others.
		return new MeasurementUnitType[] { Pcs, Volume, Weight, Custom };
	}

	/** Types shown in the project unit and conversion lists, in display order. */
	public static List<MeasurementUnitType> getVisibleTypes() {
		return Arrays.stream(values()).filter(t -> t.visible).toList();
	}

	/** Name used by the REST API: the upper-case constant name. */
	public String apiName() {
		// For example, Pcs gives PCS, while CO2 stays CO2.
		return name().toUpperCase();
	}

	/** Inverse of {@link #apiName()}; null when no type has that name. */
	public static MeasurementUnitType getFromApiName(String apiName) {
		// Matching is case-sensitive against the upper-case form: PCS finds Pcs, while "Pcs" or
		// null yield null.
		return Arrays.stream(values()).filter(t -> t.apiName().equals(apiName)).findFirst().orElse(null);
	}
}
