/*
 * A persisted dashboard chart definition together with the transient lines built from one run's
 * results. Its saved settings are statistics, detail keys, filters, and which lines are shown.
 * register takes a container, merges the container's added keys into the detail keys, and builds
 * one drawable per statistic and per combination of detail key values among the items that pass
 * the filters. Custom-table statistics produce table data instead of lines. The transient fields
 * hold state only between register and the next clear, and copy duplicates only the saved
 * settings.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.garlania.data.converter.StatisticsAttributeConverter;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.data.statistics.drawable.Drawable;
import com.garlania.data.statistics.drawable.DrawableListTemplate;
import com.garlania.data.statistics.drawable.IDrawable;
import com.garlania.data.statistics.template.IListTemplate;
import com.garlania.data.statistics.template.ITemplate;
import com.garlania.data.statistics.template.grouping.GroupingTemplate;
import com.garlania.data.statistics.template.grouping.GroupingTemplateConverter;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A dashboard chart: which statistics it shows, split by which detail keys and filtered how.
 * {@link #register(IContainer)} builds the lines (drawables) from the values of a run.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ChartData {

	/** Number of lines shown after {@link #reSetShown()}. */
	public static final int DEFAULT_SHOWN_LINES = 10;

	/**
	 * Null until the chart is saved. equals and hashCode depend on it.
	 */
	@Id
	@GeneratedValue
	private Long id;

	private String name;

	@Enumerated(EnumType.STRING)
	private ChartType chartType;

	@Embedded
	private LayoutData layoutData;

	/**
	 * The order is persisted, which keeps the statistics and their lines in the order they were
	 * added.
	 */
	@ElementCollection
	@OrderColumn
	@Convert(converter = StatisticsAttributeConverter.class)
	private List<IStatistics> statistics = new ArrayList<>();

	/**
	 * The keys that split a statistic into separate lines. Their stored order is also the order of
	 * a line's key values.
	 */
	@ElementCollection
	@OrderColumn
	@Convert(converter = StatisticsKeyConverter.class)
	private List<StatisticsKey> detailKeys = new ArrayList<>();

	/**
	 * The chart owns its filters: removing one from the list deletes it.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Filter> filters = new ArrayList<>();

	/** Show values accumulated over time instead of per step. */
	private boolean accumulative;

	/** Whether the table rows may be grouped. */
	private Boolean grouped = false;

	/** Indices of the lines shown. */
	@ElementCollection
	@OrderColumn
	private List<Integer> shown = new ArrayList<>();

	/**
	 * Stored as a single text column through the converter.
	 */
	@Convert(converter = GroupingTemplateConverter.class)
	@Column(columnDefinition = "text")
	private GroupingTemplate template;

	/**
	 * Set by register and reset by clear. It is never persisted.
	 */
	@Transient
	private IContainer container;

	/**
	 * Rebuilt on each register call.
	 */
	@Transient
	private List<IDrawable> drawables = new ArrayList<>();

	@Transient
	private List<CustomTableData> customTableData = new ArrayList<>();

	/** The detail keys in effect for the registered container (see {@link #register}). */
	@Transient
	private List<StatisticsKey> transientDetailKeys = new ArrayList<>();

	/** Sort the lines by their description when registering. */
	@Transient
	private boolean sortDrawables;

	/** One line per collected item, ignoring the detail keys. */
	@Transient
	private boolean oneDrawablePerItem;

	public ChartData(ChartType chartType) {
		this.chartType = chartType;
		reSetShown();
	}

	public ChartData(ChartType chartType, LayoutData layoutData) {
		this(chartType);
		this.layoutData = layoutData;
	}

	public void addStatistics(IStatistics statistic) {
		// Null and already-present statistics are ignored, so the list never holds duplicates.
		if (statistic != null && !statistics.contains(statistic)) {
			statistics.add(statistic);
		}
	}

	public void addDetailKey(StatisticsKeys key) {
		// Duplicates are ignored.
		if (!detailKeys.contains(key)) {
			detailKeys.add(key);
		}
	}

	public void setDetailKeys(List<? extends StatisticsKey> detailKeys) {
		// Stores a copy, so later changes to the caller's list do not affect the chart. null
		// becomes an empty list.
		this.detailKeys = detailKeys == null ? new ArrayList<>() : new ArrayList<>(detailKeys);
	}

	public void setFilters(List<Filter> filters) {
		// Stores a copy, as with the detail keys. null becomes an empty list.
		this.filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
	}

	/** Shows the first {@value #DEFAULT_SHOWN_LINES} lines. */
	public void reSetShown() {
		// Replaces the list instead of clearing it, so any list passed in through setShown is left
		// alone.
		shown = new ArrayList<>();
		for (int i = 0; i < DEFAULT_SHOWN_LINES; i++) {
			shown.add(i);
		}
	}

	public void dropTemplate() {
		template = null;
	}

	/** Names of the statistics whose values the chart needs, templates resolved to their sources. */
	public List<String> getRequiredStatisticsNames() {
		// The LinkedHashSet removes names that several templates share and keeps the order in
		// which names are first seen.
		Set<String> names = new LinkedHashSet<>();
		statistics.forEach(s -> collectRequiredNames(s, names, 0));
		return new ArrayList<>(names);
	}

	private static void collectRequiredNames(IStatistics statistic, Set<String> names, int depth) {
		// The name is added before the depth check, so even a statistic at the depth limit is
		// listed itself.
		names.add(statistic.getName());
		// Recursion is capped at 33 levels, so a template that leads back to itself still ends.
		if (depth > 32) {
			return;
		}
		if (statistic instanceof ITemplate<?, ?> template) {
			template.getUnderlyingStatistics().forEach(s -> collectRequiredNames(s, names, depth + 1));
		} else if (statistic instanceof IListTemplate<?, ?> listTemplate) {
			listTemplate.getList().forEach(s -> collectRequiredNames(s, names, depth + 1));
		}
	}

	/**
	 * Builds the lines (and collects the custom tables) of the chart from the container's
	 * values: one line per statistic and combination of detail key values that passes the filters.
	 */
	public void register(IContainer container) {
		// Clearing first keeps drawables and tables from an earlier container from mixing with the
		// new ones.
		clear();
		this.container = container;
		transientDetailKeys = new ArrayList<>(detailKeys);
		// The container's added keys go after the chart's own keys, and duplicates are skipped.
		// Detail keys [PRODUCT] with added keys [REPLICATION] give [PRODUCT, REPLICATION].
		container.getAddKeys().stream().filter(k -> !transientDetailKeys.contains(k)).forEach(transientDetailKeys::add);
		for (IStatistics statistic : statistics) {
			// Custom-table statistics add table data but no lines.
			if (statistic.getValueType() == ValueType.CustomTable) {
				customTableData.addAll(container.getCustomTableData(statistic.getName()));
			} else if (statistic instanceof IListTemplate<?, ?> listTemplate) {
				// Each member of a list template gets its own lines, which are tagged with the
				// list template.
				for (IStatistics single : listTemplate.getList()) {
					addDrawables(single, statistic, container);
				}
			} else {
				addDrawables(statistic, null, container);
			}
		}
		if (sortDrawables) {
			drawables.sort(Comparator.comparing(IDrawable::getDescription));
		}
	}

	private void addDrawables(IStatistics statistic, IStatistics listTemplate, IContainer container) {
		List<IStatisticValue> items = new ArrayList<>();
		// A template has no items of its own, so its lines group the items of the collected
		// statistics beneath it.
		for (IStatistics source : sources(statistic)) {
			items.addAll(container.getItems(source));
		}
		Map<List<String>, List<IStatisticValue>> groups = new LinkedHashMap<>();
		Map<List<String>, List<StatisticsKey>> groupKeys = new LinkedHashMap<>();
		for (IStatisticValue item : items) {
			// Collecting keys are looked up per item because the sources of a template may collect
			// different keys.
			List<StatisticsKey> collectingKeys = container.getCollectingKeys(item.getStatistics());
			if (!passesFilters(item, collectingKeys)) {
				continue;
			}
			List<StatisticsKey> keys = new ArrayList<>();
			List<String> values = new ArrayList<>();
			// In this mode every item becomes its own line, keyed by all of its key values.
			if (oneDrawablePerItem) {
				keys.addAll(collectingKeys);
				values.addAll(Arrays.asList(item.getKeyValues()));
			} else {
				// Detail keys the item's statistic doesn't collect are skipped. With detail keys
				// [PRODUCT, REPLICATION] and collecting keys [SITE, PRODUCT], the group key is
				// just the PRODUCT value.
				for (StatisticsKey key : transientDetailKeys) {
					int index = collectingKeys.indexOf(key);
					if (index >= 0 && index < item.getKeyValues().length) {
						keys.add(key);
						values.add(item.getKeyValues()[index]);
					}
				}
			}
			// Lists compare by content, so items with equal key values share a line. The
			// LinkedHashMap keeps lines in first-seen order.
			groups.computeIfAbsent(values, v -> new ArrayList<>()).add(item);
			// The first item of a group decides that group's keys.
			groupKeys.putIfAbsent(values, keys);
		}
		// When no item remains, one empty line is still added, so every non-table statistic has a
		// line.
		if (groups.isEmpty()) {
			groups.put(List.of(), List.of());
			groupKeys.put(List.of(), List.of());
		}
		groups.forEach((values, groupItems) -> drawables.add(listTemplate == null
				? new Drawable(statistic, groupKeys.get(values), values, groupItems, container)
				: new DrawableListTemplate(listTemplate, statistic, groupKeys.get(values), values, groupItems, container)));
	}

	/** The collected statistics a statistic's values come from. */
	private static List<IStatistics> sources(IStatistics statistic) {
		List<IStatistics> result = new ArrayList<>();
		collectSources(statistic, result, 0);
		return result;
	}

	private static void collectSources(IStatistics statistic, List<IStatistics> result, int depth) {
		// Templates are expanded into their collected statistics. Past depth 32, the template
		// itself is added as a source instead.
		if (statistic instanceof ITemplate<?, ?> template && depth <= 32) {
			template.getUnderlyingStatistics().forEach(s -> collectSources(s, result, depth + 1));
		} else if (!result.contains(statistic)) {
			result.add(statistic);
		}
	}

	private boolean passesFilters(IStatisticValue item, List<StatisticsKey> collectingKeys) {
		for (Filter filter : filters) {
			int index = collectingKeys.indexOf(filter.getKey());
			// A filter rejects an item only when the key is collected, the item has a value at
			// that index, and the filter lists values that do not include it. A filter with no
			// values or with an uncollected key passes every item.
			if (index >= 0 && index < item.getKeyValues().length && !filter.getValues().isEmpty()
					&& !filter.getValues().contains(item.getKeyValues()[index])) {
				return false;
			}
		}
		return true;
	}

	/** The registered container; {@link Container} is the one kind of container a run holds. */
	public Container getContainer() {
		// Null before register and after clear.
		return (Container) container;
	}

	/** Forgets the registered container and everything built from it. */
	public void clear() {
		container = null;
		drawables = new ArrayList<>();
		customTableData = new ArrayList<>();
		transientDetailKeys = new ArrayList<>();
	}

	/** A copy of the chart's settings, without id and without registered values. */
	public ChartData copy() {
		// Layout data and filters are copied, while the template object is shared with the
		// original. The transient flags sortDrawables and oneDrawablePerItem keep their defaults.
		ChartData copy = new ChartData(chartType, layoutData == null ? null : layoutData.copy());
		copy.setName(name);
		copy.setStatistics(new ArrayList<>(statistics));
		copy.setDetailKeys(detailKeys);
		copy.setFilters(filters.stream().map(Filter::copy).toList());
		copy.setAccumulative(accumulative);
		copy.setGrouped(grouped);
		copy.setShown(new ArrayList<>(shown));
		copy.setTemplate(template);
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// An unsaved chart is equal only to itself. Saved charts are equal when their ids match.
		return o instanceof ChartData other && id != null && Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		// Unsaved charts hash by identity, in line with equals.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}
}
