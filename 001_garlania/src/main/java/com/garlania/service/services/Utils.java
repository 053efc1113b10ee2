/*
 * Static helpers for table endpoints. They filter, sort and page in-memory lists, and they build
 * option lists for selection columns. mapProperties turns API filter and sort entries into
 * Properties by resolving column keys through table metadata. sortAndFilter then keeps rows whose
 * mapped value matches every filter, sorts by the requested properties with an id tie-break, and
 * applies skip/take. The filter helpers read an optional leading comparison operator for numbers
 * and date/time values. getApiOptionList asks the first selected column's supplier for options,
 * and mapToApiOptionsList turns them into id/name pairs sorted by localized name.
 */
package com.garlania.service.services;

import com.garlania.data.DateUtils;
import com.garlania.data.DynamicName;
import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.project.table.Properties;
import com.garlania.data.project.table.PropertySortOrder;
import com.garlania.data.project.table.PropertyValue;
import com.garlania.data.project.table.SortOrder;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.garlania.service.api.table.ApiTableProperties;
import com.garlania.service.business.StringUtils;
import com.garlania.service.business.data.GroupNameComparator;
import com.garlania.service.business.data.ScenarioContext;
import com.garlania.service.business.specification.SmartParser;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.ClassMetadata;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.table.ATableData;
import com.garlania.service.meta.table.ColumnData;
import com.garlania.service.meta.table.TableData;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Precision;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Utils {

    /**
     * Absolute tolerance for numeric filters. For example, a stored 0.30000000000000004 still
     * matches "=0.3" because the difference is below 1e-8.
     */
    private static final double epsilon = 1.E-8;

    /**
     * A null tableProperties gives an empty Properties, so nothing is filtered or sorted.
     * Otherwise each filter key and sort property is a column key resolved through tableData to
     * its property name and then renamed by mapPropertyForSpecialTables. The order of the sort
     * entries is kept, so the first entry becomes the primary sort key.
     */
    public static Properties mapProperties(ApiTableProperties tableProperties, ATableData tableData) {
        return tableProperties == null ?
                new Properties() :
                new Properties(tableProperties.filter.propertiesList.stream()
                        .map(o -> new PropertyValue(mapPropertyForSpecialTables(tableData.getPropertyMetadata(o.key).getPropertyName()), o.value))
                        .collect(Collectors.toList()),
                        tableProperties.sortBy.stream()
                                .map(o -> new PropertySortOrder(mapPropertyForSpecialTables(tableData.getPropertyMetadata(o.property).getPropertyName()), o.order))
                                .collect(Collectors.toList()));
    }


    /**
     * Both values must be non-null and of exactly the same runtime class, so a subclass instance
     * never equals a superclass instance here. Persistables and Icons count as equal when their
     * ids are equal, even if they are different objects; every other type falls back to equals().
     */
    public static boolean isValueEquals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null || o1.getClass() != o2.getClass()) {
            return false;
        }
        if (o1 instanceof IPersistable) {
            return ((IPersistable) o1).getId().equals(((IPersistable) o2).getId());
        } else if (o1 instanceof Icon) {
            return ((Icon) o1).getId().equals(((Icon) o2).getId());
        } else {
            return Objects.equals(o1, o2);
        }
    }

    /**
     * The list is copied first, so the caller's list is never reordered. Filters are applied one
     * after another, so a row must satisfy all of them. Sorting follows the requested order, then
     * ascending id. Paging comes last: with 25 matches, skip 20 and take 10 give 5 rows.
     */
    public static <T> List<T> sortAndFilter(List<T> list, Properties properties, long skip, long take, ClassMetadata metadata) {
        List<T> result;

        result = new ArrayList<>(list);
        for (PropertyValue filter : properties.getFilters()) {
            String property = filter.getProperty();
            // Only the search text is lowercased here; the string helpers lowercase the stored
            // value themselves, and the number and date parsers receive this lowered text.
            String value = filter.getValue().toLowerCase();
            PropertyMetadata propertyMetadata = metadata.getPropertyMetadata(property);
            // Each pass builds a new list from the previous one, which is what makes the filters
            // combine as AND.
            result = result.stream().filter(o -> filter(propertyMetadata, o, value)).collect(Collectors.toList());
        }
        // Requested sorts first, then by id as a stable tie-breaker
        Stream.concat(properties.getSorts().stream().map(sort -> new PropertySortComparator(sort, metadata.getPropertyMetadata(sort.getProperty()))),
                        Stream.of(Comparator.nullsLast(Comparator.comparing(Utils::getId, Comparator.nullsLast(Comparator.naturalOrder())))))
                .reduce(Comparator::thenComparing).ifPresent(result::sort);
        // Paging after sorting keeps pages consistent across requests. A skip past the end gives
        // an empty list, and Stream.limit rejects a negative take with IllegalArgumentException.
        result = result.stream().skip(skip).limit(take).collect(Collectors.toList());
        return result;
    }

    /**
     * Returns the id only for IModelObject instances. In the final tie-break comparator, null ids
     * and non-model objects sort after real ids, and all non-model objects tie with one another.
     */
    @Nullable
    private static Long getId(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof IModelObject) {
            return ((IModelObject) obj).getId();
        }
        return null;
    }

    /**
     * Comparator for one requested sort entry. For descending order it negates compareObjects,
     * which also moves null values to the front: ascending puts nulls last, and descending puts
     * them first.
     */
    static class PropertySortComparator implements Comparator<Object> {

        private final boolean sortOrderASC;
        private final PropertyMetadata propertyMetadata;

        private PropertySortComparator(PropertySortOrder sortOrder, PropertyMetadata propertyMetadata) {
            // Any order other than ASC, including a null order, is treated as descending.
            this.sortOrderASC = sortOrder.getSortOrder() == SortOrder.ASC;
            this.propertyMetadata = propertyMetadata;
        }

        @Override
        public int compare(Object o1, Object o2) {
            int result = compareObjects(propertyMetadata, o1, o2);
            return sortOrderASC ? result : -result;
        }
    }

    /**
     * Compares the values that ValueToApiMapper extracts, not the objects themselves. A null value
     * sorts after any non-null one. When both values are Comparable, value1's compareTo decides.
     * Otherwise the result is 0, so the next comparator in the chain breaks the tie.
     */
    private static int compareObjects(PropertyMetadata propertyMetadata, Object object1, Object object2) {
        Object value1 = ValueToApiMapper.getValue(propertyMetadata, object1);
        Object value2 = ValueToApiMapper.getValue(propertyMetadata, object2);

        if (value1 == null) {
            return value2 == null ? 0 : 1;
        }
        if (value2 == null) {
            return -1;
        }
        if (value1 instanceof Comparable && value2 instanceof Comparable) {
            @SuppressWarnings("unchecked") Comparable<Object> cmp = (Comparable<Object>) value1;
            return cmp.compareTo(value2);
        }
        return 0;
    }

    /**
     * Picks a matching strategy from the runtime type of the mapped value. Case order matters: an
     * object that is both an IPossiblyLinearExpression and an IPersistable is matched by its
     * assigned name. Any exception, for example a NumberFormatException from "abc" on a numeric
     * column, makes the row not match instead of failing the whole request.
     */
    private static boolean filter(PropertyMetadata propertyMetadata, Object object, String filterValue) {
        try {
            Object value = ValueToApiMapper.getValue(propertyMetadata, object);
            return switch (value) {
                case null -> false;
                case Number number -> filterNumber(number, filterValue);
                case String string -> filterString(string, filterValue);
                case Boolean aBoolean -> filterBoolean(aBoolean, filterValue);
                case LocalDate date -> filterLocalDate(date, SmartParser::smartParseLocalDate, filterValue);
                case LocalDateTime localDateTime ->
                        filterLocalDateTime(localDateTime, SmartParser::smartParseLocalDateTime, filterValue);
                case LocalTime localTime -> filterLocalTime(localTime, SmartParser::smartParseLocalTime, filterValue);
                case IPossiblyLinearExpression iPossiblyLinearExpression ->
                        filterString(iPossiblyLinearExpression.getAssignedName(), filterValue);
                case IPersistable iPersistable -> filterString(iPersistable.getName(), filterValue);
                case ApiIdNameObject idNameObject -> filterString(idNameObject.getName(), filterValue);

                default -> false;
            };
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Search text that SmartParser cannot read as a boolean matches no row.
     */
    private static boolean filterBoolean(Boolean value, String filterValue) {
        Boolean parsedValue = SmartParser.smartParseBoolean(filterValue);
        if (parsedValue != null) {
            return parsedValue.equals(value);
        }

        return false;
    }

    /**
     * Checks "=" first, and the two-character "<=" and ">=" before ">" and "<", so that ">=" is
     * not read as ">" followed by "=5". Example: ">= 5" gives operand "5", and a value of
     * 4.999999999 compares as 0 within epsilon, so it matches. Text without an operator means
     * equality. Text that does not parse throws NumberFormatException to the caller.
     */
    public static boolean filterNumber(Number number, String searchExpression) {
        double doubleValue = number.doubleValue();

        if (searchExpression.startsWith("=")) {
            return Precision.equals(doubleValue, Double.parseDouble(searchExpression.substring(1).trim()), epsilon);
        }

        if (searchExpression.startsWith("<=")) {
            return Precision.compareTo(doubleValue, Double.parseDouble(searchExpression.substring(2).trim()), epsilon) <= 0;
        }

        if (searchExpression.startsWith(">=")) {
            return Precision.compareTo(doubleValue, Double.parseDouble(searchExpression.substring(2).trim()), epsilon) >= 0;
        }

        if (searchExpression.startsWith(">")) {
            return Precision.compareTo(doubleValue, Double.parseDouble(searchExpression.substring(1).trim()), epsilon) > 0;
        }

        if (searchExpression.startsWith("<")) {
            return Precision.compareTo(doubleValue, Double.parseDouble(searchExpression.substring(1).trim()), epsilon) < 0;
        }

        return Precision.equals(Double.parseDouble(searchExpression.trim()), doubleValue, epsilon);
    }

    /**
     * When StringUtils reports the search text as surrounded by quotes, the quotes are removed and
     * the whole value must match, ignoring case. Otherwise a case-insensitive substring test is
     * used: the value "Main Plant" matches "plant " because the search text is trimmed first.
     */
    public static boolean filterString(String value, String searchText) {
        if (StringUtils.isSurroundedWithQuotes(searchText)) {
            return value.equalsIgnoreCase(StringUtils.removeFirstAndLastQuotes(searchText));
        }
        return value.toLowerCase().contains(searchText.trim().toLowerCase());
    }

    // Strips a leading comparison operator from the search text
    private static String getOperand(String searchText) {
        // Two-character operators are checked before one-character ones; otherwise ">=5" would
        // give the operand "=5".
        if (searchText.startsWith(">=") || searchText.startsWith("<=")) {
            return searchText.substring(2).trim();
        } else if (searchText.startsWith("<") || searchText.startsWith(">") || searchText.startsWith("=")) {
            return searchText.substring(1).trim();
        } else {
            return searchText.trim();
        }
    }

    /**
     * Public entry point for date-like values; any other type, including null, never matches.
     */
    public static boolean filterDateObject(Object value, String searchText) {

        if (value instanceof LocalDate) {
            return filterLocalDate((LocalDate) value, SmartParser::smartParseLocalDate, searchText);
        }

        if (value instanceof LocalDateTime) {
            return filterLocalDateTime((LocalDateTime) value, SmartParser::smartParseLocalDateTime, searchText);
        }

        if (value instanceof LocalTime) {
            return filterLocalTime((LocalTime) value, SmartParser::smartParseLocalTime, searchText);
        }

        return false;
    }

    /**
     * The value is truncated to the ChronoUnit that SmartParser derives from the operand, so the
     * comparison happens at that granularity instead of on the full value. The operator is read
     * from the original text, with "=" checked first and two-character operators before
     * one-character ones. Text without an operator means equality.
     */
    private static boolean filterLocalDate(LocalDate value, Function<String, LocalDate> parse, String searchText) {
        String searchTextOperand = getOperand(searchText);
        ChronoUnit smallestUnit = SmartParser.getSmallestDateTimeUnit(searchTextOperand);
        LocalDate valueToUse = DateUtils.truncate(value, smallestUnit);
        if (searchText.startsWith("=")) {
            return valueToUse.equals(parse.apply(searchTextOperand));
        } else if (searchText.startsWith(">=")) {
            return !valueToUse.isBefore(parse.apply(searchTextOperand));
        } else if (searchText.startsWith("<=")) {
            return !valueToUse.isAfter(parse.apply(searchTextOperand));
        } else if (searchText.startsWith("<")) {
            return valueToUse.isBefore(parse.apply(searchTextOperand));
        } else if (searchText.startsWith(">")) {
            return valueToUse.isAfter(parse.apply(searchTextOperand));
        } else {
            return valueToUse.equals(parse.apply(searchTextOperand));
        }
    }

    /**
     * Same operator handling and truncation as filterLocalDate, applied to date-time values with
     * the date-time parser.
     */
    private static boolean filterLocalDateTime(LocalDateTime value, Function<String, LocalDateTime> parse, String searchText) {
        String searchTextOperand = getOperand(searchText);
        ChronoUnit smallestUnit = SmartParser.getSmallestDateTimeUnit(searchTextOperand);
        LocalDateTime valueToUse = DateUtils.truncate(value, smallestUnit);
        if (searchText.startsWith("=")) {
            return valueToUse.equals(parse.apply(searchTextOperand));
        } else if (searchText.startsWith(">=")) {
            return !valueToUse.isBefore(parse.apply(searchTextOperand));
        } else if (searchText.startsWith("<=")) {
            return !valueToUse.isAfter(parse.apply(searchTextOperand));
        } else if (searchText.startsWith("<")) {
            return valueToUse.isBefore(parse.apply(searchTextOperand));
        } else if (searchText.startsWith(">")) {
            return valueToUse.isAfter(parse.apply(searchTextOperand));
        } else {
            return valueToUse.equals(parse.apply(searchTextOperand));
        }
    }

    /**
     * Same operator handling as filterLocalDate, but the truncation unit comes from
     * getSmallestTimeUnit, because the value has no date part.
     */
    private static boolean filterLocalTime(LocalTime value, Function<String, LocalTime> parse, String searchText) {
        String searchTextOperand = getOperand(searchText);
        ChronoUnit smallestUnit = SmartParser.getSmallestTimeUnit(searchTextOperand);
        LocalTime valueToUse = DateUtils.truncate(value, smallestUnit);
        if (searchText.startsWith("=")) {
            return valueToUse.equals(parse.apply(searchTextOperand));
        } else if (searchText.startsWith(">=")) {
            return !valueToUse.isBefore(parse.apply(searchTextOperand));
        } else if (searchText.startsWith("<=")) {
            return !valueToUse.isAfter(parse.apply(searchTextOperand));
        } else if (searchText.startsWith("<")) {
            return valueToUse.isBefore(parse.apply(searchTextOperand));
        } else if (searchText.startsWith(">")) {
            return valueToUse.isAfter(parse.apply(searchTextOperand));
        } else {
            return valueToUse.equals(parse.apply(searchTextOperand));
        }
    }

    /**
     * Renames certain metadata property names to the names passed on in PropertyValue and
     * PropertySortOrder. "date" maps to itself, just like the default, and any other name passes
     * through unchanged.
     */
    private static String mapPropertyForSpecialTables(String property) {
        return switch (property) {
            case "ifRange" -> "ifRangeExpression";
            case "thenRange" -> "thenRangeExpression";
            case "lhsText" -> "lhs";
            case "rhsText" -> "rhs";
            case "occurrenceType" -> "occurrence";
            case "date" -> "date";
            default -> property;
        };
    }

    /**
     * The pair's second element is copied as the reported size, and the first element supplies the
     * items. Each item takes its id and name from the first type test it passes. FacilityGroup and
     * ProductGroup are tested before IPersistable, so their decorated name is used. A String gets
     * a generated id, and an enum uses name() as id and toString() as label. Items of any other
     * type keep the fields unset.
     */
    static ApiOptionList mapToApiOptionsList(Pair<List<?>, Long> res, LocalizedMessages localizedMessages) {
        ApiOptionList response = new ApiOptionList();
        response.size = res.getSecond();
        response.list = res.getFirst().stream()
                .map(p -> {
                    ApiIdNameObject obj = new ApiIdNameObject();
                    if (p instanceof IPossiblyLinearExpression possiblyLinearExpression) {
                        obj.id = possiblyLinearExpression.getId().toString();
                        obj.name = possiblyLinearExpression.getAssignedName();
                    } else if (p instanceof FacilityGroup facilityGroup) {
                        obj.id = facilityGroup.getId().toString();
                        obj.name = facilityGroup.getDecoratedName();
                    } else if (p instanceof ProductGroup productGroup) {
                        obj.id = productGroup.getId().toString();
                        obj.name = productGroup.getDecoratedName();
                    } else if (p instanceof IPersistable persistable) {
                        obj.id = persistable.getId().toString();
                        obj.name = persistable.getName();
                    } else if (p instanceof String string) {
                        obj.id = StringUtilities.generateId(string);
                        obj.name = string;
                    } else if (p instanceof Enum anEnum) {
                        obj.id = anEnum.name();
                        obj.name = anEnum.toString();
                    }
                    // Sorting uses the localized form of the name plus a flag that tells whether
                    // the item's class carries DynamicName. A null item yields an empty object
                    // with the flag false instead of failing on getClass().
                    return new GroupNameComparator.Element(obj, localizedMessages.getComplexMessage(obj.getName()), null != p && null != p.getClass().getAnnotation(DynamicName.class));
                })
                .sorted(new GroupNameComparator<>())
                .map(GroupNameComparator.Element::getObject)
                .collect(Collectors.toList());
        return response;
    }

    /**
     * Only the first entry of indexSelectionList is used, so the request must contain at least one
     * entry. The search text, paging and locale are handed to the column's combo options supplier
     * through a ScenarioContext. Its result is then mapped with messages for the same locale.
     */
    @NotNull
    public static ApiOptionList getApiOptionList(
            ApiIndexSelectionRequest internalTableSelection,
            String searchText, int skip, int take, Scenario scenario, TableData tableData, Locale locale, IAlxMessageSource messageSource
    ) {
        String columnId = internalTableSelection.indexSelectionList.get(0).columnId;
        ColumnData<?> internalColumnData = tableData.getPropertyMetadata(columnId);
        ScenarioContext context = new ScenarioContext(scenario, searchText, skip, take, locale);
        Pair<List<?>, Long> res = internalColumnData.getComboOptionsSupplier().apply(context);
        return Utils.mapToApiOptionsList(res, new LocalizedMessages(locale, messageSource));
    }

}
