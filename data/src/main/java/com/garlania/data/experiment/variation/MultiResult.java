/*
 * Accumulates one statistic's values over replications with a single-pass running mean and
 * variance, so the values themselves are never kept; copy gives each result its own independent
 * summary.
 */
package com.garlania.data.experiment.variation;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Summary of one statistic over the replications of a variation iteration: minimum, maximum, mean
 * and standard deviation.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class MultiResult {

	@Id
	@GeneratedValue
	private Long id;

	/** Name of the statistic (read directly by the result mappers). */
	public String name;

	/** Whether the statistic is a template (made for other statistics), not shown in result tables. */
	private boolean template;

	private int count;

	/**
	 * Min, max, mean and deviation stay NaN until the first value, so an empty summary shows no
	 * numbers.
	 */
	private double min = Double.NaN;

	private double max = Double.NaN;

	private double mean = Double.NaN;

	private double stdDev = Double.NaN;

	/** Sum of the squared deviations from the mean (for the running standard deviation). */
	private double m2;

	public MultiResult(String name, boolean template) {
		this.name = name;
		this.template = template;
	}

	/** A copy with the same values. */
	public MultiResult copy() {
		MultiResult c = new MultiResult(name, template);
		c.count = count;
		c.min = min;
		c.max = max;
		c.mean = mean;
		c.stdDev = stdDev;
		c.m2 = m2;
		return c;
	}

	/** Adds the value of one more replication. */
	public void add(double value) {
		count++;
		if (count == 1) {
			min = value;
			max = value;
			mean = value;
			m2 = 0;
		} else {
			min = Math.min(min, value);
			max = Math.max(max, value);
			// Running update: after 1 and 3 the mean is 2 and m2 is 2; adding 5 gives delta 3,
			// mean 3 and m2 2 + 3 * 2 = 8.
			double delta = value - mean;
			mean += delta / count;
			m2 += delta * (value - mean);
		}
		// Sample deviation dividing by count - 1, so for 1, 3 and 5 it is sqrt(8 / 2) = 2; a
		// single value gives 0 instead of dividing by zero.
		stdDev = count > 1 ? Math.sqrt(m2 / (count - 1)) : 0;
	}
}
