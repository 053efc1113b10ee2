/*
 * Combines one or two factors into a single converted KPI metric value. The metric name given to
 * the constructor selects the operation once: subtraction for the inventory-minus-backlog metric
 * and division for every other metric. Factors are added with addFactor. convert then runs each
 * factor's own convert, appends each factor's ConversionInfo to the caller's list and combines the
 * results. SimpleFactor multiplies one value by one factor. ProductFactor multiplies per-product
 * values by per-product factors and sums them, and it records a message naming products that have
 * no factor.
 */
package com.garlania.service.services.helpers;

import com.garlania.data.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class KpiMetricConversionFactor {
    /**
     * Fixed by factorOperation in the constructor; apply only delegates to it.
     */
    private final BiFunction<Double, Double, Double> operation;

    private final String metricName;

    /**
     * Set to null at the start of each convert, so it holds the result of the latest call only.
     */
    @Getter
    private Double convertedValue;

    @Setter
    @Getter
    private List<AFactor> factorsList = new ArrayList<>();

    public void addFactor(AFactor factor) {
        factorsList.add(factor);
    }

    /**
     * metricName must be non-null, because factorOperation and convert call equals on it.
     */
    public KpiMetricConversionFactor(String metricName) {
        this.metricName = metricName;
        this.operation = this.factorOperation(metricName);
    }

    public Double apply(Double a, Double b) {
        return operation.apply(a, b);
    }

    /**
     * True when every factor lacks factor data; allMatch also gives true for an empty list.
     */
    public boolean isEmpty() {
        return factorsList.stream().allMatch(x -> x.isEmpty());
    }

    public boolean isValid() {
        return factorsList.stream().allMatch(x -> x.isValid());
    }

    /**
     * Only the first two factors are ever used. The inventory-minus-backlog metric converts them
     * without checking shouldApply or isValid. Every other metric requires both flags on both
     * factors. Any exception, including null unboxing inside apply, is logged, and whatever
     * convertedValue was set to so far is returned.
     */
    public Double convert(List<KpiMetricResultTransformer.ConversionInfo> conversionInfos) {
        // Without this reset, a skipped branch would return the previous call's value.
        convertedValue = null;

        // try to perform convert.
        try {
            if (factorsList == null || factorsList.isEmpty()) {
                return null;
            }

            // Checked before the generic branch, so this metric never reaches the division path or
            // its shouldApply checks.
            if (metricName.equals("i18n-StatisticsNames_InventoryMinusBacklog")) {
                if (factorsList.size() >= 2) {
                    AFactor factor1 = this.factorsList.get(0);
                    AFactor factor2 = this.factorsList.get(1);

                    Double factor1result = factor1.convert();
                    Double factor2result = factor2.convert();

                    // add info.
                    conversionInfos.add(factor1.getConversionInfo());
                    conversionInfos.add(factor2.getConversionInfo());

                    // Gives factor1 minus factor2; a null factor result throws
                    // NullPointerException on unboxing, which the catch below handles.
                    convertedValue = this.apply(factor1result, factor2result);
                }

                // Stays null when this metric has fewer than two factors.
                return convertedValue;
            }

            if (factorsList != null && factorsList.size() >= 2) {
                AFactor factor1 = this.factorsList.get(0);
                AFactor factor2 = this.factorsList.get(1);

                // If either factor has shouldApply false, nothing is computed and null is
                // returned.
                if (factor1.isShouldApply() && factor2.isShouldApply() )
                {
                    if (factor1.isValid() == true && factor2.isValid() == true) {
                        Double factor1result = factor1.convert();
                        Double factor2result = factor2.convert();

                        // add info.
                        conversionInfos.add(factor1.getConversionInfo());
                        conversionInfos.add(factor2.getConversionInfo());

                        // The arguments are swapped, so the second result is divided by the first.
                        // For example, factor1 gives 4.0 and factor2 gives 10.0, which yields 2.5;
                        // a zero divisor yields Infinity or NaN rather than an exception.
                        convertedValue = this.apply(factor2result, factor1result);
                    }
                    else {
                        convertedValue = null;
                    }
                }
            }
            else if (factorsList != null && factorsList.size() == 1) {
                AFactor factor = this.factorsList.get(0);

                if (factor.isShouldApply() && factor.isValid()) {
                    convertedValue = factor.convert();

                    KpiMetricResultTransformer.ConversionInfo conversionInfo = factor.getConversionInfo();

                    conversionInfos.add(conversionInfo);
                }
            }
        } catch (Exception e) {
            log.warn("Failed to convert metric value for metric: {}. Error: {}",
                    metricName,
                    e.getMessage()
            );
        }

        return convertedValue;
    }

    /**
     * The same metric name check as in convert picks subtraction; every other name divides.
     */
    private BinaryOperator<Double> factorOperation(String metricName) {
        if (metricName.equals("i18n-StatisticsNames_InventoryMinusBacklog")) {
            return (a, b) -> a - b;
        }

        return (a, b) -> a / b;
    }

    public static abstract class AFactor {
        /**
         * Most product names listed in one message before the rest are only counted.
         */
        public static final int MESSAGE_LIMIT = 10;

        @Getter
        protected Double convertedValue;

        @Getter
        @Setter
        protected Pair<String, String> fromTo;

        @Getter
        @Setter
        protected String message;

        @Getter
        @Setter
        protected boolean shouldApply;

        /**
         * Returns null when conversion is impossible.
         */
        protected abstract Double convert();

        public abstract boolean isValid();

        public abstract boolean isEmpty();

        /**
         * Default does nothing; ProductFactor overrides it to append missing-product names to
         * message.
         */
        protected void checkReason() {
            // empty implementation.
        }

        /**
         * Lists up to MESSAGE_LIMIT names after the rule-not-exists key and counts the rest. For
         * example, 13 names gives the first 10 joined by commas, then the and-key, 3 and the
         * more-key. The result mixes keys and names and is later resolved by the transformer's
         * getComplexMessage.
         */
        protected String createMessage(List<String> missingFactors) {
            int totalMissingCount = missingFactors.size();
            boolean hasMoreThanLimit = totalMissingCount > MESSAGE_LIMIT;

            List<String> displayedFactors = missingFactors.subList(0, Math.min(totalMissingCount, MESSAGE_LIMIT));

            String factorsList = String.join(", ", displayedFactors);

            StringBuilder messageBuilder = new StringBuilder();

            messageBuilder.append("i18n-ResultsCompareTable_RuleNotExists").append(" ").append(factorsList);

            if (hasMoreThanLimit) {
                int remainingCount = totalMissingCount - MESSAGE_LIMIT;

                messageBuilder.append(" ").append("i18n-ResultsCompareTable_RuleAnd").append(" ").append(remainingCount).append(" ").append("i18n-ResultsCompareTable_RuleMore");
            }

            return messageBuilder.toString();
        }

        /**
         * Unset fields stay null and success stays false.
         */
        protected KpiMetricResultTransformer.ConversionInfo getConversionInfo()
        {
            KpiMetricResultTransformer.ConversionInfo conversionInfo = new KpiMetricResultTransformer.ConversionInfo();

            if (getFromTo() != null)
            {
                conversionInfo.setFrom(getFromTo().getFirst());
                conversionInfo.setTo(getFromTo().getSecond());
            }

            if (getMessage() != null)
            {
                conversionInfo.setReason(getMessage());
            }

            return conversionInfo;
        }
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SimpleFactor extends AFactor {
        private Double factorValue;

        private Double metricValue;

        @Override
        public boolean isValid() {
            // Valid when the factor is not needed or a factor value exists; metricValue is not
            // checked.
            return shouldApply == false || factorValue != null;
        }

        @Override
        public boolean isEmpty() {
            return factorValue == null;
        }

        @Override
        public Double convert() {
            convertedValue = null;

            // If either input is null the result is null and no message is set.
            if (metricValue != null && factorValue != null) {
                // Example: metricValue 5.0 and factorValue 2.0 give 10.0.
                convertedValue = metricValue * factorValue;

                return convertedValue;
            }

            return null;
        }
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ProductFactor extends AFactor {
        private Map<String, Double> productToFactorMap;

        private Map<String, Double> productToValueMap;

        @Override
        public boolean isValid() {
            // Only requires a non-empty map; per-product coverage is checked in convert.
            return shouldApply == false || (productToFactorMap != null && productToFactorMap.isEmpty() == false);
        }

        @Override
        public boolean isEmpty() {
            return productToFactorMap == null || productToFactorMap.isEmpty();
        }

        @Override
        public Double convert() {
            convertedValue = null;

            Set<String> missingFactors = new HashSet<>();

            // productToValueMap must be non-null; otherwise NullPointerException escapes to
            // KpiMetricConversionFactor.convert.
            for (String key : productToValueMap.keySet()) {
                if (productToFactorMap == null
                        || productToFactorMap.containsKey(key) == false
                        || productToFactorMap.get(key) == null) {
                    missingFactors.add(key);
                }
            }

            // One missing product aborts the whole sum, and message is replaced rather than
            // appended.
            if (!missingFactors.isEmpty()) {
                message = createMessage(new ArrayList<>(missingFactors));

                return null;
            }

            Map<String, Double> convertedProductToValueMap = new HashMap<>();

            for (Map.Entry<String, Double> entry : productToValueMap.entrySet()) {
                String productName = entry.getKey();
                // A null product value throws on unboxing here.
                double productValue = entry.getValue();
                // The null default is never reached, because the loop above already proved every
                // key has a non-null factor.
                double factor = productToFactorMap
                        .getOrDefault(productName, null);
                convertedProductToValueMap.put(productName, productValue * factor);
            }

            // Example: values A=2.0 and B=3.0 with factors A=10.0 and B=0.5 give 20.0 + 1.5 =
            // 21.5.
            convertedValue = convertedProductToValueMap.values().stream().mapToDouble(Double::doubleValue).sum();

            return convertedValue;
        }

        @Override
        public void checkReason() {
            // Uses the same missing-key scan as convert without converting. It appends to any
            // existing message with a space, so each call adds the text again.
            Set<String> missingFactors = new HashSet<>();

            // With no product values there is nothing missing to report.
            if (productToValueMap == null || productToValueMap.isEmpty()) {
                return;
            }

            for (String key : productToValueMap.keySet()) {
                if (productToFactorMap == null
                        || productToFactorMap.containsKey(key) == false
                        || productToFactorMap.get(key) == null) {
                    missingFactors.add(key);
                }
            }

            if (!missingFactors.isEmpty()) {
                if (message != null && !message.isEmpty()) {
                    message += " " + createMessage(new ArrayList<>(missingFactors));
                } else {
                    message = createMessage(new ArrayList<>(missingFactors));
                }
            }
        }
    }
}
