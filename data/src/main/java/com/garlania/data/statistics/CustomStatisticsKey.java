/*
 * A statistics key identified only by its name, which also serves as its display text.
 */
package com.garlania.data.statistics;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A statistic key that is not one of the built-in {@link StatisticsKeys}; its name is shown as is.
 */
@Getter
@EqualsAndHashCode
public class CustomStatisticsKey implements StatisticsKey {

	/**
	 * The only field, so Lombok equality makes two keys with the same name equal, and contains
	 * checks treat them as one key.
	 */
	private final String name;

	public CustomStatisticsKey(String name) {
		this.name = name;
	}

	@Override
	public String getI18nName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
