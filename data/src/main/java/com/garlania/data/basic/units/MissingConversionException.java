/*
 * Unchecked error raised by ScenarioUnitConverter when no rules join two units; it carries both
 * units for the caller.
 */
package com.garlania.data.basic.units;

import com.garlania.data.resource.Messages;

import lombok.Getter;

/**
 * No conversion path exists between two units.
 */
@Getter
public class MissingConversionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so serialization skips the units and a deserialized exception has both fields
	 * null.
	 */
	private final transient MeasurementUnit from;
	private final transient MeasurementUnit to;

	public MissingConversionException(MeasurementUnit from, MeasurementUnit to) {
		// Units print by name, so an unnamed unit or the null target passed by base shows as null.
		super(Messages.ScenarioUnitConverter_UnitConversionIsMissing + ": " + from + " -> " + to);
		this.from = from;
		this.to = to;
	}
}
