/*
 * Turns one KpiMetricWrapper into a result item holding an API compare result with a value, a unit
 * and a localized tooltip. transform picks one of four builders: missing value, raw, converted or
 * conversion unavailable. The converted path runs KpiMetricConversionFactor.convert and turns the
 * ConversionInfo list it fills into tooltip messages and from/to unit pairs. The unavailable path
 * instead asks each factor for reasons through checkReason. The mapper and the localized messages
 * both come from the context passed to the constructor.
 */
package com.garlania.service.services.helpers;

import com.garlania.data.util.Pair;
import com.garlania.service.api.kpi.ApiKpiMetricCompareResult;
import com.garlania.service.api.mapper.kpi.KpiMetricToApiMapper;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Transforms Metric Results according to specification:
 * 1. When shouldConvert == false - return raw data without changes
 * 2. When value is null - return null/empty values with appropriate information
 * 3. When metric has a valid convert factor - return converted value
 * 4. When no valid convert factor exists - return null value with info message
 */
@Slf4j
public class KpiMetricResultTransformer {
    private final KpiMetricToApiMapper mapper;

    private final LocalizedMessages localizedMessages;

    public KpiMetricResultTransformer(KpiTransformationContext context) {
        this.mapper = context.kpiMetricToApiMapper();
        this.localizedMessages = context.localizedMessages();
    }

    /**
     * The null-value test comes before the factor test, so a missing value never reaches
     * conversion. A null value with shouldConvert false also ends in buildMissingValueResult via
     * buildRawResult.
     */
    public KpiMetricTransformedResult.KpiMetricTransformedResultItem transform(KpiMetricWrapper wrapper) {
        if (wrapper.isShouldConvert()) {
            if (wrapper.getMetricValue() == null) {
                return buildMissingValueResult(wrapper);
            }

            if (hasValidConversionFactor(wrapper)) {
                return buildConvertedResult(wrapper);
            }

            return buildConversionUnavailableResult(wrapper);
        }

        return buildRawResult(wrapper);
    }

    /**
     * Needs a factor object, at least one factor with data and every factor valid; an empty factor
     * list fails because isEmpty is then true.
     */
    private boolean hasValidConversionFactor(KpiMetricWrapper wrapper) {
        KpiMetricConversionFactor conversionFactor = wrapper.getConversionFactor();

        return conversionFactor != null
                && conversionFactor.isEmpty() == false
                && conversionFactor.isValid() == true;
    }

    /**
     * The value is whatever the mapper produced; only the unit, set to the target unit, and the
     * tooltip are overridden.
     */
    private KpiMetricTransformedResult.KpiMetricTransformedResultItem buildMissingValueResult(KpiMetricWrapper wrapper) {
        ApiKpiMetricCompareResult result = createApiResult(wrapper);

        result.setUnit(wrapper.getUnitTo());
        result.setTooltip(localizedMessages.getMessage("i18n-ResultsCompareTable_NoResultValueToConvert"));

        KpiMetricTransformedResult.KpiMetricTransformedResultItem item = new KpiMetricTransformedResult.KpiMetricTransformedResultItem();

        item.setResult(result);

        return item;
    }

    private KpiMetricTransformedResult.KpiMetricTransformedResultItem buildRawResult(KpiMetricWrapper wrapper) {
        if (wrapper.getMetricValue() == null) {
            return buildMissingValueResult(wrapper);
        }

        // Map raw result without any conversion.
        ApiKpiMetricCompareResult result = buildRawResultFromWrapper(wrapper);

        // The raw path keeps the metric's own unit instead of the wrapper's target unit.
        String unit = wrapper.getApiMetric().getUnit();

        result.setUnit(unit);
        result.setTooltip(localizedMessages.getMessage("i18n-ResultsCompareTable_NoNeedToConvert"));

        KpiMetricTransformedResult.KpiMetricTransformedResultItem transformedItem = new KpiMetricTransformedResult.KpiMetricTransformedResultItem();

        transformedItem.setResult(result);

        return transformedItem;
    }

    private ApiKpiMetricCompareResult buildRawResultFromWrapper(KpiMetricWrapper wrapper) {
        return mapper.mapApiMetricToResultCompareModel(wrapper.getApiMetric(), wrapper.getRcId());
    }

    private KpiMetricTransformedResult.KpiMetricTransformedResultItem buildConvertedResult(KpiMetricWrapper wrapper) {
        ApiKpiMetricCompareResult result = createApiResult(wrapper);

        result.setUnit(wrapper.getUnitTo());

        KpiMetricConversionFactor conversionFactor = wrapper.getConversionFactor();

        List<ConversionInfo> conversionInfoList = new ArrayList<>();

        // May be null when factors are skipped or convert throws; null is still stored as the
        // result.
        Double value = conversionFactor.convert(conversionInfoList);

        // The set drops duplicate messages, and the join order is unspecified.
        Set<String> messages = new HashSet<>();

        List<Pair<String, String>> nonConvertiblePairs = new ArrayList<>();

        // An entry with a reason adds its localized reason and a non-convertible pair. An entry
        // without a reason adds a success message when its units differ. An entry with equal units
        // and no reason adds nothing.
        for (ConversionInfo warning : conversionInfoList) {
            if (warning.getReason() != null && warning.getReason().isEmpty() == false) {
                messages.add(localizedMessages.getComplexMessage(warning.getReason()));

                if (warning.getFrom() != null && warning.getTo() != null) {
                    nonConvertiblePairs.add(Pair.of(warning.getFrom(), warning.getTo()));
                }
            } else if (warning.getFrom().equals(warning.getTo()) == false) {
                messages.add(localizedMessages.getMessage("i18n-ResultsCompareTable_UnitWasConvertedSuccessfully", new Object[]{warning.from, warning.to}));
            }
        }

        if (messages.isEmpty()) {
            messages.add(localizedMessages.getMessage("i18n-ResultsCompareTable_NoNeedToConvert"));
        }

        String toolTipMessage = String.join(". ", messages);

        result.setTooltip(toolTipMessage);
        result.setResult(value);

        // Every pair with both ends is added, including pairs already listed as non-convertible.
        List<Pair<String, String>> convertiblePairs = new ArrayList<>();

        for (ConversionInfo warning : conversionInfoList) {
            if (warning.getFrom() != null && warning.getTo() != null) {
                convertiblePairs.add(Pair.of(warning.getFrom(), warning.getTo()));
            }
        }

        KpiMetricTransformedResult.KpiMetricTransformedResultItem item = new KpiMetricTransformedResult.KpiMetricTransformedResultItem();

        item.setResult(result);
        item.setConvertedFromTo(convertiblePairs);
        item.setNonConvertibleFromTo(nonConvertiblePairs);

        return item;
    }

