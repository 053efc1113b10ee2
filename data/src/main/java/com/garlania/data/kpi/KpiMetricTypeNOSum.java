/*
 * Offers the network optimization summary types through a static call. It reaches the Spring
 * application context, which a nested component stores in a static field. getList returns an empty
 * list until Spring has called setApplicationContext, and also while no creator bean is
 * registered. Otherwise each call asks the creator anew, passing the finance and product units.
 */
package com.garlania.data.kpi;

import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * The network optimization metric types that summarise a whole optimization result (the
 * collected result-option statistics such as profit and total costs, and the total income of
 * the objective members). Their values are read from the run's results, so they are created at
 * runtime by the {@link IDynamicKpiMetricTypeNOCreator} bean, with the usual finance and product
 * units.
 */
public final class KpiMetricTypeNOSum {

	private KpiMetricTypeNOSum() {
	}

	/**
	 * The summary types; empty while no creator bean is available (e.g. before the application
	 * context is up).
	 */
	public static List<KpiMetricTypeNO> getList() {
		IDynamicKpiMetricTypeNOCreator creator = CreatorHolder.getCreator();
		if (null == creator) {
			return List.of();
		}
		// Anything the creator returns that is not a network optimization type is dropped.
		return creator.create(KpiMetricType.FINANCE_UNIT, KpiMetricType.PRODUCT_UNIT).stream()
				.filter(t -> t instanceof KpiMetricTypeNO)
				.map(t -> (KpiMetricTypeNO) t)
				.toList();
	}

	/**
	 * Gives the static catalogue access to the creator bean of the service layer.
	 */
	@Component
	static class CreatorHolder implements ApplicationContextAware {

		private static ApplicationContext context;

		@Override
		public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
			context = applicationContext;
		}

		static IDynamicKpiMetricTypeNOCreator getCreator() {
			// getIfAvailable yields null when no such bean is defined, and getList treats that
			// like a missing context.
			return null == context ? null : context.getBeanProvider(IDynamicKpiMetricTypeNOCreator.class).getIfAvailable();
		}
	}
}
