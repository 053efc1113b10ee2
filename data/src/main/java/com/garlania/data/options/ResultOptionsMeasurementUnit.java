/*
 * Serializable value of one unit choice, kept in the measurementUnits list of
 * ExperimentResultsCompareTablePreferences.
 */
package com.garlania.data.options;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The unit a compare table shows the values of one unit type in: unit id, unit name and the
 * unit type's name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResultOptionsMeasurementUnit implements Serializable {
	private Long id;
	private String name;
	private String type;
}
