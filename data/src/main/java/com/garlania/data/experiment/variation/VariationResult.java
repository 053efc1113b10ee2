/*
 * Records one iteration of a run and folds each replication's statistics into per-statistic
 * summaries. Values are grouped by statistic, each group is reduced to one number and added to the
 * summary of that name, so a summary gains one value per replication. The owning run lives only in
 * memory and is returned as the optimization run.
 */
package com.garlania.data.experiment.variation;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.optimization.AbstractOptimizationResult;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.annotation.ValueType;
import com.garlania.data.statistics.template.ITemplate;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * One iteration (combination of variation values, or compared scenario) of a variation or
 * comparison run, with the summary of each statistic over its replications.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public class VariationResult extends AbstractOptimizationResult<IExperimentData> {

	/** The variation values of the iteration as text. */
	@Column(length = 4000)
	private String description;

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<MultiResult> results = new ArrayList<>();

	/** The run holding this result; set by the run. */
	@Transient
	@Getter(AccessLevel.NONE)
	private IExperimentRun<?> run;

	public VariationResult(int index) {
		super(index);
	}

	@Override
	public IExperimentRun<?> getOptimizationRun() {
		return run;
	}

	/** Adds copies of the given statistic summaries. */
	public void addResults(List<MultiResult> multiResults) {
		// Copies the summaries so iterations never share one; otherwise a replication added to one
		// iteration would change the others.
		multiResults.forEach(m -> results.add(m.copy()));
	}

	/**
	 * Adds one replication's value of each statistic to the statistic summaries: the statistic's
	 * total (its value without keys) when collected, else the values collected per key (object,
	 * product...) taken together, added up for money and product amounts, averaged otherwise. The
	 * value of an accumulative statistic (one collected per day, such as costs) is the sum of all
	 * its days, of any other its last value.
	 */
	public void addReplication(Container replication) {
		// An insertion-ordered map keeps statistics in the order first seen, which sets the order
		// of newly appended summaries.
		Map<IStatistics, List<IStatisticValue>> byStatistics = new LinkedHashMap<>();
		for (IStatisticValue item : replication.getItems()) {
			if (item.getStatistics() != null) {
				byStatistics.computeIfAbsent(item.getStatistics(), k -> new ArrayList<>()).add(item);
			}
		}
		byStatistics.forEach((statistics, items) -> {
			String name = statistics.getName();
			// Matching is by name, so statistics sharing a name share one summary; a new summary
			// is flagged as a template when the statistic is an ITemplate.
			MultiResult summary = results.stream().filter(r -> name.equals(r.getName())).findFirst().orElseGet(() -> {
				MultiResult r = new MultiResult(name, statistics instanceof ITemplate);
				results.add(r);
				return r;
			});
			// A value with null or empty keys is the statistic's total; when present, it is used
			// instead of the per-key values.
			IStatisticValue total = items.stream()
					.filter(i -> i.getKeyValues() == null || i.getKeyValues().length == 0)
					.findFirst()
					.orElse(null);
			// Accumulative statistics give their accumulated value at the last index; all others
			// give their last value.
			ToDoubleFunction<IStatisticValue> value = statistics.isAccumulative()
					? v -> v.getAccumulativeValue(v.size() - 1)
					: IStatisticValue::getLastValue;
			if (total != null) {
				summary.add(value.applyAsDouble(total));
			} else if (statistics.getValueType() == ValueType.Money || statistics.getValueType() == ValueType.Products) {
				summary.add(items.stream().mapToDouble(value).sum());
			} else {
				summary.add(items.stream().mapToDouble(value).average().orElse(0));
			}
		});
	}
}
