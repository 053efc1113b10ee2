/*
 * Persists a safety stock estimation as a multi-run entity over its SafetyStockExperimentData. It
 * owns the list of source-destination sourcing entries that ISdsListRun exposes, and it hands the
 * name and experiment data to MultiRun.
 */
package com.garlania.data.experiment.safetystock;

import com.garlania.data.experiment.ISdsListRun;
import com.garlania.data.experiment.MultiRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a safety stock estimation.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class SafetyStockRun extends MultiRun<SafetyStockExperimentData> implements ISdsListRun {

	/**
	 * Cascade ALL with orphan removal means the entries are saved and deleted with the run, and
	 * removing one from the list deletes its row.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	private List<SourceDestinationSourcing> sdsList = new ArrayList<>();

	public SafetyStockRun(String name, SafetyStockExperimentData experimentData) {
		super(name, experimentData);
	}
}
