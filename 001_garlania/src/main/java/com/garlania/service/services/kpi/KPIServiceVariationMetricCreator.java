/*
 * Builds KPI metrics for variation experiments from the results that the variation service holds
 * for each iteration. For every iteration result whose name matches a requested metric type, it
 * makes a MIN, a MAX and a MEAN metric. Each one is tagged with the iteration index and a
 * normalized iteration description. When no statistics container exists for the rc id, only
 * value-less template metrics are returned. Later value lookups read the same variation results
 * back by rc id and iteration index. Comparison metrics are matched to another run's iteration
 * either by normalized description or by the configured result option index, chosen by a setting.
 */
package com.garlania.service.services.kpi;

import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiMetricResultType;
import com.garlania.data.kpi.KpiMetricType;
import com.garlania.data.kpi.KpiMetricTypeSIM;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.Settings;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.kpi.KPIMetricRepository;
import com.garlania.service.services.variation.VariationService;

import jakarta.persistence.EntityManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class KPIServiceVariationMetricCreator extends KPIServiceMetricCreator {
	private final VariationService variationService;

	public KPIServiceVariationMetricCreator(RunManager runManager, ExperimentManager experimentManager, KpiMetricToApiMapper kpiMetricToApiMapper, KPIServiceValueEvaluator kpiServiceValueEvaluator, VariationService variationService, KPIMetricRepository kpiMetricRepository, EntityManager entityManager) {
		super(runManager, experimentManager, kpiMetricRepository, entityManager, kpiMetricToApiMapper, kpiServiceValueEvaluator);
		this.variationService = variationService;
	}

	@Override
	public @NotNull List<KpiMetric> createMetrics(
		@NotNull KpiSettings kpiSettings,
		@NotNull ScenarioUnitConverter scenarioUnitConverter,
		@NotNull List<? extends KpiMetricType> types,
		@NotNull String requestedUsername,
		@NotNull LocalizedMessages localizedMessages,
		boolean isAsynchronously,
		boolean shouldLoadValues,
		@NotNull Locale locale
	) {
		// The container decides which path is taken. The statistics settings are fetched either
		// way but are used only on the non-template path.
		var rcId = kpiSettings.getRcId();
		var container = getContainer(rcId);
		var statisticsSettings = getStatisticsSettings(rcId);
		if (null == container) {
			return getTemplateMetrics(kpiSettings, types);
		}
		// Collectors.toMap has no merge function here, so two requested types with the same name
		// make it throw IllegalStateException.
		var metricTypeNameToType = types.stream().collect(Collectors.toMap(KpiMetricType::getName, Function.identity()));
		// Each pairing of an iteration with a matching result yields three metrics, in the order
		// MIN, MAX, MEAN. For example, 2 iterations with 2 matching results each give 12 metrics.
		// The int iteration index is widened to long for the metric.
		var metrics = variationService.getVariationResult(rcId).stream()
			.flatMap(iterationResult -> iterationResult.getResults().stream()
				.filter(r -> metricTypeNameToType.containsKey(r.getName()))
				.flatMap(r -> Stream.of(
					createKpiMetric(kpiSettings, KpiMetricResultType.MIN, metricTypeNameToType.get(r.getName()), (long) iterationResult.getIndex(), getUniformedIterationDescription(iterationResult.getDescription()), statisticsSettings, container),
					createKpiMetric(kpiSettings, KpiMetricResultType.MAX, metricTypeNameToType.get(r.getName()), (long) iterationResult.getIndex(), getUniformedIterationDescription(iterationResult.getDescription()), statisticsSettings, container),
					createKpiMetric(kpiSettings, KpiMetricResultType.MEAN, metricTypeNameToType.get(r.getName()), (long) iterationResult.getIndex(), getUniformedIterationDescription(iterationResult.getDescription()), statisticsSettings, container)
				))
			)
			.toList();
		// Loading is optional. The same list is returned whether or not values were loaded.
		if (shouldLoadValues) {
			loadValues(types, metrics, kpiSettings, scenarioUnitConverter, requestedUsername, isAsynchronously);
		}
		return metrics;
	}

	/**
	 * Normalizes a description so that element order and spacing don't matter when descriptions
	 * are compared. StringUtils.split drops empty tokens, and each part is trimmed and sorted, so
	 * "b=2 ,a=1," becomes "a=1, b=2".
	 */
	private String getUniformedIterationDescription(String iterationDescription) {
		return Arrays.stream(StringUtils.split(iterationDescription, ","))
			.map(String::trim)
			.sorted()
			.collect(Collectors.joining(", "));
	}

	/**
	 * Used when there is no container: only KpiMetricTypeSIM types are kept, each as MIN, MAX and
	 * MEAN metrics with no iteration id, description, settings or container.
	 */
	@NotNull
	private List<KpiMetric> getTemplateMetrics(
		@NotNull KpiSettings kpiSettings,
		@NotNull List<? extends KpiMetricType> types
	) {
		return types.stream()
			.filter(t -> t instanceof KpiMetricTypeSIM)
			.map(t -> (KpiMetricTypeSIM) t)
			.flatMap(t -> Stream.of(
				createKpiMetric(kpiSettings, KpiMetricResultType.MIN, t, null, null, null, null),
				createKpiMetric(kpiSettings, KpiMetricResultType.MAX, t, null, null, null, null),
				createKpiMetric(kpiSettings, KpiMetricResultType.MEAN, t, null, null, null, null)
			)).toList();
	}

	@Override
	protected boolean createCompareMetricIfNeeded(
		@NotNull KpiSettings kpiSettings,
		@NotNull ScenarioUnitConverter scenarioUnitConverter,
		Settings compareStatisticsSettings,
		@NotNull KpiMetricType type,
		@NotNull KpiMetric metric,
		@NotNull IExperimentData rc,
		@Nullable IExperimentRun<?> compareRun,
		@Nullable IContainer compareContainer
	) {
		if (!kpiSettings.getEnableComparison() || null == compareRun) {
			return false;
		}
		// This also rejects the case where a compare metric already exists for this key, so
		// repeated calls don't add duplicates.
		if (!shouldCreateCompareMetrics(metric, kpiSettings, compareRun)) {
			return false;
		}
		var variationResult = getCompareVariationResult(metric, compareRun, kpiSettings);
		Long iterationId = null;
		String iterationDescription = null;
		Double compareValue = null;
		// When a matching compare iteration exists, the value is taken from its result with the
		// metric's name, picking the field that matches the metric's result type; the iteration id
		// and description then come from the compare iteration.
		if (null != variationResult) {
			compareValue = variationResult.getResults().stream()
				.filter(r -> Objects.equals(metric.getType(), r.getName()))
				.findFirst()
				.map(r -> switch (metric.getResultType()) {
					case MAX -> r.getMax();
					case MIN -> r.getMin();
					case MEAN -> r.getMean();
					default -> null;
				})
				.orElse(null);
			iterationId = (long) variationResult.getIndex();
			iterationDescription = getUniformedIterationDescription(variationResult.getDescription());
		} else {
			if (kpiSettings.getCompareWithSimilarVariationParameterValues()) {
				iterationDescription = metric.getIterationDescription();
			} else {
				iterationId = metric.getIterationId();
			}
		}
		// The unit conversion runs only for a non-null compare value; a null stays null.
		createKpiCompareMetric(
			kpiSettings.getCompareResultRcId(),
			kpiSettings,
			metric,
			type,
			Optional.ofNullable(compareValue)
				.map(v -> convertCompareValueToKpiMetricUnit(metric, v, scenarioUnitConverter, rc, compareStatisticsSettings))
				.orElse(null),
			iterationId,
			iterationDescription,
			rc
		);
		// Returns true even when no compare value was found, because a compare metric was still
		// created.
		return true;
	}

	@Nullable
	private VariationResult getCompareVariationResult(
		@NotNull KpiMetric metric,
		@Nullable IExperimentRun<?> run,
		@NotNull KpiSettings kpiSettings
	) {
		if (null == run) {
			return null;
		}
		// The first matching iteration wins. In description mode, normalized descriptions must be
		// equal; otherwise the iteration index must equal compareResultOptionId, which
		// shouldCreateCompareMetrics has already required to be non-null.
		return variationService.getVariationResult(run.getExperimentData().getId()).stream()
			.filter(r -> kpiSettings.getCompareWithSimilarVariationParameterValues() ? Objects.equals(getUniformedIterationDescription(r.getDescription()), metric.getIterationDescription()) : r.getIndex() == kpiSettings.getCompareResultOptionId())
			.findFirst()
			.orElse(null);
	}

	/**
	 * The type and run are not consulted; the value is looked up from the metric's own rc id and
	 * iteration id.
	 */
	@Override
	protected Number getValue(@NotNull KpiMetric metric, @NotNull KpiMetricType type, @Nullable IContainer container, @Nullable IExperimentRun<?> run) {
		return getValueInternal(metric.getRcId(), metric.getIterationId(), metric.getType(), metric.getResultType(), container);
	}

	/**
	 * Looks up the same metric name and result type, but in the compare rc and iteration.
	 */
	@Override
	protected Number getCompareValue(
		@NotNull KpiMetric metric,
		@NotNull KpiMetricType type,
		@NotNull Long compareRcId,
		@NotNull Long compareIterationId,
		@Nullable IContainer container,
		@Nullable IExperimentRun<?> run,
		@Nullable Map<Long, Double> productIdToAdditionalUnitConversionFactor
	) {
		return getValueInternal(compareRcId, compareIterationId, metric.getType(), metric.getResultType(), container);
	}

	/**
	 * The container serves only as a presence check. The result is null when it is missing, when
	 * no iteration has the given index, or when that iteration has no result with the metric's
	 * name. Only the first match of each is used.
	 */
	private Number getValueInternal(@NotNull Long rcId, @NotNull Long iterationId, @NotNull String metricType, @NotNull KpiMetricResultType resultType, @Nullable IContainer container) {
		if (null == container) {
			return null;
		}
		return variationService.getVariationResult(rcId).stream()
			.filter(r -> r.getIndex() == iterationId)
			.findFirst()
			.flatMap(v -> v.getResults().stream()
				.filter(r -> Objects.equals(metricType, r.getName()))
				.map(mr -> switch (resultType) {
					case MAX -> mr.getMax();
					case MIN -> mr.getMin();
					case MEAN -> mr.getMean();
					default -> null;
				})
				.findFirst()
			)
			.orElse(null);
	}

	/**
	 * Requires comparison to be enabled, a compare run and an option id. It is false when the
	 * metric already has a compare metric for the compare rc, keyed by iteration description in
	 * similar-values mode and by option id otherwise.
	 */
	@Override
	protected boolean shouldCreateCompareMetrics(@NotNull KpiMetric metric, @NotNull KpiSettings kpiSettings, @Nullable IExperimentRun<?> compareRun) {
		return kpiSettings.getEnableComparison()
			&& null != compareRun
			&& null != kpiSettings.getCompareResultOptionId()
			&& (
				kpiSettings.getCompareWithSimilarVariationParameterValues()
					? !metric.hasCompareMetric(kpiSettings.getCompareResultRcId(), metric.getIterationDescription())
					: !metric.hasCompareMetric(kpiSettings.getCompareResultRcId(), kpiSettings.getCompareResultOptionId())
			);
	}
}
