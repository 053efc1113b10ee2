/*
 * Each mode carries two message codes, read through getName and getData, for showing the mode and
 * explaining it.
 */
package com.garlania.data.experiment.costtoserve;

/**
 * Whether a cost-to-serve run only recalculates costs of an existing solution or optimizes. Each
 * mode has a message code for its name and one for its description.
 */
public enum CalculationMode {
	CALCULATION_ONLY("i18n-CalculationMode_CalculationOnly", "i18n-CalculationMode_CalculationOnly_Description"),
	OPTIMIZATION("i18n-CalculationMode_Optimization", "i18n-CalculationMode_Optimization_Description");

	/**
	 * getName returns this message code, while the final Enum.name() still returns the constant's
	 * identifier, such as OPTIMIZATION.
	 */
	private final String name;
	private final String data;

	CalculationMode(String name, String data) {
		this.name = name;
		this.data = data;
	}

	/** Message code of the display name. */
	public String getName() {
		return name;
	}

	/** Message code of the description. */
	public String getData() {
		return data;
	}
}
