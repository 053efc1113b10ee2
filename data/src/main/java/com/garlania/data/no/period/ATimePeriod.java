/*
 * Abstract single-table entity for periods and period groups. Each subclass says which single
 * periods it stands for through list(), and forEach and both contains methods work only on that
 * list, so a group and a single period can be used alike. All subclasses share one table, told
 * apart by the DTYPE column.
 */
package com.garlania.data.no.period;

import java.time.LocalDateTime;
import java.util.List;
import java.util.function.Consumer;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A time period or a group of periods.
 */
@Entity(name = "ATimePeriod")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
@Getter
@Setter
@NoArgsConstructor
public abstract class ATimePeriod implements IPersistable {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	@ManyToOne
	private Scenario scenario;

	/**
	 * Periods are included by default; isExcluded is true only for Exclude.
	 */
	private InclusionType inclusionType = InclusionType.Include;

	protected ATimePeriod(Scenario scenario) {
		this.scenario = scenario;
	}

	public boolean isExcluded() {
		return inclusionType == InclusionType.Exclude;
	}

	/** The single periods this stands for. */
	public abstract List<TimePeriod> list();

	/** Runs the action on each single period this stands for. */
	public void forEach(Consumer<? super TimePeriod> action) {
		list().forEach(action);
	}

	/** Whether the period is one of those this stands for. */
	public boolean contains(TimePeriod period) {
		return list().contains(period);
	}

	/** Whether the moment lies in one of the periods this stands for. */
	public boolean contains(LocalDateTime dateTime) {
		// Calls list() once per call, and each single period tests the moment against its own day
		// bounds.
		return list().stream().anyMatch(p -> p.contains(dateTime));
	}

	@Override
	public String toString() {
		// Returns null when no name is set.
		return name;
	}
}
