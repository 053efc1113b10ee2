/*
 * Template returning the on-hand inventory volume summed over the steps up to each time, because
 * isIntegral is true. It is marked accumulative and measured as Products, and an absent source
 * gives 0.
 */
package com.garlania.data.statistics.template;

import java.util.Map;

import com.garlania.data.statistics.annotation.ValueType;

/**
 * On-hand inventory volume summed over the days.
 */
public class AvailableInventoryVolumeIntegral extends ATemplate {

	private static final String ON_HAND_INVENTORY_VOLUME = "i18n-StatisticsNames_OnHandInventoryVolume";

	public AvailableInventoryVolumeIntegral() {
		super("i18n-StatisticsNames_AvailableInventoryVolumeIntegralCustom", ValueType.Products, true, ON_HAND_INVENTORY_VOLUME);
	}

	/** The underlying values are summed over the time steps (levels become item-days). */
	@Override
	public boolean isIntegral() {
		return true;
	}

	@Override
	public Double calculate(Map<String, Double> values) {
		return value(values, ON_HAND_INVENTORY_VOLUME);
	}
}
