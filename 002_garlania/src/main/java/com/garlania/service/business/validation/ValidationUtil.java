/*
 * Static checks that back the validation rules: range and sign tests on boxed Long, Integer and
 * Double values with a shared tolerance, emptiness tests per value type, distribution parameter
 * checks, and table-level checks that return a Status. The row-uniqueness check resolves field
 * names by reflection on the first row's class, expands each row into value lists, and marks both
 * owners of any list seen twice. Group cycle detection builds an adjacency matrix over the
 * scenario's facility groups and hands it to DepthFirstSearch.
 */
package com.garlania.service.business.validation;

import com.garlania.data.IListable;
import com.garlania.data.IPersistable;
import com.garlania.data.PersistableList;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.AFacilityGroup;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.distribution.ExponentialDistributionValueGenerator;
import com.garlania.data.distribution.GammaDistributionValueGenerator;
import com.garlania.data.distribution.LognormalDistributionValueGenerator;
import com.garlania.data.distribution.NormalDistributionValueGenerator;
import com.garlania.data.distribution.TriangularDistributionValueGenerator;
import com.garlania.data.distribution.UniformDistributionValueGenerator;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.gate.FacilityGateData;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.data.util.StringUtilities;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class for utilities of validation
 */
public class ValidationUtil {

    /**
     * Tolerance for double comparisons: upper bounds are widened by it, and "greater than zero"
     * and "zero" are judged against it, so 1.000000000001 still counts as at most 1.
     */
    private static final double EPS = 1e-11;

    /**
     * Long and Integer must lie in 0..1 inclusive; a Double may exceed 1 by less than EPS. Any
     * other type, null included, passes.
     */
    static boolean valueBetweenZeroAndOne(Object value) {
        if (value instanceof Long) {
            return ((Long) value >= 0 && (Long) value <= 1);
        }
        if (value instanceof Integer) {
            return ((Integer) value >= 0 && (Integer) value <= 1);
        }
        if (value instanceof Double) {
            return (Double) value >= 0 && (Double) value < 1 + EPS;

        }
        return true;
    }

    /**
     * Same pattern with 100 as the bound: 100.000000000001 passes as a Double, 101 fails as an
     * Integer.
     */
    static boolean valueBetweenZeroAndHundred(Object value) {
        if (value instanceof Long) {
            return ((Long) value >= 0 && (Long) value <= 100);
        }
        if (value instanceof Integer) {
            return ((Integer) value >= 0 && (Integer) value <= 100);
        }
        if (value instanceof Double) {
            return (Double) value >= 0 && (Double) value < 100 + EPS;

        }
        return true;
    }

    /**
     * maxValue is cast to the same boxed type as value, so both must share a type; a Double passes
     * while below maxValue + EPS.
     */
    static boolean valueEqualOrLessThenMax(Object value, Object maxValue) {
        if (value instanceof Long) {
            return ((Long) value <= (Long) maxValue);
        }
        if (value instanceof Integer) {
            return ((Integer) value <= (Integer) maxValue);
        }
        if (value instanceof Double) {
            return (Double) value < (Double) maxValue + EPS;

        }
        return true;
    }

    /**
     * A Double must exceed EPS, so 1e-12 is rejected; a generator passes only when every parameter
     * is above EPS. Unlisted types pass.
     */
    static boolean greaterThanZero(Object value) {
        if (value instanceof  Long) {
            return (Long) value > 0;
        }
        if (value instanceof  Integer) {
            return (Integer) value > 0;
        }
        if (value instanceof  Double) {
            return (Double) value > EPS;
        }
        if (value instanceof  DistributionValueGenerator) {
            return Arrays.stream(((DistributionValueGenerator) value).getParams())
                    .filter(p -> (p <= EPS)).count() == 0;
        }
        return true;

    }

    /**
     * Unlike the other checks, null and unknown types return false here; a Double is zero when its
     * magnitude is below EPS.
     */
    static boolean isZero(Object value) {
        if (value instanceof  Long) {
            return (Long) value == 0;
        }
        if (value instanceof  Integer) {
            return (Integer) value == 0;
        }
        if (value instanceof  Double) {
            return (Math.abs((Double) value) < EPS);
        }
        return false;
    }