    private KpiMetricTransformedResult.KpiMetricTransformedResultItem buildConversionUnavailableResult(KpiMetricWrapper wrapper) {
        ApiKpiMetricCompareResult result = createApiResult(wrapper);

        // The value is forced to null whatever the mapper produced.
        result.setResult(null);
        result.setUnit(wrapper.getUnitTo());

        List<ConversionInfo> conversionWarnings = new ArrayList<>();

        KpiMetricConversionFactor conversionFactor = wrapper.getConversionFactor();

        if (conversionFactor != null) {
            for (KpiMetricConversionFactor.AFactor factor : conversionFactor.getFactorsList()) {
                if (factor != null) {
                    // Runs first so a ProductFactor message includes missing products before
                    // getMessage is read below.
                    factor.checkReason();

                    // Invalid factors with units report through their own ConversionInfo; other
                    // factors with a message are reported under the wrapper's units.
                    if ((factor.isValid() == false) && factor.getFromTo() != null) {
                        KpiMetricResultTransformer.ConversionInfo warning = factor.getConversionInfo();

                        conversionWarnings.add(warning);
                    } else if (factor.getMessage() != null && factor.getMessage().isEmpty() == false) {
                        KpiMetricResultTransformer.ConversionInfo warning = new KpiMetricResultTransformer.ConversionInfo();

                        warning.setFrom(wrapper.getUnitFrom());
                        warning.setTo(wrapper.getUnitTo());
                        warning.setReason(factor.getMessage());

                        conversionWarnings.add(warning);
                    }
                }
            }
        }

        // When no factor reported anything, a bare unit pair still yields a rule-not-found tooltip
        // if the units differ.
        if (conversionWarnings.isEmpty()) {
            KpiMetricResultTransformer.ConversionInfo warning = new KpiMetricResultTransformer.ConversionInfo();

            warning.setFrom(wrapper.getUnitFrom());
            warning.setTo(wrapper.getUnitTo());

            conversionWarnings.add(warning);
        }

        return createNonConvertibleTransformedItem(result, conversionWarnings);
    }

    /**
     * Performs the same mapping as buildRawResultFromWrapper.
     */
    private ApiKpiMetricCompareResult createApiResult(KpiMetricWrapper wrapper) {
        return mapper.mapApiMetricToResultCompareModel(wrapper.getApiMetric(), wrapper.getRcId());
    }

    /**
     * One warning can add both its reason and a rule-not-found message. Pairs with equal units add
     * no rule message, and an empty set yields an empty tooltip.
     */
    private KpiMetricTransformedResult.KpiMetricTransformedResultItem createNonConvertibleTransformedItem(ApiKpiMetricCompareResult result, List<ConversionInfo> conversionWarnings) {
        Set<String> messages = new HashSet<>();

        if (conversionWarnings != null) {
            for (ConversionInfo warning : conversionWarnings) {
                if (warning.getReason() != null && warning.getReason().isEmpty() == false) {
                    messages.add(localizedMessages.getComplexMessage(warning.getReason()));
                }

                if (warning.getFrom() != null && warning.getTo() != null && warning.getFrom().equals(warning.getTo()) == false) {
                    messages.add(localizedMessages.getMessage("i18n-ResultsCompareTable_RuleNotFoundForConversion", new Object[]{warning.getFrom(), warning.getTo()}));
                }
            }
        }

        String toolTipMessage = String.join(". ", messages);

        result.setTooltip(toolTipMessage);

        KpiMetricTransformedResult.KpiMetricTransformedResultItem item = new KpiMetricTransformedResult.KpiMetricTransformedResultItem();

        List<Pair<String, String>> nonConvertiblePairs = new ArrayList<>();

        if (conversionWarnings != null) {
            for (ConversionInfo warning : conversionWarnings) {
                if (warning.getFrom() != null && warning.getTo() != null) {
                    nonConvertiblePairs.add(Pair.of(warning.getFrom(), warning.getTo()));
                }
            }
        }

        item.setNonConvertibleFromTo(nonConvertiblePairs);

        item.setResult(result);

        return item;
    }

    /**
     * Carries one factor's unit pair and an optional reason key or composed message from convert
     * or checkReason.
     */
    @Getter
    public static class ConversionInfo {
        @Setter
        private boolean success;

        @Setter
        private String from;

        @Setter
        private String to;

        @Setter
        private String reason;

        /**
         * True only when from, to and reason are all null; success is ignored.
         */
        public boolean isEmpty() {
            return from == null && reason == null && to == null;
        }
    }
}
