package com.garlania.data.kpi;

import com.garlania.data.statistics.Settings;

import java.util.List;
import java.util.function.Function;

/**
 * Creates the network optimization metric types that are only known at runtime (values read
 * from the optimization results). The service layer provides the implementation as a bean.
 */
public interface IDynamicKpiMetricTypeNOCreator {

	/**
	 * @param financeUnitFunction unit of money-valued types for given statistics settings
	 * @param productUnitFunction unit of product-valued types for given statistics settings
	 */
	List<? extends KpiMetricType> create(Function<Settings, KpiMetricUnit> financeUnitFunction,
			Function<Settings, KpiMetricUnit> productUnitFunction);
}
