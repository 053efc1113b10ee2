/*
 * Serializable value stored as JSON by its Converter. copy and copyForRc duplicate it through the
 * Lombok builder, and fillUnits takes the three unit names from a run configuration's statistics
 * settings.
 */
package com.garlania.data.options;

import java.io.Serializable;
import java.util.Optional;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.converter.JsonAttributeConverter;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.statistics.Settings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The network optimization result a cost-to-serve run calculates on, with the units of that
 * result's statistics.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class CtsResultForCalcPreferences implements Serializable {
	private Long noResultId;
	private String noResultName;
	/**
	 * Lombok names the accessors isRemoved() and setRemoved(), while the builder method keeps the
	 * field name isRemoved.
	 */
	private boolean isRemoved;
	private boolean isRc;
	private String distanceUnit;
	private String financesUnit;
	private String productUnit;

	public CtsResultForCalcPreferences copy() {
		// Every field is a primitive, a Long or a String, so this field-by-field copy shares
		// nothing mutable.
		return toBuilder().build();
	}

	/**
	 * The copy a copied run configuration keeps: it refers to the result as a run configuration's.
	 */
	public CtsResultForCalcPreferences copyForRc() {
		return toBuilder().isRc(true).build();
	}

	/**
	 * Takes the units from the statistics settings of the result's run configuration.
	 */
	public void fillUnits(IExperimentData rc) {
		// rc must not be null; a null settings object clears all three units.
		Settings settings = rc.getStatisticsSettings();
		distanceUnit = name(settings == null ? null : settings.getDistanceUnit());
		financesUnit = name(settings == null ? null : settings.getFinancesUnit());
		productUnit = name(settings == null ? null : settings.getProductUnit());
	}

	private static String name(MeasurementUnit unit) {
		// A null unit gives a null name rather than failing.
		return Optional.ofNullable(unit).map(MeasurementUnit::getName).orElse(null);
	}

	/**
	 * Stores the preferences as JSON text.
	 */
	@jakarta.persistence.Converter(autoApply = true)
	public static class Converter extends JsonAttributeConverter<CtsResultForCalcPreferences>
		implements jakarta.persistence.AttributeConverter<CtsResultForCalcPreferences, String> {
		/**
		 * Hands the JSON base converter the type to read back.
		 */
		public Converter() {
			super(CtsResultForCalcPreferences.class);
		}
	}
}
