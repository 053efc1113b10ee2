/*
 * Three doubles with no builder; nothing here checks that min is at most max or that step is
 * positive.
 */
package com.garlania.service.api.experiment.variation.body;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Settings of a number-range variation: from min to max by step.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NumberRangeBody {
    private double min;
    private double max;
    private double step;
}
