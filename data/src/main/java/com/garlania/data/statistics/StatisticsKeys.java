/*
 * Enum of the built-in keys. Each constant's name is its stored and JSON name and also the suffix
 * of its message key, so renaming a constant changes both. Some constants carry the persistable
 * class whose object names appear as their values.
 */
package com.garlania.data.statistics;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.no.period.TimePeriod;

/**
 * The built-in statistic keys. Keys that name scenario objects know the persistable class whose
 * names they hold.
 */
public enum StatisticsKeys implements StatisticsKey {
	ITERATION(null),
	OBJECT(FacilityData.class),
	OBJECT_TYPE(null),
	PERIOD(TimePeriod.class),
	PRODUCT(Product.class),
	REPLICATION(null),
	SCENARIO(null);

	/**
	 * Null for ITERATION, OBJECT_TYPE, REPLICATION and SCENARIO.
	 */
	private final Class<? extends IPersistable> persistableClass;

	StatisticsKeys(Class<? extends IPersistable> persistableClass) {
		this.persistableClass = persistableClass;
	}

	@Override
	public String getName() {
		return name();
	}

	@Override
	public String getI18nName() {
		// For example, PERIOD gives "i18n-StatisticsKeys_PERIOD".
		return "i18n-StatisticsKeys_" + name();
	}

	/** The class whose object names are the values of this key, or null. */
	public Class<? extends IPersistable> getPersistableClass() {
		return persistableClass;
	}

	/**
	 * Compares by identity, which is exact for enum constants. An empty argument list returns
	 * false.
	 */
	public boolean isOneOf(StatisticsKeys... keys) {
		for (StatisticsKeys key : keys) {
			if (this == key) {
				return true;
			}
		}
		return false;
	}
}
