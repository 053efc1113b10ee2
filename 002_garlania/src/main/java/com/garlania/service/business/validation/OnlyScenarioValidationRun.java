/*
 * Runs the inherited scenario validation entries, then a fixed series of checks that depend on
 * this scenario alone, and reports each problem as an indicator. It first checks each persistable
 * by reflection for negative numbers, missing required values and generators that must not go
 * negative. It then checks duplicate names across persistables and project units, overlapping time
 * windows, overlapping time periods, invalid distribution generators, and changeovers whose from
 * and to products coincide. Reflected field lists are cached per class in static maps shared by
 * every run; the required-value list is also keyed by scenario type. Each added check polls the
 * process control and stops once it reports termination.
 */
package com.garlania.service.business.validation;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.AFacilityGroup;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityExpenseType;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.location.GroupLocation;
import com.garlania.data.basic.location.LocationList;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.ParameterValueGeneratorEntity;
import com.garlania.data.custom_type_multi.IPersistableMultiCustomizedObject;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.no.constraint.DefaultCost;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.no.period.TimePeriodGroup;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.production.ChangeoverSetting;
import com.garlania.data.simulation.production.ProductionLine;
import com.garlania.data.simulation.time_windows.TimeWindow;
import com.garlania.data.util.IStatus;
import com.garlania.data.util.Pair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.validation.indicator.IndicatorMessageArgument;
import com.garlania.service.business.validation.indicator.PersistableCollectionIndicator;
import com.garlania.service.business.validation.processcontrol.IValidationProcessControl;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class OnlyScenarioValidationRun extends AScenarioValidationRun {

    /**
     * Per concrete class, the primitive double/int fields and generator-typed fields that must not
     * be negative. Because the map is static, every run shares it. FacilityExpense is never stored
     * here, so its list is rebuilt for each instance.
     */
    private static final Map<Class<?>, List<Field>> NUMERIC_FIELDS = new HashMap<>();
    /**
     * Per class and then per scenario type, the fields that must hold a value. The second key is
     * needed because EMPTY_VALUE_ALLOWED can be limited to certain scenario types, so one class
     * can have different required fields in different scenario types.
     */
    private static final Map<Class<?>, Map<ScenarioType, List<Field>>> NULLABLE_FIELDS = new HashMap<>();
    /**
     * Per class, the fields whose declared type can hold a DistributionValueGenerator and that are
     * not marked NEGATIVE_NUMERIC_VALUES_ALLOWED.
     */
    private static final Map<Class<?>, List<Field>> VALUE_GENERATOR_FIELDS = new HashMap<>();
    /**
     * Supplies the project's units, which join the scenario persistables in the duplicate-name
     * check.
     */
    private final ProjectUnitManager projectUnitManager;
    /**
     * Turns a persistable's name into localized text before names are grouped for the duplicate
     * check.
     */
    private final LocalizedMessages localizedMessages;

    public OnlyScenarioValidationRun(Scenario scenario, ExperimentManager experimentManager, PersistableManager persistableManager, CustomTypeManager customTypeManager, BusinessConfiguration businessConfiguration, ProjectUnitManager projectUnitManager, LocalizedMessages localizedMessages) {
        super(scenario, experimentManager, persistableManager, customTypeManager, businessConfiguration);
        this.projectUnitManager = projectUnitManager;
        this.localizedMessages = localizedMessages;
    }

    @Override
    protected boolean isAppliable(AValidationEntry e) {
        // Only entries whose scenario-validation condition matches this run's scenario take part.
        return e.whenValidateScenarioIsForScenario(scenario);
    }

    @Override
    public void validate(IValidationProcessControl validationProcessControl) {
        // The inherited entries run first, and the checks below run in this order. A termination
        // stops the current check, and each later check returns at its first poll.
        super.validate(validationProcessControl);
        customPersistablesValidation(validationProcessControl);
        customPersistablesHaveUniqueNamesValidation(validationProcessControl);
        customPersistablesTimeIntersectionValidation(validationProcessControl);
        customPersistablesPeriodsIntersectionValidation(validationProcessControl);
        customPersistablesDistributionGeneratorsValidation(validationProcessControl);
        customPersistablesProductionLinesChangeoversValidation(validationProcessControl);
    }

    private void customPersistablesValidation(@NotNull final IValidationProcessControl validationProcessControl) {
        // Covers the persistables of this scenario and its parent, with excluded ones filtered
        // out. Termination is tested before each persistable, so a stopped run leaves the
        // remaining persistables unchecked.
        for (final IPersistable p : scenario.getPersistablesInclParentFilterExcluded(IPersistable.class)) {
            if (validationProcessControl.isTerminated())
                return;
            if (!persistableNeedsValidation(p))
                continue;

            // Negative numbers validation
            defaultNumbersValidation(p);
            // Null values validation
            defaultNullValuesValidation(p);
            // Value generator validation
            defaultNumberGeneratorValidation(p);
        }
    }

    /**
     * Validates numeric field values - double and integer to be greater or equal zero in the persistable or nested custom-types parameters.
     * @param p persistable for validation
     */
    private void defaultNumbersValidation(IPersistable p) {
        List<Field> filteredFields = null;
        // On first sight of a class, its fields are filtered by reflection; after that the cached
        // list is reused.
        if (!NUMERIC_FIELDS.containsKey(p.getClass())) {
            filteredFields = ReflectionUtil.getFields(p.getClass()).stream()
                    .filter(field -> filterNumericFieldForValidation(p, field))
                    .collect(Collectors.toList());

            // The filter reads this instance's expense type. For example, a closure-cost expense
            // drops "value" while another expense keeps it, so caching one result would wrongly
            // apply it to every instance of the class.
            if (!(p instanceof FacilityExpense)) // FacilityExpense field validity depends on other fields value, so it is not saved in the class cache
                NUMERIC_FIELDS.put(p.getClass(), filteredFields);
        } else {
            filteredFields = NUMERIC_FIELDS.get(p.getClass());
        }

        for (Field field : filteredFields) {
            Object value = ReflectionUtil.getFieldValue(field, p);
            IStatus status;
            // Both branches apply the same non-negative check; only the severity differs, warning
            // for expenses and error for everything else.
            if (p instanceof FacilityExpense) {
                // Facility expense is validated with a warning
                status = getRule(ValidationFieldRuleEnum.GREATER_OR_EQUAL_ZERO_VALIDATION_WARNING).apply(p.getScenario(), p, field.getName(), value, businessConfiguration.isPLE());
            } else {
                status = getRule(ValidationFieldRuleEnum.GREATER_OR_EQUAL_ZERO_VALIDATION_ERROR).apply(p.getScenario(), p, field.getName(), value, businessConfiguration.isPLE());
            }
            processPersistableFieldStatus(status, p, field.getName());
        }

        // custom type properties validation
        if (p instanceof IPersistableMultiCustomizedObject p2)
            for (CustomType<?> c : p2.getCustomTypes()) {
                // A null or unresolved custom type has no instance to read, so it is skipped.
                if (c == null || !c.isResolved())
                    continue;

                final Object instance = c.getInstance();
                c.getParameters().forEach(parameter -> {
                    Field field = parameter.getField();
                    // Custom-type parameters are filtered on each call rather than cached, and
                    // they always use error severity, even when p is a FacilityExpense. The value
                    // is read from the custom-type instance, but the status is recorded against p
                    // under the parameter's field name.
                    if (filterNumericFieldForValidation(instance, field)) {
                        Object value = ReflectionUtil.getFieldValue(field, instance);
                        IStatus status = getRule(ValidationFieldRuleEnum.GREATER_OR_EQUAL_ZERO_VALIDATION_ERROR).apply(p.getScenario(), instance, field.getName(), value, businessConfiguration.isPLE());
                        processPersistableFieldStatus(status, p, field.getName());
                    }
                });
            }
    }

    /**
     * Selects fields for the non-negative check. Primitive double or int fields qualify, and so do
     * fields whose declared type is DistributionValueGenerator or a supertype of it. Either kind
     * is dropped if an annotation allows negatives or asks for the stricter greater-than-zero
     * rule. Any other type, such as long, float or a boxed Double, returns false.
     */
    private static boolean filterNumericFieldForValidation(Object p, Field field) {
        if (field.getType().isPrimitive()) {
            if (field.getType() == double.class || field.getType() == int.class) {
                // skip special FacilityExpense
                if (p instanceof FacilityExpense && field.getName().equals("value") && ((FacilityExpense) p).getExpenseType() == FacilityExpenseType.FACILITY_EXPENSE_CLOSURE_COST) {
                    return false;
                }

                // getAnnotationsByType also returns repeated annotations, so any one of them
                // carrying an excluding rule is enough to drop the field.
                ValidationField[] annotations = field.getAnnotationsByType(ValidationField.class);
                for (ValidationField v : annotations)
                    if (v.rule() == ValidationFieldRuleEnum.NEGATIVE_NUMERIC_VALUES_ALLOWED
                            || v.rule() == ValidationFieldRuleEnum.GREATER_THAN_ZERO_VALIDATION)   // some of these numeric fields have the other validation rule
                        return false;   // value could be negative
                return true;
            }
        } else if (field.getType().isAssignableFrom(DistributionValueGenerator.class)) {
            // skip generator fields that allow negative values or have another rule
            ValidationField[] annotations = field.getAnnotationsByType(ValidationField.class);
            // Same exclusion as for primitives. A field whose type is a subclass of
            // DistributionValueGenerator does not reach this branch and falls through to false.
            for (ValidationField v : annotations)
                if (v.rule() == ValidationFieldRuleEnum.NEGATIVE_NUMERIC_VALUES_ALLOWED
                        || v.rule() == ValidationFieldRuleEnum.GREATER_THAN_ZERO_VALIDATION)   // some of these numeric fields have the other validation rule
                    return false;   // value could be negative
            return true;
        }
        return false;
    }

    /**
     * Validates fields that should be set on persistable object default (or custom-type) parameters.
     * @param p persistable for validation
     */
    private void defaultNullValuesValidation(IPersistable p) {
        List<Field> filteredFields = null;
        // The per-class map is created on first sight, so the scenario-type lookup below always
        // finds a map.
        if (!NULLABLE_FIELDS.containsKey(p.getClass()))
            NULLABLE_FIELDS.put(p.getClass(), new HashMap<>());
        Map<ScenarioType, List<Field>> nullableFieldsForClass = NULLABLE_FIELDS.get(p.getClass());

        if (nullableFieldsForClass.containsKey(p.getScenario().getType())) {
            filteredFields = nullableFieldsForClass.get(p.getScenario().getType());
        } else {
            // A miss for this class and scenario type computes the required fields once; that list
            // then serves later persistables of the same class and type.
            filteredFields = ReflectionUtil.getFields(p.getClass()).stream()
                    .filter(field -> isFieldValueShouldBeDefined(p, field))
                    .collect(Collectors.toList());
            nullableFieldsForClass.put(p.getScenario().getType(), filteredFields);
        }

        for (Field field : filteredFields) {
            Object value = ReflectionUtil.getFieldValue(field, p);
            // Every selected field goes through the empty-value rule; whether a given value counts
            // as empty is decided by the rule.
            IStatus status = getRule(ValidationFieldRuleEnum.EMPTY_VALUE_VALIDATION).apply(p.getScenario(), p, field.getName(), value, businessConfiguration.isPLE());
            processPersistableFieldStatus(status, p, field.getName());
        }

        // custom type properties validation
        if (p instanceof IPersistableMultiCustomizedObject p2)
            for (CustomType<?> c : p2.getCustomTypes()) {
                if (c == null || !c.isResolved())
                    continue;

                final Object instance = c.getInstance();
                c.getParameters().forEach(parameter -> {
                    Field field = parameter.getField();
                    // The custom-type instance is checked with the same selection. It is not an
                    // IPersistable, so an EMPTY_VALUE_ALLOWED annotation on it exempts the field
                    // whatever the scenario type.
                    if (isFieldValueShouldBeDefined(instance, field)) {
                        Object value = ReflectionUtil.getFieldValue(field, instance);
                        IStatus status = getRule(ValidationFieldRuleEnum.EMPTY_VALUE_VALIDATION).apply(p.getScenario(), instance, field.getName(), value, businessConfiguration.isPLE());
                        processPersistableFieldStatus(status, p, field.getName());
                    }
                });
            }
    }

    /**
     * Checks whether the field must have a value, based on the field scenario type list.
     * @param field field for validation
     * @return true if field value must not be empty
     */
    private boolean isFieldValueShouldBeDefined(Object o, Field field) {
        // The first matching case decides. Transient fields are never required, since they are not
        // part of the stored state checked here.
        if (field.getAnnotationsByType(Transient.class).length > 0)
            return false;
        if (field.getName().equals("description") || field.getName().equals("assignedName"))
            return false; // exception (description, assignedName), as always nullable

        // For the four group classes, only the name is required. For example, a ProductGroup's
        // other fields may be empty, but a missing name is reported.
        if (o instanceof FacilityGroup || o instanceof LocationList || o instanceof ProductGroup || o instanceof TimePeriodGroup) {
            return field.getName().equals("name"); // groups only require a name
        }
        if (o instanceof GroupLocation) {
            return false; // exception as always nullable
        }
        // On a FacilityExpense, fields whose type is MeasurementUnit or a supertype of it are
        // required only when named costUnit. Fields of other types go on to the annotation check.
        if (o instanceof FacilityExpense && field.getType().isAssignableFrom(MeasurementUnit.class)) {
            return field.getName().equals("costUnit"); // only costUnit is required
        }

        ValidationField[] annotations = field.getAnnotationsByType(ValidationField.class);
        for (ValidationField a : annotations) {
            // Enum names are compared, and the first EMPTY_VALUE_ALLOWED annotation decides. With
            // no such annotation the field is required.
            if (a.rule().name().equals(ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED.name())) {
                if (o instanceof IPersistable) {
                    // field can be nullable - check is scenario type is the same
                    boolean emptyValueAllowed = a.scenarioType().length == 0 || Arrays.asList(a.scenarioType()).contains(scenario.getType());
                    return !emptyValueAllowed; // check is scenario type is the same
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Validates persistable resolved number generators for negative values.
     * @param p persistable for validation
     */
    private void defaultNumberGeneratorValidation(IPersistable p) {
        // Inclusion is decided by the declared field type, and that list is cached for every
        // instance of the class. Unlike the numeric filter, fields
        // marked GREATER_THAN_ZERO_VALIDATION are kept here.
        List<Field> filteredFields = null;
        if (!VALUE_GENERATOR_FIELDS.containsKey(p.getClass())) {
            filteredFields = ReflectionUtil.getFields(p.getClass()).stream()
                    .filter(field -> {
                        // The type test runs both ways, so it accepts fields declared as the
                        // generator class, a subtype of it or a supertype of it. As a result, an
                        // Object-typed field would also be kept.
                        if (DistributionValueGenerator.class.isAssignableFrom(field.getType()) || field.getType().isAssignableFrom(DistributionValueGenerator.class)) {
                            ValidationField[] annotations = field.getAnnotationsByType(ValidationField.class);
                            for (ValidationField v : annotations)
                                if (v.rule() == ValidationFieldRuleEnum.NEGATIVE_NUMERIC_VALUES_ALLOWED)
                                    return false;   // value could be negative
                            return true;
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
            VALUE_GENERATOR_FIELDS.put(p.getClass(), filteredFields);
        } else {
            filteredFields = VALUE_GENERATOR_FIELDS.get(p.getClass());
        }

        for (Field field : filteredFields) {
            Object value = ReflectionUtil.getFieldValue(field, p);
            // Null values, and non-generator objects in fields with a wider declared type, are
            // skipped, so only actual generators are tested.
            if (!(value instanceof DistributionValueGenerator))
                continue;
            // Uses the rule for generators that can produce negative values, applied to the
            // generator object itself.
            IStatus status = getRule(ValidationFieldRuleEnum.DISTRIBUTION_VALUE_GENERATOR_NEGATIVES_VALIDATION).apply(p.getScenario(), p, field.getName(), value, businessConfiguration.isPLE());
            processPersistableFieldStatus(status, p, field.getName());
        }
    }

    /**
     * Checks that persistables (except GroupLocation and DefaultCost) and project units have unique names,
     * using the assigned name for IPossiblyLinearExpression.
     * @param validationProcessControl validation process control
     */
    private void customPersistablesHaveUniqueNamesValidation(IValidationProcessControl validationProcessControl) {

        // A set is used, so a persistable reached more than once is counted once. GroupLocation
        // and DefaultCost never take part in the name check.
        Set<IPersistable> persistables = scenario.getPersistablesInclParentFilterExcluded(IPersistable.class).stream()
                .filter(p -> !(p instanceof GroupLocation))
                .filter(p -> !(p instanceof DefaultCost))
                .collect(Collectors.toSet());
        // Project units are added to the same pool, so a unit and a scenario persistable with the
        // same name clash.
        persistables.addAll(projectUnitManager.getAllUnits(scenario.getProjectId()));

        List<IPersistable> persistablesWithNames = persistables.stream()
                .filter(p -> {
                    // Expressions are named by their assigned name and everything else by getName.
                    // A persistable with a null or empty name cannot clash and is left out.
                    String name = p instanceof IPossiblyLinearExpression ? ((IPossiblyLinearExpression)p).getAssignedName() : p.getName();
                    return name != null && !name.isEmpty();
                }).toList();

        // get Map<Name, List<IPersistables>>
        HashMap<String, List<IPersistable>> namesMap = persistablesWithNames.stream().collect(HashMap::new, (m, e) ->
        {
            // The grouping key for non-expressions is the localized text of the name, so two
            // different keys that localize to the same text count as duplicates. Expressions are
            // grouped by their raw assigned name.
            String name = e instanceof IPossiblyLinearExpression ? ((IPossiblyLinearExpression)e).getAssignedName() : localizedMessages.getComplexMessage(e.getName());
            if (!m.containsKey(name))
                m.put(name, new ArrayList<>());

            List<IPersistable> array = m.get(name);
            array.add(e);
        }, Map::putAll);

        // check Map by count Names > 1
        List<List<IPersistable>> duplicatedNamesCollections = namesMap.values().stream().filter(l -> l.size() > 1).toList();
        for (List<IPersistable> list : duplicatedNamesCollections) {
            if (validationProcessControl != null && validationProcessControl.isTerminated())
                return;

            IPersistable first = list.get(0);
            // The message argument is the raw name of the group's first member, not the localized
            // key used for grouping.
            String name = first instanceof IPossiblyLinearExpression expression ? expression.getAssignedName() : first.getName();
            indicators.add(new PersistableCollectionIndicator(scenario, first.getClass(), list, Severity.ERROR,
                    Messages.OnlyScenarioValidationRun_Duplicated_name, null, IndicatorMessageArgument.ofString(name)));
        }
    }

    /**
     * Checks the intersection of TimeWindow intervals.
     * @param validationProcessControl validation process control
     */
    private void customPersistablesTimeIntersectionValidation(IValidationProcessControl validationProcessControl) {

        // Collects the scenario's time windows with excluded ones filtered out.
        List<TimeWindow> windowsToCheck = scenario.getPersistables(true, TimeWindow.class).filterExcluded();
        Map<TimeWindow, List<IPersistable>> intersectionsMap = new HashMap<>();

        // Each unordered pair is compared once, with i < j. The last window is never a key, but it
        // can appear in the lists of earlier windows. An empty or single-item list runs no
        // comparisons.
        for (int i = 0; i < windowsToCheck.size() - 1; i++) {
            TimeWindow w1 = windowsToCheck.get(i);
            // The list starts with w1 itself, so a size above 1 below means w1 overlaps at least
            // one later window.
            List<IPersistable> intersections = new ArrayList<>(List.of(w1));

            for (int j = i + 1; j < windowsToCheck.size(); j++) {
                TimeWindow w2 = windowsToCheck.get(j);

                // Applicability is tested in one direction only: whether w1 applies to w2's type.
                if (w1.isApplicable(w2.getType())) {
                    IFacilityData f1 = w1.getFacility();
                    IFacilityData f2 = w2.getFacility();

                    if (f1 == null || f2 == null)
                        break;

                    boolean facilityCheck = false;

                    // Facilities match if two single facilities are the same object, if a single
                    // facility is among a group's flattened members, or if two groups share a
                    // member. For example, group {A, B} and facility B match.
                    if (!f1.isGroup() && !f2.isGroup()) {
                        facilityCheck = f1 == f2;
                    } else if (!f1.isGroup() && f2.isGroup()) {
                        facilityCheck = ((AFacilityGroup) f2).getFlatFacilities().contains(f1);
                    } else if (f1.isGroup() && !f2.isGroup()) {
                        facilityCheck = ((AFacilityGroup) f1).getFlatFacilities().contains(f2);
                    } else {
                        List<IFacilityData> f1Facilities = ((AFacilityGroup) f1).getFlatFacilities();
                        List<IFacilityData> f2Facilities = ((AFacilityGroup) f2).getFlatFacilities();

                        facilityCheck = f1Facilities.stream().anyMatch(f2Facilities::contains);
                    }

                    if (facilityCheck) {
                        List<TimePeriod> w1TimePeriods = w1.getTimePeriod().list();
                        List<TimePeriod> w2TimePeriods = w2.getTimePeriod().list();

                        // Two windows clash only if they share at least one time period and their
                        // intervals also intersect; sharing a facility alone is not enough.
                        if (w1TimePeriods.stream().anyMatch(w2TimePeriods::contains) && w1.intersects(w2))
                            intersections.add(w2);
                    }
                }
            }

            // Windows without overlaps are stored too and are filtered out by the size test below.
            intersectionsMap.put(w1, intersections);
        }

        // HashMap order means indicators are not produced in scenario order. A window already
        // listed under another window still gets its own indicator: with W1, W2 and W3 all
        // overlapping, W1 gives [W1, W2, W3] and W2 gives [W2, W3].
        for (var window : intersectionsMap.keySet()) {
            if (validationProcessControl != null && validationProcessControl.isTerminated())
                return;

            var list = intersectionsMap.get(window);
            if (list.size() > 1)
                indicators.add(new PersistableCollectionIndicator(scenario, list.get(0).getClass(), list, Severity.ERROR, Messages.OnlyScenarioValidationRun_TimeOverlap, null));
        }
    }

    /**
     * Checks the intersection of TimePeriod intervals.
     * @param validationProcessControl validation process control
     */
    private void customPersistablesPeriodsIntersectionValidation(IValidationProcessControl validationProcessControl) {

        // Collects the scenario's time periods with excluded ones filtered out.
        List<TimePeriod> periodsToCheck = scenario.getPersistables(true, TimePeriod.class).filterExcluded();
        Map<TimePeriod, List<IPersistable>> intersectionsMap = new HashMap<>();

        // Periods overlap when they share at least one day; both dates are inclusive. For
        // example, days 1–10 and 5–12 overlap, and so do 1–10 and 10–12, but 1–10 and 11–12 do not.
        for (int i = 0; i < periodsToCheck.size() - 1; i++) {

            TimePeriod p1 = periodsToCheck.get(i);
            // Unlike the windows, p1 is not added to its own list, so an indicator lists only the
            // later periods. For example, if only P1 and P2 overlap, P1 maps to [P2] and P2 maps
            // to nothing.
            List<IPersistable> intersections = new ArrayList<>();

            for (int j = i + 1; j < periodsToCheck.size(); j++) {

                TimePeriod p2 = periodsToCheck.get(j);

                // Dates are compared on p1 and p2, so both need a non-null start and end date.
                if (!p1.getStartDate().isAfter(p2.getEndDate()) && !p2.getStartDate().isAfter(p1.getEndDate()))
                    intersections.add(p2);
            }

            intersectionsMap.put(p1, intersections);
        }

        for (var period : intersectionsMap.keySet()) {
            if (validationProcessControl != null && validationProcessControl.isTerminated())
                return;

            var list = intersectionsMap.get(period);
            // Periods with no later overlap produce no indicator.
            if (list.isEmpty())
                continue;

            indicators.add(new PersistableCollectionIndicator(scenario, list.get(0).getClass(), list, Severity.ERROR, Messages.OnlyScenarioValidationRun_PeriodsOverlap, null));
        }
    }

    /**
     * Validates distribution value generators in persistable fields and in custom type parameters.
     * @param validationProcessControl validation process control
     */
    private void customPersistablesDistributionGeneratorsValidation(IValidationProcessControl validationProcessControl) {
        // Uses the same selection as the per-persistable checks, but collects it first so that
        // termination is polled per persistable below.
        List<IPersistable> persistablesToCheck = scenario.getPersistablesInclParentFilterExcluded(IPersistable.class).stream()
                .filter(this::persistableNeedsValidation)
                .toList();

        for (IPersistable p : persistablesToCheck) {
            if (validationProcessControl != null && validationProcessControl.isTerminated())
                return;

            List<DistributionValueGenerator> generators = new ArrayList<>();
            // Every reflected field is read, not a cached subset. Generators are taken from fields
            // that hold one directly and from the value-generator parameters of CustomType values
            // held in fields.
            for (Field field : ReflectionUtil.getFields(p.getClass())) {
                final Object value = ReflectionUtil.getFieldValue(field, p);
                if (value instanceof DistributionValueGenerator g) {
                    generators.add(g);
                } else if (value instanceof CustomType<?> customType) {
                    generators.addAll(
                            customType.getParameters().stream()
                                    .filter(parameterEntity -> parameterEntity instanceof ParameterValueGeneratorEntity)
                                    .map(parameterEntity -> ((ParameterValueGeneratorEntity)parameterEntity).getValue())
                                    .toList()
                    );
                }
            }

            for (DistributionValueGenerator generator : generators) {
                // Each failing generator produces its own indicator with the status severity and
                // message code, all pointing at p. A persistable with two bad generators therefore
                // gets two indicators.
                Status status = ValidationUtil.distributionValueGeneratorValidation(generator);
                if (!status.isOK())
                    indicators.add(new PersistableCollectionIndicator(scenario, p.getClass(), List.of(p), status.getSeverity(), status.getMessageCode(), null));
            }
        }
    }

    /**
     * Warns when a changeover on a production line lists the same product in both its from and to
     * lists. Products are compared by object identity.
     */
    private void customPersistablesProductionLinesChangeoversValidation(IValidationProcessControl validationProcessControl) {

        List<ProductionLine> lines = scenario.getPersistablesInclParentFilterExcluded(ProductionLine.class);
        for (ProductionLine line : lines) {

            for (ChangeoverSetting changeover : line.getChangeoverSettings()) {

                // Skip empty changeover
                if (changeover.getProductFrom() == null || changeover.getProductTo() == null)
                    continue;
                // Search equal products between the "from" and "to" product lists
                ArrayList<Pair<Product, Product>> equalProductPairs = new ArrayList<>();
                // Each from-to product pair is compared, and termination is polled for each pair,
                // so large product lists can be interrupted partway.
                for (Product productFrom : changeover.getProductFrom().list()) {
                    for (Product productTo : changeover.getProductTo().list()) {

                        if (validationProcessControl != null && validationProcessControl.isTerminated())
                            return;

                        // For example, from {A, B} and to {B, C} yield one pair, B to B.
                        if (productFrom == productTo)
                            equalProductPairs.add(Pair.of(productFrom, productTo));
                    }
                }
                // Report warning
                if (!equalProductPairs.isEmpty()) {
                    // Each offending changeover gets one warning. Its arguments are the
                    // changeover's text and the pairs joined, for example "[B -> B], [C -> C]".
                    // The message key is passed as a literal string.
                    indicators.add(new PersistableCollectionIndicator(
                            scenario, ChangeoverSetting.class, List.of(changeover), Severity.WARNING,
                            "i18n-ValidationProductionLineChangeoversEqualCurrentAndNewProducts", null,
                            IndicatorMessageArgument.ofString(changeover.toString()),
                            IndicatorMessageArgument.ofString(equalProductPairs.stream()
                                    .map(pair -> String.format("[%s -> %s]", pair.getFirst(), pair.getSecond()))
                                    .collect(Collectors.joining(", ")))));
                }
            }
        }
    }
}
