/*
 * Stores a risk analysis run, keeping the flows it produced directly on the run rather than split
 * into results.
 */
package com.garlania.data.experiment.risk;

import com.garlania.data.experiment.ISdsListRun;
import com.garlania.data.experiment.MultiRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a risk analysis.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class RiskAnalysisRun extends MultiRun<RiskAnalysisExperimentData> implements ISdsListRun {

	/**
	 * Owned by the run: the flows are saved and deleted with it, and removing one from the list
	 * deletes it.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	private List<SourceDestinationSourcing> sdsList = new ArrayList<>();

	/**
	 * Lombok's no-argument constructor serves loading.
	 */
	public RiskAnalysisRun(String name, RiskAnalysisExperimentData experimentData) {
		super(name, experimentData);
	}
}