    /**
     * No tolerance applies: a Double must be exactly 0 or more, and a generator passes only when
     * no parameter is negative.
     */
    static boolean greaterOrEqualZero(Object value) {
        if (value instanceof  Long) {
            return (Long) value >= 0;
        }
        if (value instanceof  Integer) {
            return (Integer) value >= 0;
        }
        if (value instanceof  Double) {
            return (Double) value >= 0;
        }
        if (value instanceof  DistributionValueGenerator) {
            return  Arrays.stream(((DistributionValueGenerator) value).getParams())
                    .filter(d -> (d < 0)).count() == 0;
        }
        return true;
    }

    /**
     * Checks that the value is an integer or a double without a fractional part.
     *
     * @param value of the field to check
     * @return boolean result to validate
     */
    static boolean checkValueIsInteger(Object value) {
        if (value instanceof  Integer) {
            return true;
        }
        if (value instanceof  Double) {
            double doubleValue = (Double) value;
            // Truncates toward zero and compares: 3.0 gives 3 and difference 0, 3.5 gives 3 and
            // difference 0.5; 3e10 saturates to Integer.MAX_VALUE and fails. Long values are not
            // handled and yield false.
            int intValue = ((Double) value).intValue();
            return (Math.abs((double) intValue - doubleValue) < EPS);
        }
        return false;
    }

