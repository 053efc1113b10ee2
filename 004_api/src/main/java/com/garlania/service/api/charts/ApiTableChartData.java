/*
 * Describes the payload of a table chart: a chart whose elements are Row objects, each holding
 * keyed Cell values plus grouping, collapse and check state, with check totals at the table level.
 * Cells can carry display Options with a tooltip and a suffix Icon, and rows can carry
 * TechnicalInfo that names a date grouping. Row.compare orders two rows by one cell key,
 * numerically when both values are numbers and by their string form otherwise.
 */
package com.garlania.service.api.charts;

import com.garlania.data.project.table.SortOrder;
import com.garlania.service.api.charts.grouping.GroupingAdditionalType;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@FieldDefaults(level = AccessLevel.PUBLIC)
@NoArgsConstructor
public class ApiTableChartData extends ApiChartData<ApiTableChartData.Row> {

    public Boolean allChecked;
    public Long totalCheckedEntityCount;

    public ApiTableChartData(long id, ApiChartType type) {
        super(id, type);
    }

    @AllArgsConstructor
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @FieldDefaults(level = AccessLevel.PUBLIC)
    public static class Row implements Serializable {

        /**
         * Marks a row whose index is frozen: setRowIndex leaves rowIndex unchanged when this is
         * true, though the public field and the constructors can still set it.
         */
        boolean technical = false;
        Long rowIndex;
        String id;
        // For table-like charts, an additional level
        // for group rows
        int groupLevel;
        boolean collapsed = false;
        // If a row is used as a group, this is the name of a group (like date or something)
        String name;
        List<Cell> propertiesList;
        Boolean checked;
        Boolean excluded;
        @Getter
        @Setter
        TechnicalInfo technicalInfo;

        public Row(List<Cell> propertiesList) {
            this.propertiesList = propertiesList;
        }

        public Row(List<Cell> propertiesList, Long rowIndex) {
            this.propertiesList = propertiesList;
            this.rowIndex = rowIndex;
        }

        public void setRowIndex(long rowIndex) {
            if (!technical) this.rowIndex = rowIndex;
        }

        /**
         * Finds the first cell whose key equals property in each row; if either row lacks that
         * cell or its value is null, the two rows tie with 0.
         */
        public static int compare(Row a, Row b, String property, SortOrder order) {
            Object pa = a.propertiesList.stream()
                    .filter(p -> p.key.equals(property))
                    .findFirst()
                    .map(Cell::getValue)
                    .orElse(null);

            Object pb = b.propertiesList.stream()
                    .filter(p -> p.key.equals(property))
                    .findFirst()
                    .map(Cell::getValue)
                    .orElse(null);

            if (pa == null || pb == null) return 0;

            // Two numbers are compared as doubles, so Integer 2 sorts before Long 10 when
            // ascending; DESC swaps the operands to reverse the result.
            if (pa instanceof Number aNumber && pb instanceof Number bNumber) {
                return order.equals(SortOrder.DESC) ? Double.compare(bNumber.doubleValue(), aNumber.doubleValue())
                        : Double.compare(aNumber.doubleValue(), bNumber.doubleValue());
            } else {
                // Any other pair, including a number against a string, compares by toString, so
                // ascending "10" sorts before "2" because '1' precedes '2'.
                return order.equals(SortOrder.DESC) ? pb.toString().compareTo(pa.toString())
                        : pa.toString().compareTo(pb.toString());
            }
        }

    }

    @AllArgsConstructor
    @Data
    @NoArgsConstructor
    @FieldDefaults(level = AccessLevel.PUBLIC)
    public static class Cell implements Serializable {
        String key;
        Object value;
        Options options;

        /**
         * Leaves options null; the all-args constructor is the one that sets it.
         */
        public Cell(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @FieldDefaults(level = AccessLevel.PUBLIC)
    @Getter
    @Setter
    public static class TechnicalInfo implements Serializable {
        GroupByDateTime groupByDateTime;
    }

    @NoArgsConstructor
    @AllArgsConstructor
    @FieldDefaults(level = AccessLevel.PUBLIC)
    @Getter
    @Setter
    public static class GroupByDateTime implements Serializable {
        String date;
        String id;
        GroupingAdditionalType type;
    }

    @Builder
    @Getter
    @Setter
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class Icon implements Serializable {
        Type icon;
        String color;
        String tooltip;

        @RequiredArgsConstructor
        public enum Type {
            ATTENTION("attention");

            /**
             * Jackson writes each constant as this string, so ATTENTION serializes as "attention".
             */
            @JsonValue
            private final String description;
        }
    }


    @Builder
    @Getter
    @Setter
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class Options implements Serializable {
        /**
         * Instances come from the generated builder; the fields are private and reached through
         * the generated getters and setters.
         */
        Icon suffixIcon;
        String tooltip;
    }

}
