/*
 * Persists the units and the ordered list of per-statistic configurations of a run configuration,
 * and answers the ISettings queries from them. Lookups by name scan the list and return the first
 * match; the lazily built map from statistic to configuration is kept in step only by
 * addStatistics. Collectability combines a configuration's flag with the template graph: a
 * statistic is also needed when a collected template is computed from it. copy duplicates the
 * configurations without ids, and the copy builds its own map on first use.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.statistics.template.IListTemplate;
import com.garlania.data.statistics.template.ITemplate;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;
import lombok.Getter;
import lombok.Setter;

/**
 * Statistics settings of a run configuration (and of the results collected with it).
 */
@Entity
@Getter
@Setter
public class Settings implements ISettings, IModelObject {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * Units are referenced rather than owned, so copy reuses the same unit objects.
	 */
	@ManyToOne
	private MeasurementUnit productUnit;

	@ManyToOne
	private MeasurementUnit distanceUnit;

	@ManyToOne
	private MeasurementUnit timeUnit;

	@ManyToOne
	private MeasurementUnit financesUnit;

	/** Read with the settings: the replications of a run read it from several threads at once. */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	@OrderColumn
	private List<StatisticsConfiguration> statisticsConfigurations = new ArrayList<>();

	/** Index of the configurations by statistic, built from the list on first use. */
	@Transient
	private Map<IStatistics, StatisticsConfiguration> statisticsToStatisticsConfigurationMap;

	/**
	 * Built once from the list, in list order; when two configurations hold equal statistics, the
	 * later one wins.
	 */
	public Map<IStatistics, StatisticsConfiguration> getStatisticsToStatisticsConfigurationMap() {
		if (statisticsToStatisticsConfigurationMap == null) {
			statisticsToStatisticsConfigurationMap = new LinkedHashMap<>();
			statisticsConfigurations.forEach(c -> statisticsToStatisticsConfigurationMap.put(c.getStatistics(), c));
		}
		return statisticsToStatisticsConfigurationMap;
	}

	/**
	 * Adds a configuration for the statistic unless it has one; collected if enabled by default. A
	 * configuration holding a placeholder under its name is bound to the statistic instead.
	 */
	public void addStatistics(IStatistics statistics) {
		// Looked up by name, so a placeholder configuration with the same name counts as existing.
		StatisticsConfiguration existing = getStatisticsConfiguration(statistics.getName());
		if (existing != null) {
			// Only an unresolved placeholder is replaced by a resolved statistic; the same
			// configuration object is kept, and the map is rekeyed to the new statistic.
			if (!existing.isResolved() && statistics.isResolved()) {
				getStatisticsToStatisticsConfigurationMap().remove(existing.getStatistics());
				existing.setStatistics(statistics);
				getStatisticsToStatisticsConfigurationMap().put(statistics, existing);
			}
			return;
		}
		// Statistics instances follow their enableByDefault flag; any other IStatistics is
		// collected from the start.
		boolean collect = !(statistics instanceof Statistics s) || s.isEnableByDefault();
		StatisticsConfiguration configuration = new StatisticsConfiguration(statistics, collect);
		statisticsConfigurations.add(configuration);
		getStatisticsToStatisticsConfigurationMap().put(statistics, configuration);
	}

	public boolean containsStatistics(String name) {
		return getStatisticsConfiguration(name) != null;
	}

	public StatisticsConfiguration getStatisticsConfiguration(String name) {
		// Skips configurations without a statistic; the first match by name wins.
		return statisticsConfigurations.stream()
				.filter(c -> c.getStatistics() != null && Objects.equals(c.getStatistics().getName(), name))
				.findFirst()
				.orElse(null);
	}

	/** The configuration of the statistic, or null. */
	public StatisticsConfiguration getConfiguration(IStatistics statistics) {
		return statistics == null ? null : getStatisticsConfiguration(statistics.getName());
	}

	@Override
	public IStatistics getStatistic(String name) {
		StatisticsConfiguration configuration = getStatisticsConfiguration(name);
		return configuration == null ? null : configuration.getStatistics();
	}

