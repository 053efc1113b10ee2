/*
 * JPA entity of a last-mile optimization run, extending the single-container run with the sourcing
 * list it exposes through ISdsListRun and with the routes result. Both are owned: cascading and
 * orphan removal delete them with the run or when they are replaced.
 */
package com.garlania.data.experiment.lmo;

import com.garlania.data.experiment.ASingleContainerRun;
import com.garlania.data.experiment.ISdsListRun;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.statistics.Container;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a last-mile optimization: the chosen routes.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class LastMileOptimizationRun extends ASingleContainerRun<LastMileOptimizationData> implements ISdsListRun {

	/**
	 * Without mappedBy this one-to-many is unidirectional, which JPA maps through a join table by
	 * default; removing an entry deletes that SourceDestinationSourcing.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	private List<SourceDestinationSourcing> sdsList = new ArrayList<>();

	/**
	 * The result's run field owns the link, so a new result must have run set to this object for
	 * the link to be stored.
	 */
	@OneToOne(mappedBy = "run", cascade = CascadeType.ALL, orphanRemoval = true)
	private LastMileOptimizationResult result;

	public LastMileOptimizationRun(LastMileOptimizationData experimentData, Container statisticsContainer) {
		super(experimentData, statisticsContainer);
	}
}
