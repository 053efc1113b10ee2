/*
 * Base class for runs over variation iterations. addResult finds or creates the VariationResult of
 * an iteration, then adds the replication's statistics to it and to the run's container under a
 * flat index. variationValues turns an iteration index into one value index per variation.
 */
package com.garlania.data.experiment.variation;

import com.garlania.data.experiment.MultiRun;
import com.garlania.data.statistics.Container;

import jakarta.persistence.CascadeType;
import jakarta.persistence.JoinTable;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A run over the iterations of a variation or comparison experiment: one {@link VariationResult}
 * per iteration, each with its replications.
 *
 * @param <T> the run configuration type
 */
@MappedSuperclass
@NoArgsConstructor
public abstract class AVariationRun<T extends IVariationExperiment> extends MultiRun<T> implements IVariationRun<T> {

	/**
	 * OrderColumn keeps the list order in the database.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable
	@OrderColumn
	@Setter
	private List<VariationResult> results = new ArrayList<>();

	protected AVariationRun(String name, T experimentData) {
		super(name, experimentData);
	}

	@Override
	public List<VariationResult> getResults() {
		// Sets the back-reference on every call, so results loaded from the database or passed in
		// through the setter also point to this run.
		results.forEach(r -> r.setRun(this));
		return results;
	}

	public void addVariationResult(VariationResult result) {
		result.setRun(this);
		results.add(result);
	}

	/**
	 * Adds one finished replication of an iteration: its statistics go into the run's container and
	 * into the iteration's summaries.
	 *
	 * @return the iteration's result
	 */
	public VariationResult addResult(Container replicationContainer, int iterationIndex, int replicationIndex,
			String description, long seed) {
		VariationResult result = results.stream().filter(r -> r.getIndex() == iterationIndex).findFirst()
				.orElseGet(() -> {
					// A result is created only when none has this index, so the description passed
					// in later calls for the same iteration is ignored.
					VariationResult r = new VariationResult(iterationIndex);
					r.setDescription(description);
					addVariationResult(r);
					return r;
				});
		// Without a container, the iteration entry is still created and returned.
		if (replicationContainer != null) {
			result.addReplication(replicationContainer);
			if (getStatisticsContainer() != null) {
				// Example: with 5 replications per iteration, iteration 2, replication 3 lands at
				// flat index 13.
				getStatisticsContainer().addReplication(replicationContainer,
						iterationIndex * replicationsPerIteration() + replicationIndex);
			}
		}
		return result;
	}

	/**
	 * The value index of each variation in the given iteration: the first variation changes fastest
	 * (sizes 3 and 2, iteration 4 give 1 and 1).
	 */
	@SuppressWarnings("rawtypes")
	public Map<Variation, Integer> variationValues(int iterationIndex) {
		Map<Variation, Integer> values = new LinkedHashMap<>();
		int n = 1;
		for (Variation<?> v : getExperimentData().getVariations()) {
			// An empty variation counts as one value, which avoids dividing by 0 and always gives
			// it index 0.
			int size = Math.max(1, v.size());
			// Trace for sizes 3 and 2 at iteration 5: (5/1)%3 gives 2, then n becomes 3 and
			// (5/3)%2 gives 1.
			values.put(v, (iterationIndex / n) % size);
			n *= size;
		}
		return values;
	}

	private int replicationsPerIteration() {
		T data = getExperimentData();
		// Gives one replication when the data is missing or replications are off, and at least one
		// when they are on.
		return data != null && data.isEnableReplications() ? Math.max(1, data.getReplicationsNumber()) : 1;
	}
}
