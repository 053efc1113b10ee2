/*
 * Lookup of the unit a project uses by default for one kind of measurement.
 */
package com.garlania.data.util;

import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ProjectUnit;

/**
 * Gives the default units of a project.
 */
public interface IUnitConverter {

	ProjectUnit getDefaultUnit(MeasurementUnitType unitType, Long projectId);
}
