/*
 * Holds the state that every run entity shares: a generated id, name, life-cycle state, failure
 * texts, creator, and a link to the run configuration it came from. Setting the configuration
 * copies that configuration's access rule and its resolved start and end, so the run keeps the
 * window it was started with. Identity depends on the id, and hashing depends on the class, so
 * runs stay usable in hash sets before and after they are persisted.
 */
package com.garlania.data.experiment;

import com.garlania.data.auth.AccessRule;
import com.garlania.data.auth.User;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Column;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

import java.time.LocalDateTime;

/**
 * Common state of all runs: name, life-cycle state, failure text, the run configuration it was
 * started from and the time window copied from that configuration at creation. Every concrete run
 * is its own entity and table.
 *
 * @param <T> the run configuration type
 */
@Getter
@Setter
@MappedSuperclass
public abstract class AExperimentRun<T extends IExperimentData> implements IExperimentRun<T> {

	@Id
	@GeneratedValue
	private Long id;

	private String name;

	/**
	 * Every new run starts as NEW. The state is stored by enum name, so renaming a constant breaks
	 * rows already stored.
	 */
	@Enumerated(EnumType.STRING)
	private RunState state = RunState.NEW;

	private String failMessage;

	/**
	 * The column is sized for long failure texts, unlike the short failMessage.
	 */
	@Column(length = 100000)
	private String failDescription;

	/**
	 * targetEntity is needed because T is a type variable that JPA cannot resolve. The join
	 * therefore always points at the ExperimentData table.
	 */
	@ManyToOne(targetEntity = ExperimentData.class)
	private T experimentData;

	/**
	 * Filled from getActualStartDate when the configuration is set. It is not recomputed if the
	 * configuration's dates change later.
	 */
	@Column(name = "START_TIME")
	private LocalDateTime start;

	@Column(name = "END_TIME")
	private LocalDateTime end;

	@Enumerated(EnumType.STRING)
	private AccessRule accessRule;

	@ManyToOne
	private User creator;

	protected AExperimentRun() {
	}

	protected AExperimentRun(String name, T experimentData) {
		this.name = name;
		// Goes through the setter so that the access rule and time window are copied along with
		// the configuration.
		setExperimentData(experimentData);
	}

	/** Sets the run configuration and takes over its access rule and time window. */
	public void setExperimentData(T experimentData) {
		this.experimentData = experimentData;
		// With a null configuration, the access rule and window that were set earlier are left
		// untouched.
		if (experimentData != null) {
			this.accessRule = experimentData.getAccessRule();
			this.start = experimentData.getActualStartDate();
			this.end = experimentData.getActualStopDate();
		}
	}

	@Override
	public Scenario getScenario() {
		return experimentData == null ? null : experimentData.getScenario();
	}

	/** Runs read in different persistence contexts are the same run when their ids are. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Two runs are equal only when their exact classes match and both ids are equal. An
		// unsaved run with a null id is equal only to itself.
		return o != null && o.getClass() == getClass() && id != null && id.equals(((AExperimentRun<?>) o).id);
	}

	@Override
	public int hashCode() {
		// Hashing uses only the class, so the hash stays the same when the id is assigned on
		// persist. Equal runs always share a class, which keeps this consistent with equals.
		return getClass().hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + id + ", " + name + "]";
	}
}
