/*
 * Unchecked exception signalling that a KPI value could not be converted from one measurement unit
 * to another.
 */
package com.garlania.data.kpi;

/**
 * Thrown when a KPI value cannot be converted between two units.
 */
public class KpiUnitConversionException extends RuntimeException {

	public KpiUnitConversionException(String message) {
		super(message);
	}

	public KpiUnitConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
