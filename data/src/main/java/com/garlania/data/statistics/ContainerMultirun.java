/*
 * Merges the results of several runs into one container, each run's values tagged with an extra
 * key such as replication or iteration. addReplication and addIteration register the key, insert
 * the run's index into every item's key values, and append rebuilt copies of the items. They also
 * take over the run's tables and its larger time counter. getAddKeys exposes the extra keys, so
 * collecting keys and chart detail keys include them.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.OrderColumn;

/**
 * Container of an experiment made of several runs (replications, iterations); every value also
 * carries the added keys, such as the replication.
 */
@Entity
public class ContainerMultirun extends Container {

	/**
	 * Persisted in the order added, which is the order the added keys follow the statistic's own
	 * keys.
	 */
	@ElementCollection
	@OrderColumn
	@Convert(converter = StatisticsKeyConverter.class)
	private List<StatisticsKey> addKeys = new ArrayList<>();

	public void addKey(StatisticsKey key) {
		// Registers each key only once, however many runs are added.
		if (!addKeys.contains(key)) {
			addKeys.add(key);
		}
	}

	/**
	 * Adds the values and tables of one replication; every value gets the replication index as
	 * value of the {@link StatisticsKeys#REPLICATION} key.
	 */
	public void addReplication(Container replication, int index) {
		add(replication, StatisticsKeys.REPLICATION, String.valueOf(index));
	}

	/**
	 * Adds the values and tables of one solution of an optimization; every value gets the 1-based
	 * iteration number as value of the {@link StatisticsKeys#ITERATION} key.
	 */
	public void addIteration(Container iteration, int index) {
		// Index 0 is stored as "1".
		add(iteration, StatisticsKeys.ITERATION, String.valueOf(index + 1));
	}

	private void add(Container replication, StatisticsKey key, String value) {
		addKey(key);
		// Starts from the existing items, so earlier runs are kept.
		List<IStatisticValue> all = new ArrayList<>(getItems());
		for (IStatisticValue item : replication.getItems()) {
			// The value goes where the collecting keys put the added key: right after the statistic's own
			// keys, before any further value (such as the shipper of a customer's lead time).
			List<String> keys = new ArrayList<>(Arrays.asList(item.getKeyValues()));
			// Own keys [SITE, PRODUCT] with values [S1, P1, SH] and index 3 give [S1, P1, "3",
			// SH]. The min covers items with fewer values than own keys.
			keys.add(Math.min(keys.size(), item.getStatistics().getStatisticsKeys().length), value);
			String[] keyValues = keys.toArray(String[]::new);
			// Rebuilds each item with its own value class, so its collecting type is kept.
			if (item instanceof DetailedStatisticsValue) {
				all.add(new DetailedStatisticsValue(item.getStatistics(), keyValues, item.getDetailedValues()));
			} else if (item instanceof SingleStatisticsValue single) {
				all.add(new SingleStatisticsValue(item.getStatistics(), keyValues, single.getValue()));
			} else {
				all.add(new StatisticsValue(item.getStatistics(), keyValues, item.getAllValues()));
			}
		}
		setItems(all);
		replication.getCustomTableData().forEach(this::addCustomTable);
		// Keeps the largest step count of any run added.
		setTime(Math.max(getTime(), replication.getTime()));
	}

	@Override
	public List<StatisticsKey> getAddKeys() {
		return addKeys;
	}
}
