/*
 * Describes one source's share range with optional bounds and step, and gives its count and values
 * to the split variator using the number range's rule.
 */
package com.garlania.data.experiment.variation.variator;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.FacilityData;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The share range of one source in a sourcing split variation: from min to max by step. A missing
 * bound takes the other one, a missing step gives a single value.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class SourcingSplitVariatorEntry {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne(targetEntity = AFacilityData.class)
	private FacilityData<?> source;

	private Double min;

	private Double max;

	private Double step;

	public SourcingSplitVariatorEntry(FacilityData<?> source, Number min, Number max, Number step) {
		this.source = source;
		this.min = min == null ? null : min.doubleValue();
		this.max = max == null ? null : max.doubleValue();
		this.step = step == null ? null : step.doubleValue();
	}

	/** Number of shares the source takes. */
	public int size() {
		// With only one bound set, both bounds take its value; no bounds or no step give one
		// value.
		if (low() == null || step == null) {
			return 1;
		}
		return NumberRangeVariator.rangeSize(low(), high(), step);
	}

	/** The share at the index. */
	public double getValue(int index) {
		Double low = low();
		if (low == null) {
			// With no bounds at all the share is 0.
			return 0;
		}
		// Capped at the upper bound like the number range: min 10, max 25 and step 10 give 10 and
		// 20.
		return step == null ? low : Math.min(low + index * step, high());
	}

	private Double low() {
		return min != null ? min : max;
	}

	private Double high() {
		return max != null ? max : min;
	}
}
