/*
 * Holds a run's results: the statistic values collected during simulation, custom tables, and a
 * time-step counter. Values are added or set through getOrCreateItem, which finds the item with an
 * exact key match or creates one of the class matching the statistic's collecting type. setValue
 * converts model time to a step index using timeShift and by default overwrites, switching to
 * adding after changeSetToAdd. getCollectingKeys gives the key order that Calculator and ChartData
 * use to read an item's key values.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.garlania.data.statistics.annotation.CollectingType;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Transient;
import lombok.Getter;
import lombok.Setter;

/**
 * Result container of a run. The statistic values are not mapped: they are saved to and loaded
 * from {@code st_values} by the statistics manager.
 */
@Entity
@Getter
@Setter
public class Container implements IContainer {

	/**
	 * Null until the container is saved.
	 */
	@Id
	@GeneratedValue
	private Long id;

	/** The statistics settings of the run configuration the values were collected with. */
	@ManyToOne(cascade = CascadeType.MERGE)
	private Settings settings;

	/**
	 * The container owns its tables; removing one deletes it.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	private List<CustomTableData> customTableData = new ArrayList<>();

	/**
	 * The number of steps taken; each timeStep call adds one.
	 */
	private int time;

	/**
	 * Added to the model time in setValue before it is turned into a step.
	 */
	private double timeShift;

	/**
	 * Not persisted; the values have to be loaded into this list before anything can be read.
	 */
	@Transient
	private List<IStatisticValue> items = new ArrayList<>();

	/** When set, {@link #setValue} adds to the stored value instead of replacing it. */
	@Transient
	private boolean setToAdd;

	@Override
	public int time() {
		return time;
	}

	@Override
	public void timeStep() {
		time++;
	}

	/** Makes later {@link #setValue} calls add up, as needed when several runs share a container. */
	public void changeSetToAdd() {
		setToAdd = true;
	}

	@Override
	public void setItems(List<IStatisticValue> items) {
		// Stores a copy of the list, and null becomes an empty list.
		this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
	}

	@Override
	public List<IStatisticValue> getItems(IStatistics statistics) {
		// A linear scan through every item on each call.
		return items.stream().filter(i -> Objects.equals(i.getStatistics(), statistics)).toList();
	}

	@Override
	public IStatisticValue getItem(IStatistics statistics, String... keyValues) {
		// The key values must match exactly, in the same order and count. Keys ["A"] do not match
		// an item with keys ["A", "1"].
		return items.stream()
				.filter(i -> Objects.equals(i.getStatistics(), statistics) && Arrays.equals(i.getKeyValues(), keyValues))
				.findFirst()
				.orElse(null);
	}

	@Override
	public void addValue(IStatistics statistics, double time, double value, String... keyValues) {
		// The time is cut to an int here, without the shift and +1 that setValue applies.
		getOrCreateItem(statistics, keyValues).addValue((int) time, value);
	}

	/**
	 * Sets the value at a model time, in days from the start less the time shift: step t of {@link #time()} begins
	 * at model time t - timeShift - 1, so the last of n days is step n. Adds to the value after
	 * {@link #changeSetToAdd()}.
	 */
	public void setValue(IStatistics statistics, double time, double value, String... keyValues) {
		IStatisticValue item = getOrCreateItem(statistics, keyValues);
		// Time 2.3 with shift 0 gives step 3. Time -0.5 gives step 0, since floor rounds down
		// toward negative values.
		int step = (int) Math.floor(time + timeShift) + 1;
		if (!setToAdd && !(item instanceof SingleStatisticsValue)) {
			// Adds the difference between the new value and the stored one, so the stored value
			// ends at the new value. A stored 5 set to 8 adds 3, and a step past the end counts as
			// 0.
			item.addValue(step, value - (item.size() > step ? item.getValue(step) : 0));
		} else {
			// Single-value items and add mode pass the value straight to addValue.
			item.addValue(step, value);
		}
	}

	private IStatisticValue getOrCreateItem(IStatistics statistics, String... keyValues) {
		// A null key array is treated as empty, so it finds the same item as a call with no keys.
		String[] keys = keyValues == null ? new String[0] : keyValues;
		IStatisticValue item = getItem(statistics, keys);
		if (item == null) {
			CollectingType collectingType = statistics.getCollectingType();
			// The collecting type fixes which value class holds the item. Anything other than
			// Single or Detailed gets a plain StatisticsValue.
			if (collectingType == CollectingType.Single) {
				item = new SingleStatisticsValue(statistics, keys, null);
			} else if (collectingType == CollectingType.Detailed) {
				item = new DetailedStatisticsValue(statistics, keys, new ArrayList<>());
			} else {
				item = new StatisticsValue(statistics, keys);
			}
			items.add(item);
		}
		return item;
	}

	@Override
	public List<StatisticsKey> getAddKeys() {
		// A single-run container adds no keys; ContainerMultirun overrides this.
		return List.of();
	}

	@Override
	public List<StatisticsKey> getCollectingKeys(IStatistics statistics) {
		// The statistic's own keys come first, then the added keys, which matches the position at
		// which ContainerMultirun inserts an added key's value.
		List<StatisticsKey> keys = new ArrayList<>(Arrays.asList(statistics.getStatisticsKeys()));
		keys.addAll(getAddKeys());
		return keys;
	}

	@Override
	public List<CustomTableData> getCustomTableData(String name) {
		return customTableData.stream().filter(t -> Objects.equals(t.getName(), name)).toList();
	}

	@Override
	public void addCustomTable(CustomTableData table) {
		customTableData.add(table);
	}

	@Override
	public Calculator getCalculator() {
		// Builds a new Calculator on every call; it keeps no state besides this container.
		return new Calculator(this);
	}
}