	/** The statistic of the configuration with the given id, or null. */
	public IStatistics getStatistic(Long configurationId) {
		// Matches by configuration id, so an unsaved configuration with a null id matches a null
		// argument.
		return statisticsConfigurations.stream()
				.filter(c -> Objects.equals(c.getId(), configurationId))
				.map(StatisticsConfiguration::getStatistics)
				.findFirst()
				.orElse(null);
	}

	public void setCollectStatistics(IStatistics statistics, boolean collect) {
		// Does nothing when the statistic has no configuration; call addStatistics first.
		StatisticsConfiguration configuration = getStatisticsConfiguration(statistics.getName());
		if (configuration != null) {
			configuration.setCollect(collect);
		}
	}

	public boolean isCollectable(IStatistics statistics) {
		StatisticsConfiguration configuration = getStatisticsConfiguration(statistics.getName());
		return configuration != null && configuration.isCollect();
	}

	@Override
	public boolean isDirectCollectable(IStatistics statistics) {
		if (statistics instanceof ITemplate<?, ?> template) {
			// A template counts only if it is switched on and everything it is computed from
			// qualifies in turn, recursively.
			return isCollectable(statistics) && template.getUnderlyingStatistics().stream().allMatch(this::isDirectCollectable);
		}
		if (statistics instanceof IListTemplate<?, ?> listTemplate) {
			return isCollectable(statistics) && listTemplate.getList().stream().allMatch(this::isDirectCollectable);
		}
		// A plain statistic counts when it is switched on or when a collected template needs it:
		// with A off and a template T over A switched on, A is collected.
		return isCollectable(statistics) || isNeededByTemplate(statistics);
	}

	/** Whether a collected template is computed from the statistic, directly or through other templates. */
	private boolean isNeededByTemplate(IStatistics statistics) {
		// Follows dependent templates transitively: if A feeds T1, T1 feeds T2 and T2 is switched
		// on, A is needed even with T1 off.
		return statistics.getDependentTemplates().stream().anyMatch(t -> isCollectable(t) || isNeededByTemplate(t));
	}

	@Override
	public List<IStatistics> getAllCollectingStatistics() {
		// Keeps list order and skips configurations that are switched off.
		return statisticsConfigurations.stream()
				.filter(StatisticsConfiguration::isCollect)
				.map(StatisticsConfiguration::getStatistics)
				.toList();
	}

	@Override
	public List<StatisticsKey> getCollectingDetails(IStatistics statistics) {
		StatisticsConfiguration configuration = getStatisticsConfiguration(statistics.getName());
		// Returns a fresh list each time, so callers may change it; a statistic without
		// configuration gives an empty list.
		return configuration == null ? new ArrayList<>() : new ArrayList<>(configuration.getDetails());
	}

	/** The unit the values of the statistic are expressed in, by its value type; null for others. */
	@Override
	public MeasurementUnit getUnit(IStatistics statistics) {
		if (statistics == null || statistics.getValueType() == null) {
			return null;
		}
		return switch (statistics.getValueType()) {
			case Distance -> distanceUnit;
			// Money and Cash share the finances unit; any other value type, such as Number, has no
			// unit.
			case Money, Cash -> financesUnit;
			case Products -> productUnit;
			case Time -> timeUnit;
			default -> null;
		};
	}

	/** Name of {@link #getUnit(IStatistics)}, empty without unit. */
	@Override
	public String getUnitName(IStatistics statistics) {
		MeasurementUnit unit = getUnit(statistics);
		return unit == null ? "" : unit.getName();
	}

	/** A copy with the same units and copies of the configurations, without ids. */
	public Settings copy() {
		Settings copy = new Settings();
		copy.setProductUnit(productUnit);
		copy.setDistanceUnit(distanceUnit);
		copy.setTimeUnit(timeUnit);
		copy.setFinancesUnit(financesUnit);
		// Each configuration is copied; the map field stays null on the copy and is rebuilt from
		// these copies on first use.
		statisticsConfigurations.forEach(c -> copy.getStatisticsConfigurations().add(c.copy()));
		return copy;
	}
}