    /**
     * Checks whether the value is null or empty for its type.
     *
     * @param value of the field to check
     * @return boolean result to validate
     */
    public static boolean isUndefinedValue(Object value) {
        // The first matching type decides. Null matches none and reaches the final line, returning
        // true; any other unrecognised object returns false.
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        }
        // A facility group counts as empty when flattening it over every FacilityType yields no
        // facility.
        if (value instanceof IFacilityGroup) {
            return PersistableUtilities.getFlatFacilitiesSet(
                    (IFacilityGroup) value, FacilityType.values()).size() == 0;
        }
        if (value instanceof IListable) {
            return ((IListable) value).list().size() == 0;
        }
        if (value instanceof LinearExpression) {
            if (value == null || ((LinearExpression) value).getRhsType() == null) {
                return true;
            }
            boolean isEmptyMembers = ((LinearExpression) value).getMembers().size() == 0;
            boolean isEmptyPiecewise = ((LinearExpression) value).getPiecewiseEntries().size() == 0;
            // Required parts depend on the right-hand-side type: piecewise and step need members
            // and piecewise entries, max, min and expression need members, limit forms need a
            // limit site. Other types reach the final return, false for a non-null expression.
            switch (((LinearExpression) value).getRhsType()) {
                case PIECEWISE:
                case STEP:
                    return isEmptyPiecewise || isEmptyMembers;
                case MAX:
                case MIN:
                case EXPRESSION:
                    return isEmptyMembers;
                case LIMIT_INPUTS:
                case LIMIT_OUTPUTS:
                    return ((LinearExpression) value).getLimitSite() == null;
                default:
                    break;
            }

        }
            return value == null;
    }

    /**
     * Checks the parameter constraints of uniform, triangular and gamma distributions.
     *
     * @param value Object
     * @return status
     */
    static Status checkDistributionValueGenerator(Object value) {
        // Only uniform, triangular and gamma generators are constrained; anything else yields OK.
        // Equal bounds pass: min 2, mode 2, max 5 is accepted, mode 6 is not.
        if (value instanceof DistributionValueGenerator) {
            DistributionValueGenerator dvg = (DistributionValueGenerator) value;
            if (dvg instanceof UniformDistributionValueGenerator) {
                UniformDistributionValueGenerator generator = (UniformDistributionValueGenerator) dvg;
                if (generator.getMin() <= generator.getMax()) {
                    return Status.OK;
                }
                return Status.error(Messages.ValidationUtil_Uniform_distribution_values_must_satisfy_the_condition_min_max);
            }
            if (dvg instanceof TriangularDistributionValueGenerator) {
                TriangularDistributionValueGenerator triangularGenerator = (TriangularDistributionValueGenerator) dvg;
                if (triangularGenerator.getMin() <= triangularGenerator.getMax()
                        && triangularGenerator.getMode() <=  triangularGenerator.getMax()
                        && triangularGenerator.getMode() >= triangularGenerator.getMin()) {
                    return Status.OK;
                }
                return Status.error(Messages.ValidationUtil_Triangular_distribution_values_must_satisfy_the_condition_min_mode_max);
            }
            if (dvg instanceof  GammaDistributionValueGenerator) {
                GammaDistributionValueGenerator gammaGenerator = (GammaDistributionValueGenerator) dvg;
                // Alpha is tested first, so when both are non-positive only the alpha message is
                // reported.
                if (gammaGenerator.getAlpha() <= 0) {
                    return Status.error(Messages.ValidationUtil_Gamma_distribution_parameter_K_should_be_greater_than_zero);
                }
                if (gammaGenerator.getBeta() <= 0) {
                    return Status.error(Messages.ValidationUtil_Gamma_distribution_parameter_Theta_should_be_greater_than_zero);
                }
            }
        }
        return Status.OK;
    }


    /**
     * Two gate entries clash when they have the same gate type, share a facility after groups are
     * flattened, and carry the same vehicle types; a gate on group {f1, f2} and a gate on f2 for
     * the same types are both flagged.
     */
    public static Status checkFacilityGateDataUnique(Object object) {
        if (object instanceof PersistableList) {
            PersistableList<?> values = ((PersistableList<?>) object);
            // Only the first element's type is inspected: an empty list or a list of other entries
            // is OK, and every later element is cast to FacilityGateData.
            if (values.isEmpty() || !(values.get(0) instanceof FacilityGateData)) {
                return Status.OK;
            }
            Set<IPersistable> duplicates = new HashSet<>();
            for (int i = 0; i < values.size() - 1; i++) {
                FacilityGateData gateData1 = (FacilityGateData) values.get(i);
                for (int j = i + 1; j < values.size(); j++) {
                    FacilityGateData gateData2 = (FacilityGateData) values.get(j);
                    if (gateData1.getGateType() == gateData2.getGateType()) {
                        List<IFacilityData> gate1Facilities = gateData1.getFacility().isGroup() ?
                                ((AFacilityGroup) gateData1.getFacility()).getFlatFacilities() : List.of(gateData1.getFacility());
                        List<IFacilityData> gate2Facilities = gateData2.getFacility().isGroup() ?
                                ((AFacilityGroup) gateData2.getFacility()).getFlatFacilities() : List.of(gateData2.getFacility());
                        // Vehicle types are compared by size plus set containment, so list order
                        // does not matter.
                        if (gate1Facilities.stream().anyMatch(gate2Facilities::contains)
                                && gateData2.getVehicleTypes().size() == gateData1.getVehicleTypes().size()
                                && new HashSet<>(gateData2.getVehicleTypes()).containsAll(gateData1.getVehicleTypes())) {
                            duplicates.add(gateData1);
                            duplicates.add(gateData2);
                        }

                    }
                }

            }
            // Every entry from any clashing pair goes into one error; a non-list argument gets its
            // own error.
            return duplicates.isEmpty() ? Status.OK : Status.error(
                    Messages.ValidationFiledRuleFactory_IdenticalGates,
                    duplicates.stream().toList()
            );
        }
        return Status.error(Messages.ValidationUtil_Trying_to_validate_not_PersistableList_object);
    }

    public static Status checkAllTableRowsUnique(Object persistablesObject, String... fieldStrings) {
        return checkAllTableRowsUnique(persistablesObject, true, fieldStrings);
    }

    public static Status checkAllTableRowsUnique(Object persistablesObject, boolean expandGroups, String... fieldStrings) {
        if (!(persistablesObject instanceof PersistableList<?> persistables)) {
            Status.error(Messages.ValidationUtil_Trying_to_validate_not_PersistableList_object,
                    persistablesObject.getClass().getName());
            return Status.OK;
        }

        // Needed because fillDuplicatedPersistables reads the first element.
        if (persistables.isEmpty()) {
            return Status.OK;
        }
        Map<List<Object>, IPersistable> rowsValues = new HashMap<>();
        Set<List<Object>> duplicatedRowsValues = new HashSet<>();
        Set<IPersistable> duplicatedPersistables = new HashSet<>();

        Map<String, Field> fieldsMap = fillDuplicatedPersistables(rowsValues, duplicatedRowsValues, duplicatedPersistables,
                (PersistableList<IPersistable>) persistables, expandGroups, fieldStrings);

        // Duplicated rows are listed sorted by toString, nulls last, with field names shown as
        // "[name], [type]" in the field map's key order.
        if (!duplicatedRowsValues.isEmpty()) {
            return Status.error(Messages.ValidationUtil_duplicated_rows_by_fields,
                    duplicatedPersistables.stream()
                            .sorted(Comparator.comparing(IPersistable::toString, Comparator.nullsLast(Comparator.naturalOrder())))
                            .collect(Collectors.toList()),
                    StringUtilities.join(fieldsMap.keySet(), f -> "[" + f + "]", ", "));
        }
        return Status.OK;
    }

    /**
     * Fills the caller's collections and returns the resolved fields. rowsValues maps each value
     * list to the last row producing it; when a list recurs, the list and both the earlier and
     * current row are recorded. Fields are looked up on the first row's class and read from every
     * row, so the list must be non-empty.
     */
    public static Map<String, Field> fillDuplicatedPersistables(Map<List<Object>, IPersistable> rowsValues, Set<List<Object>> duplicatedRowsValues,
                                                                Set<IPersistable> duplicatedPersistables, PersistableList<IPersistable> persistables,
                                                                boolean expandGroups, String... fieldStrings) {
        Class<? extends IPersistable> clazz = persistables.get(0).getClass();

        Map<String, Field> fieldsMap = new HashMap<>();
        for (String fieldName : fieldStrings) {
            // A field failing lookup with SecurityException is left out of the comparison.
            try {
                Field field = ReflectionUtil.getField(fieldName, clazz);
                fieldsMap.put(fieldName, field);
            } catch (SecurityException e) {
                Status.error(
                        Messages.ValidationUtil_No_such_field_in_class,
                        fieldName,
                        clazz.getSimpleName()
                );
            }
        }

        persistables.forEach(persistable -> {
            Set<List<Object>> values = getPersistableUniqueRows(fieldsMap, persistable, expandGroups);
            for (List<Object> objectList : values) {
                // Lists containing null are skipped, so an unset value never causes a duplicate;
                // with expansion, an unset field allowed to be empty becomes "" and can clash, so
                // two such rows with equal other values are reported.
                if (!objectList.contains(null)) {
                    if (rowsValues.containsKey(objectList)) {
                        duplicatedRowsValues.add(objectList);
                        duplicatedPersistables.add(persistable);
                        duplicatedPersistables.add(rowsValues.get(objectList));
                    }
                    rowsValues.put(objectList, persistable);
                }
            }
        });
        return fieldsMap;
    }

    /**
     * Builds one value list per field in fieldsMap's iteration order; since every row uses the
     * same map, positions line up across rows. With expansion, listables and facilities contribute
     * all entries or flattened facilities and a List contributes each element's expansion; without
     * it, the raw value is used, null included. The lists are combined by
     * getAllObjectsCombinations and each result is one row key.
     */
    public static Set<List<Object>> getPersistableUniqueRows(Map<String, Field> fieldsMap, IPersistable persistable, boolean expandGroups) {
        List<List<Object>> allValues = new ArrayList<>();
        fieldsMap.values().forEach(field -> {
            List<Object> fieldValues = new ArrayList<>();
            Object fieldValue = ReflectionUtil.getFieldValue(field, persistable);
            if (expandGroups) {
                if (fieldValue instanceof IListable) {
                    fieldValues.addAll(((IListable)fieldValue).list());
                }
                else if (fieldValue instanceof IFacilityData) {
                    fieldValues.addAll(PersistableUtilities.getFlatFacilitiesList((IFacilityData) fieldValue));
                }
                else if (fieldValue instanceof List<?>) {
                    ((List<?>)fieldValue).forEach(
                            v -> fieldValues.addAll(getAllObjectsFromFieldValue(persistable, field, v))
                    );
                }
                else {
                    fieldValues.addAll(getAllObjectsFromFieldValue(persistable, field, fieldValue));
                }
            }
            else {
                fieldValues.add(fieldValue);
            }
            allValues.add(fieldValues);
        });
        return ScenarioUtilities.getAllObjectsCombinations(allValues);
    }

    /**
     * A facility group yields flattened destinations, then flattened sources; a listable yields
     * its list; anything else stays a single entry.
     */
    private static List<Object> getAllObjectsFromFieldValue(IPersistable persistable, Field field, Object fieldValue) {
        List<Object> fieldValues = new ArrayList<>();
        if (fieldValue instanceof IFacilityGroup) {
            fieldValues.addAll(((IFacilityGroup) fieldValue).getFlatDestinations());
            fieldValues.addAll(((IFacilityGroup) fieldValue).getFlatSources());
        }
        else if (fieldValue instanceof IListable) {
            fieldValues.addAll(((IListable)fieldValue).list());
        }
        else {
            boolean emptyValueAllowed = false;
            ValidationField[] annotations = field.getAnnotationsByType(ValidationField.class);
            for (ValidationField fieldAnnotation: annotations) {
                // Only the first EMPTY_VALUE_ALLOWED annotation counts; an empty scenarioType
                // array allows every scenario type, otherwise the row's scenario type must be
                // listed.
                if (fieldAnnotation.rule().name().equals(ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED.name())) {
                    List<ScenarioType> scenarioTypes = Arrays.asList(fieldAnnotation.scenarioType());
                    ScenarioType objectScenarioType = persistable.getScenario().getType();
                    emptyValueAllowed = scenarioTypes.size() == 0 || scenarioTypes.contains(objectScenarioType);
                    break;
                }
            }
            // Null becomes "" when empty values are allowed, so it joins duplicate detection;
            // otherwise it stays null and fillDuplicatedPersistables skips that row key.
            if (fieldValue == null) {
                if (emptyValueAllowed) {
                    fieldValues.add("");
                }
                else {
                    fieldValues.add(null);
                }
            }
            else {
                fieldValues.add(fieldValue);
            }
        }
        return fieldValues;
    }

    static Status errorMinMax(String minPropertyName, String maxPropertyName) {
        return Status.error(
                Messages.ValidationUtil_The_v1_must_be_less_than_or_equal_to_the_v2,
                minPropertyName,
                maxPropertyName
        );
    }

    /**
     * Checks whether the groups, with addingGroup optionally added under destinationGroup, contain
     * a cycle. Each group is indexed by its position in the scenario's list, and [i][j] = 1 means
     * group i contains group j. Nested groups and both arguments must be in that list, since
     * indexOf returns -1 otherwise and the array access throws.
     */
    public static Status groupCyclesValidation(FacilityGroup destinationGroup, FacilityGroup addingGroup, Scenario scenario) {
        List<FacilityGroup> allGroups = new ArrayList<FacilityGroup>(scenario.getFacilityGroups());
        if (allGroups.size() == 0) {
            return Status.OK;
        }
        DepthFirstSearch dfs = new DepthFirstSearch();

        allGroups.forEach(g -> dfs.addNode(g.getName()));
        int[][] adjacency_matrix = new int[allGroups.size()][allGroups.size()];
        for (int i = 0; i < allGroups.size(); i++) {
            FacilityGroup g1  = allGroups.get(i);
            for (FacilityGroup g2 : g1.getGroups()) {
                if (g2 != null) {
                    int triggerIndex = allGroups.indexOf(g2);
                    adjacency_matrix[i][triggerIndex] = 1;
                }
            }
        }
        // Passing either group as null checks the current structure alone.
        if (destinationGroup != null && addingGroup != null) {
            int ownerIndex = allGroups.indexOf(destinationGroup);
            adjacency_matrix[ownerIndex][allGroups.indexOf(addingGroup)] = 1;
        }

        // Cycle indices are mapped back to groups for the message; no cycle gives OK.
        return dfs.getCycle(adjacency_matrix)
                .map(integers -> Status.error(
                        Messages.ValidationUtil_Facility_Groups_have_cycles,
                        integers.stream().map(allGroups::get).collect(Collectors.toList()))
                ).orElse(Status.OK);
    }

    /**
     * Only lognormal generators are bounded; null and other types return OK.
     */
    public static Status distributionValueGeneratorValidation(DistributionValueGenerator generator) {
        if (generator == null) {
            return Status.OK;
        }
        if (generator instanceof LognormalDistributionValueGenerator) {
            LognormalDistributionValueGenerator g = (LognormalDistributionValueGenerator) generator;
            double mu = g.getParams()[0];
            double sigma = g.getParams()[1];
            double min = g.getParams()[2];
            double alxFrontMaxValue = 1e16;
            // Parameters are read as mu, sigma, min. exp(mu + sigma²/2) is the lognormal mean, so
            // the test requires it plus min to stay at or below 1e16: mu 1, sigma 2 give 3, under
            // log(1e16) ≈ 36.8. When min reaches 1e16 the logarithm is -Infinity or NaN and the
            // check fails.
            return mu + Math.pow(sigma,2)/2 <= Math.log(alxFrontMaxValue - min) ? Status.OK :
                    Status.error(Messages.ValidationUtil_Lognormal_distribution_value_is_too_big)
            ;
        }
        if (generator instanceof NormalDistributionValueGenerator
                || generator instanceof TriangularDistributionValueGenerator
                || generator instanceof ExponentialDistributionValueGenerator
                || generator instanceof UniformDistributionValueGenerator
                || generator instanceof  GammaDistributionValueGenerator) {
            return Status.OK;
        }
        return Status.OK;
    }
}
