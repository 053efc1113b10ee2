/*
 * Entity recording, for one statistic, whether it is collected, which detail keys split its values
 * and which owned filters apply. The setters for details and filters always install a fresh copy
 * of what they get, so null becomes an empty collection and later changes to the caller's
 * collection never reach the entity. setCollectingDetails reads its keys from the statistic, so
 * the statistic must be set first. copy builds an unsaved configuration that shares the statistic
 * object but holds copied details and copied filters.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import com.garlania.data.converter.StatisticsAttributeConverter;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How one statistic is collected by a run configuration: whether at all, with which detail keys
 * and with which filters.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class StatisticsConfiguration {

	@Id
	@GeneratedValue
	private Long id;

	/** Stored by name. */
	@Convert(converter = StatisticsAttributeConverter.class)
	private IStatistics statistics;

	/**
	 * Collection is on unless the constructor or the setter turns it off.
	 */
	private boolean collect = true;

	/** The keys the values are kept apart by; values of other keys are summed. */
	@ElementCollection
	@Enumerated(EnumType.STRING)
	private Set<StatisticsKeys> details = new LinkedHashSet<>();

	/**
	 * The filters are owned by this configuration: with orphanRemoval, a filter taken out of the
	 * list is deleted when the configuration is saved.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Filter> filters = new ArrayList<>();

	public StatisticsConfiguration(IStatistics statistics, boolean collect) {
		this.statistics = statistics;
		this.collect = collect;
	}

	public void setDetails(Collection<StatisticsKeys> details) {
		this.details = details == null ? new LinkedHashSet<>() : new LinkedHashSet<>(details);
	}

	public void addDetailKeys(StatisticsKeys... keys) {
		// Unlike setDetails, this adds to the existing set, and keys already present are ignored.
		details.addAll(Arrays.asList(keys));
	}

	/** Collects the statistic in detail by all its built-in keys. */
	public void setCollectingDetails() {
		// Only built-in keys are kept; CustomStatisticsKey entries from the statistic are dropped.
		// A null statistic makes this throw a NullPointerException.
		setDetails(Arrays.stream(statistics.getStatisticsKeys())
				.filter(StatisticsKeys.class::isInstance)
				.map(StatisticsKeys.class::cast)
				.toList());
	}

	public void setFilters(List<Filter> filters) {
		this.filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
	}

	public Optional<Filter> findFilterBy(long filterId) {
		// Unsaved filters have a null id and never match. The comparison unboxes the Long, so
		// values are compared, not references.
		return filters.stream().filter(f -> f.getId() != null && f.getId() == filterId).findFirst();
	}

	public Optional<Filter> findFilterBy(StatisticsKey key) {
		// Objects.equals lets a null key find the first filter whose key is also null.
		return filters.stream().filter(f -> Objects.equals(f.getKey(), key)).findFirst();
	}

	public boolean isResolved() {
		// A configuration without a statistic counts as unresolved.
		return statistics != null && statistics.isResolved();
	}

	/** A copy without ids. */
	public StatisticsConfiguration copy() {
		StatisticsConfiguration copy = new StatisticsConfiguration(statistics, collect);
		copy.setDetails(details);
		// toList gives an unmodifiable list, but setFilters wraps it in a new ArrayList, so the
		// copy's filters stay modifiable.
		copy.setFilters(filters.stream().map(Filter::copy).toList());
		return copy;
	}
}
