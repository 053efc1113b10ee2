/*
 * Builds validation rules on demand. create maps each ValidationClassRuleEnum value to a lambda
 * that takes a Scenario and one object and returns a Status: ok, warning, error, or a MultiStatus
 * of warnings. Most rules look only at the object passed in. The name, period and objective rules
 * read every persistable of the Scenario instead, and the name rules hand off to the private
 * helpers below. The three last-mile rules fetch LastMileOptimizationManager from the Spring
 * context through the nested ContextHolder, so they depend on Spring having injected that context
 * first. Each call to create builds a new lambda; nothing is cached.
 */
package com.garlania.service.business.validation;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.GroupLocation;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.lmo.LastMileOptimizationData;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.transport_optimization.CapacitatedTransportOptimizationExperimentData;
import com.garlania.data.experiment.variation.IVariator;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.accessor.ScenarioAccessor;
import com.garlania.data.experiment.variation.variator.MultipleLinkListVariator;
import com.garlania.data.experiment.variation.variator.NumberRangeVariator;
import com.garlania.data.experiment.variation.variator.ScenarioVariator;
import com.garlania.data.no.constraint.AssetsConstraint;
import com.garlania.data.no.constraint.DefaultCost;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.constraint.LEMember;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.constraint.ObjectiveMember;
import com.garlania.data.no.constraint.PiecewiseEntry;
import com.garlania.data.no.constraint.RhsType;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.inventory.InventoryPolicyBasis;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.PathSelectionMode;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.util.MultiStatus;
import com.garlania.data.util.Pair;
import com.garlania.data.validation.ValidationClassRuleEnum;
import com.garlania.service.business.LastMileOptimizationManager;
import com.garlania.service.domain.util.UserAwareFormatters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

public class ValidationClassRuleFactory {

    private ValidationClassRuleFactory() {
    }

    /**
     * These alternatives are joined into the case-insensitive regex in checkNamesAreProper. A word
     * must match the whole name, so a name such as "trueValue" passes.
     */
    private static final String RESERVED_WORDS = "true|double|false";

    /**
     * The lambda's declared parameter types fix the object type each rule expects, so the caller
     * must apply the rule to the type that matches the chosen case.
     */
    public static ValidationClassRule<?> create(ValidationClassRuleEnum ruleEnum) {
        switch (ruleEnum) {

            case CUSTOM_CONSTRAINTS_VALIDATION:
                // Checks a custom constraint in stages. A constraint with no LHS and no name
                // passes at once. Next the LHS/RHS shape is checked, and last the piecewise
                // entries are checked for count and duplicate quantities. The first failing stage
                // decides the status.
                return (Scenario s, LinearCustomConstraint p) -> {
                    LinearCustomConstraint constraint = p;
                    if (constraint.getLhs() == null
                            && (constraint.getAssignedName() == null || constraint.getAssignedName().isEmpty())) {
                        return Status.ok();
                    }
                    // Reaching this test with no LHS means the assigned name is non-null and
                    // non-empty, so the name calls below never see null. The RHS must not
                    // reference the variable that carries this constraint's own name.
                    if (constraint.getLhs() == null && !constraint.getAssignedName().isEmpty()) {
                        if (constraint.getRhs() != null && constraint.getRhs()
                                .getMembers()
                                .stream()
                                .anyMatch(m -> m.getVar() != null && m.getVar()
                                        .getAssignedName()
                                        .equals(constraint.getAssignedName())))
                            return Status.error(Messages.ValidationClassRuleFactory_CustomConstraintValidation_Expression_contains_itself);
                    } else if (constraint.getLhs() != null && constraint.getRhs() != null
                            && (constraint.getRhs()
                            .getRhsType() == RhsType.LIMIT_INPUTS || constraint.getRhs()
                            .getRhsType() == RhsType.LIMIT_OUTPUTS)) {
                        // Limiting a facility's inputs or outputs needs a purely numeric LHS. Any
                        // LHS member that holds a variable is an error, and a limit site must also
                        // be chosen.
                        long lhsNullVarAmount = constraint.getLhs().getMembers().stream()
                                .filter(m -> m.getVar() != null)
                                .count();
                        if (lhsNullVarAmount > 0)
                            return Status.error(Messages.ValidationClassRuleFactory_CustomConstraintValidation_Facility_inputs_outputs_can_be_limited_only_with_number);
                        if (constraint.getRhs().getLimitSite() == null)
                            return Status.error(Messages.ValidationClassRuleFactory_CustomConstraintValidation_Specify_facility);
                    } else if (constraint.getRhs() != null) {
                        // In this general case the LHS is non-null, because a missing LHS with a
                        // name was handled above. Both sides are counted for members that
                        // reference a variable: LHS 5 and RHS 3 give 0 + 0 and are rejected.
                        long lhsNullVarAmount = constraint.getLhs().getMembers().stream()
                                .filter(m -> m.getVar() != null)
                                .count();
                        long rhsNullVarAmount = constraint.getRhs().getMembers().stream()
                                .filter(m -> m.getVar() != null)
                                .count();
                        if (lhsNullVarAmount + rhsNullVarAmount == 0)
                            return Status.error(Messages.ValidationClassRuleFactory_CustomConstraintValidation_Expressions_contains_only_numbers_on_both_sides);
                        // A variable-type RHS is only allowed when the constraint carries an
                        // assigned name.
                        if (Arrays.asList(RhsType.variableTypes()).contains(constraint.getRhs().getRhsType())
                                && (constraint.getAssignedName() == null || constraint.getAssignedName().isEmpty()))
                            return Status.error(Messages.ValidationClassRuleFactory_CustomConstraintValidation_Cannot_select_variable_if_expression_on_the_LHS);
                    }
                    // Runs for any RHS with piecewise entries, whichever branch came before, as
                    // long as no error was returned earlier.
                    if (constraint.getRhs() != null && constraint.getRhs().getPiecewiseEntries() != null) {
                        if (constraint.getRhsType() == RhsType.PIECEWISE
                                && constraint.getRhs().getPiecewiseEntries().size() < 2) {
                            return Status.warning("i18n-Piecewise_expression_need_two_values");
                        }
                        // Quantities are compared with a 1E-10 tolerance. The first occurrence
                        // goes into uniquesEntries and the second into nonUniquesEntries; later
                        // ones are dropped, so each duplicated quantity is reported once.
                        // Quantities 5, 5, 7, 5 give unique [5, 7] and duplicate [5].
                        List<PiecewiseEntry> uniquesEntries = new ArrayList<>();
                        List<PiecewiseEntry> nonUniquesEntries = new ArrayList<>();
                        constraint.getRhs().getPiecewiseEntries().forEach(entry -> {
                            if (uniquesEntries.stream().noneMatch(ue -> Math.abs(ue.getQuantity() - entry.getQuantity()) < 1E-10)) {
                                uniquesEntries.add(entry);
                            } else if (nonUniquesEntries.stream().noneMatch(ue -> Math.abs(ue.getQuantity() - entry.getQuantity()) < 1E-10)) {
                                nonUniquesEntries.add(entry);
                            }
                        });
                        if (nonUniquesEntries.size() > 0) {
                            // The duplicated quantities are formatted for the user's locale and
                            // joined with commas into the warning, next to the readable RHS type.
                            String[] doublesArray = nonUniquesEntries.stream().map(entry -> UserAwareFormatters.format(entry.getQuantity())).toArray(String[]::new);
                            return Status.warning("i18n-ValidationClassRuleFactory_RhsType_duplicated_values_in_the_Quantity_parameter",
                                    constraint.getRhsType().readableText(), String.join(", ", doublesArray));
                        }

                    }
                    return Status.ok();
                };

            case SOURCING_DATA_IDENTICAL_DESTINATION_SOURCE_ERROR:
                return (Scenario s, SourcingData p) -> {
                    // The sets drop repeats, so a list that names one facility twice still counts
                    // once. The error fires only when exactly one distinct source and one distinct
                    // destination remain and they are equal by equals. Several sources or
                    // destinations pass even if they overlap.
                    Set<ISourceData> flatSources = new HashSet<>();
                    flatSources.addAll(p.getFlatSources());
                    Set<IDestinationData> flatDestinations = new HashSet<>();
                    flatDestinations.addAll(p.getFlatDestination());
                    if (flatSources.size() == 1 && flatDestinations.size() == 1 && flatSources.containsAll(flatDestinations))
                        return Status.error(Messages.ValidationClassRuleFactory_SOURCING_DATA_IDENTICAL_DESTINATION_SOURCE_ERROR);
                    return Status.ok();
                };

            case PATH_SELECTION_MODE_IDENTICAL_FROM_TO_ERROR:
                return (Scenario s, PathSelectionMode p) -> {
                    // Same test as the sourcing rule, applied to the from and to sides of a path
                    // selection mode.
                    Set<ISourceData> flatSources = new HashSet<>();
                    flatSources.addAll(p.getFlatSources());
                    Set<IDestinationData> flatDestinations = new HashSet<>();
                    flatDestinations.addAll(p.getFlatDestinations());
                    if (flatSources.size() == 1 && flatDestinations.size() == 1 && flatSources.containsAll(flatDestinations))
                        return Status.error(Messages.ValidationClassRuleFactory_PATH_SELECTION_MODE_IDENTICAL_FROM_TO_ERROR);
                    return Status.ok();
                };

            case ASSETS_CONSTRAINT_SITES_AMOUNT_ERROR:
                return (Scenario s, AssetsConstraint p) -> {
                    // With no site selection there is nothing to count, so the rule passes.
                    if (p.getSites() == null) {
                        return Status.ok();
                    }
                    List<ISourceData> flatSources = p.getSites().getFlatSources();
                    // Counts distinct sites or suppliers that are both included and initially
                    // open. These are fixed open, so the maximum must be at least this count:
                    // three such sites with maxSites 2 is an error.
                    long openIncludedAmount = flatSources.stream()
                            .filter(e -> InclusionType.Include == e.getInclusionType())
                            .filter(e -> (e instanceof SiteData siteData && siteData.isInitiallyOpened() || e instanceof SupplierData supplierData && supplierData.isInitiallyOpened()))
                            .distinct()
                            .count();
                    if (p.getMaxSites() < openIncludedAmount)
                        return Status.error(Messages.ValidationClassRuleFactory_ASSETS_CONSTRAINT_SITES_AMOUNT_ERROR_MAX);
                    // Sites marked Consider may open, so the minimum can only be reached if it
                    // does not exceed the fixed-open count plus these. For example, 1 open plus 2
                    // considered with minSites 4 is an error. Consider entries count whether or
                    // not they start open.
                    long considerAmount = flatSources.stream()
                            .filter(e -> InclusionType.Consider == e.getInclusionType())
                            .distinct()
                            .count();
                    if (p.getMinSites() > openIncludedAmount + considerAmount)
                        return Status.error(Messages.ValidationClassRuleFactory_ASSETS_CONSTRAINT_SITES_AMOUNT_ERROR_MIN);
                    return Status.ok();
                };

            case GFA_NUMBER_OF_SITES_ERROR:
                return (Scenario s, GFAData e) -> {
                    // When the number of sites is being minimized, the fixed site count is not
                    // used, so it is not checked.
                    if(e.isMinimizeSitesNumber()) {
                        return Status.ok();
                    }
                    // Destinations are flattened and reduced to distinct locations, so two
                    // destinations at one location count once. Four destinations at three
                    // locations with NSitesConstr 5 fail, and the error reports 5 and 3.
                    Set<Location> uniqueLocations = PersistableUtilities.getFlatDestinationsList(new ArrayList<>(e.getValuableDestinations())).stream()
                            .map(d -> d.getLocation())
                            .collect(Collectors.toSet());

                    int locationsSize= uniqueLocations.size();
                    return e.getNSitesConstr() <= locationsSize ? Status.ok() : Status.error(Messages.ValidationClassRuleFactory_GFA_NUMBER_OF_SITES_ERROR, UserAwareFormatters.format(e.getNSitesConstr()), UserAwareFormatters.format(locationsSize));
                };

            case GFA_WITH_ROADS_NUMBER_OF_SITES_ERROR:
                return (Scenario s, GFAWithRoadsData e) -> {
                    // Unlike the GFAData rule, this one counts destinations directly (distinct by
                    // equals) rather than by location, and drops excluded ones.
                    List<IDestinationData> destinations = PersistableUtilities.getFlatDestinationsList(new ArrayList<>(e.getValuableDestinations())).stream()
                                           .filter(dd -> dd.getInclusionType() != InclusionType.Exclude)
                                           .distinct()
                                           .collect(Collectors.toList());

                    int nSitesConstr = e.getNSitesConstr();
                    // A positive count within range passes here. Otherwise the comparison below
                    // decides, and under it zero or negative counts also pass because they are at
                    // most the size.
                    if (nSitesConstr > 0  && nSitesConstr <=destinations.size()) {
                        return Status.ok();
                    }

                    int locationsSize= destinations.size();
                    return e.getNSitesConstr() <= locationsSize ? Status.ok() : Status.error(Messages.ValidationClassRuleFactory_GFA_NUMBER_OF_SITES_ERROR, UserAwareFormatters.format(e.getNSitesConstr()), UserAwareFormatters.format(locationsSize));
                };

            case GFA_DISTANCE_STEP_ERROR:
                // The step and the maximum distance are compared only when minimizing: a step of
                // 50 over a maximum of 40 fails.
                return (Scenario s, GFAData e) -> (e.isMinimizeSitesNumber() && e.getStatsDistanceStep() > e.getMaxDist()) ? Status.error(Messages.ValidationClassRuleFactory_GFA_DISTANCE_STEP_ERROR) : Status.ok();

            case VARIATION_EXPERIMENT_BOUNDS_ERROR:
                return (Scenario s, Variation<?> e) -> {
                    return checkVariationExperimentBounds(e);
                };

            case VARIATION_SCENARIOS_VALIDATION:
                return (Scenario s, Variation<?> e) -> {
                    // For a scenario accessor the variator is cast to ScenarioVariator, so the two
                    // must come as a pair. An empty list of scenarios to vary is an error.
                    if (e.getAccessor() instanceof ScenarioAccessor) {
                        if ((((ScenarioVariator) e.getVariator()).getValues().size()) == 0) {
                            return Status.error(Messages.ValidationClassRuleFactory_VARIATION_SCENARIOS_VALIDATION);
                        }
                    }
                    return Status.ok();
                };

            case CAPACITATED_TO_VEHICLE_TYPES_VALIDATION:
                // A capacitated transport run needs at least one vehicle type chosen.
                return (Scenario s, CapacitatedTransportOptimizationExperimentData e) -> e.getVehicleTypes().isEmpty() ? Status.error(Messages.ValidationClassRuleFactory_CAPACITATED_TO_VEHICLE_TYPES_VALIDATION) : Status.ok();
            case CAPACITATED_TO_PATHS_WITH_VEHICLE_TYPES_EXIST_VALIDATION:
                return (Scenario s, CapacitatedTransportOptimizationExperimentData e) -> {
                    // Each chosen vehicle type needs a path in the scenario that uses that same
                    // instance, compared by identity. The first type without one is named in the
                    // error, and later types are not checked.
                    for (VehicleType vehicleType : e.getVehicleTypes()) {
                        if (s.getPathDatas().stream().noneMatch(path -> vehicleType == path.getVehicleType())) {
                            return Status.error(Messages.ValidationClassRuleFactory_Scenario_must_contain_at_least_one_Path_with_vehicle_type,
                                    vehicleType.getName());
                        }
                    }
                    return Status.ok();
                };
            case SSE_EXPERIMENT_INVENTORY_PERIODS_OF_SUPPLY_VALIDATION:
                // The experiment object is not read. Any inventory policy with a historic
                // days-of-supply basis fails the whole scenario.
                return (s, e) -> {
                    return s.getInventoryPolicies().stream().anyMatch(ip -> ip.getBasis() == InventoryPolicyBasis.DaysOfSupplyHistoric)
                            ? Status.error(Messages.ValidationClassRuleFactory_SSE_EXPERIMENT_INVENTORY_PERIODS_OF_SUPPLY_VALIDATION)
                            : Status.ok();
                };
            case SSE_EXPERIMENT_DC_CAPACITY_VALIDATION:
                return (s, e) -> {
                    // A capacity above 1E-5 is treated as set. A single such site gives a warning,
                    // not an error.
                    return s.getSites().stream().anyMatch(site -> site.getCapacity() > 1E-5) ?
                            Status.warning(Messages.ValidationClassRuleFactory_SSE_EXPERIMENT_DC_CAPACITY_VALIDATION)
                            : Status.ok();
                };

            case LAST_MILE_OPTIMIZATION_ORDERS_COUNT_VALIDATION:
                return (Scenario s, LastMileOptimizationData e) -> {
                    // The manager bean is looked up on every run and does the counting; its status
                    // is returned unchanged.
                    LastMileOptimizationManager lastMileOptimizationManager = ContextHolder.getBean(LastMileOptimizationManager.class);
                    return lastMileOptimizationManager.getOrdersCountValidationStatus(e);

                };

            case LAST_MILE_OPTIMIZATION_NODES_COUNT_VALIDATION:
                return (Scenario s, LastMileOptimizationData e) -> {
                    LastMileOptimizationManager lastMileOptimizationManager = ContextHolder.getBean(LastMileOptimizationManager.class);
                    return lastMileOptimizationManager.getNodesCountValidationStatus(e);
                };
            case LAST_MILE_OPTIMIZATION_CONVERSIONS_VALIDATION:
                return (Scenario s, LastMileOptimizationData e) -> {
                    LastMileOptimizationManager lastMileOptimizationManager = ContextHolder.getBean(LastMileOptimizationManager.class);
                    return lastMileOptimizationManager.getMissingConversionValidationWarnings(e);
                };

            case VALID_NAMES:
                // The name checks cover the whole scenario, and the second argument is not used.
                return (s, s1) -> {
                    return checkNamesAreProper(s);
                };

            case PERIODS_EXIST:
                // Counts time periods, including those from the parent; finding none is an error.
                return (s, s1) -> s.getPersistablesInclParentFilterExcluded(TimePeriod.class).size() > 0 ? Status.ok() : Status.error(Messages.ValidationClassRuleFactory_PERIODS_EXIST);

            case UNIQUE_NAMES_ERROR:
                return (s, s1) -> {
                    return checkUniqueNames(s);
                };

            case EMPTY_OBJECTIVE_MEMBERS_WARNING:
                return (s, s1) -> {
                    // An error results when no ObjectiveMember is flagged to be added to the
                    // objective, including when the scenario has none at all.
                    if (s.getPersistablesInclParentFilterExcluded(ObjectiveMember.class).stream().noneMatch(ObjectiveMember::isAddToObjective)) {
                        return Status.error("i18n-Objective_function_is_empty_message");
                    }
                    return Status.ok();
                };

            case SINGLE_NON_EXPANDED_PRODUCT_FLOW_VALIDATION:
                return (Scenario s, LinearFlowConstraint lfc) -> {
                    // Each dimension with exactly one entry and no expansion adds a pair of
                    // labels: the expand option and the field. For example, one site and one
                    // period, neither expanded, give two pairs.
                    List<Pair<String, String>> warningFields = new ArrayList<>();
                    if (lfc.getFlatSites().size() == 1 && !lfc.isExpandSources()) {
                        warningFields.add(new Pair<>(Messages.TableManager_ExpandSources, Messages.TableManager_Sources));
                    }
                    if (lfc.getFlatDestinations().size() == 1 && !lfc.isExpandDestinations()) {
                        warningFields.add(new Pair<>(Messages.TableManager_ExpandDestinations, Messages.TableManager_Destination));
                    }
                    if (lfc.getProducts().list().size() == 1 && !lfc.isExpandProducts()) {
                        warningFields.add(new Pair<>(Messages.TableManager_ExpandProducts, Messages.TableManager_Products));
                    }
                    if (lfc.getTimePeriod().list().size() == 1 && !lfc.isExpandPeriods()) {
                        warningFields.add(new Pair<>(Messages.TableManager_ExpandPeriods, Messages.TableManager_Periods));
                    }
                    if (!warningFields.isEmpty()) {
                        // Each pair becomes its own warning in a MultiStatus, with the constraint
                        // as the source list, so the user sees one warning per unexpanded
                        // dimension.
                        List<LinearFlowConstraint> sources = new ArrayList<>();
                        sources.add(lfc);
                        MultiStatus result = new MultiStatus();
                        warningFields.stream().map(p -> {
                            return Status.warning("i18n-The_record_is_constraint_not_a_flow", sources,
                                    p.getFirst(), p.getSecond());
                        }).forEach(result::add);
                        return result;
                    }
                    return Status.ok();
                };


            case SINGLE_NON_EXPANDED_PRODUCT_STORAGE_VALIDATION:
                return (Scenario s, LinearSiteConstraint lsc) -> {
                    // Same check as the flow rule, but for storage constraints: sites, products
                    // and periods.
                    List<Pair<String, String>> warningFields = new ArrayList<>();
                    if (lsc.getFlatSites().size() == 1 && !lsc.isExpandSites()) {
                        warningFields.add(new Pair<>(Messages.TableManager_ExpandSites, Messages.TableManager_Facility));
                    }
                    if (lsc.getProducts().list().size() == 1 && !lsc.isExpandProducts()) {
                        warningFields.add(new Pair<>(Messages.TableManager_ExpandProducts, Messages.TableManager_Products));
                    }
                    if (lsc.getTimePeriod().list().size() == 1 && !lsc.isExpandPeriods()) {
                        warningFields.add(new Pair<>(Messages.TableManager_ExpandPeriods, Messages.TableManager_Periods));
                    }
                    if (!warningFields.isEmpty()) {
                        List<LinearSiteConstraint> sources = new ArrayList<>();
                        sources.add(lsc);
                        MultiStatus result = new MultiStatus();
                        warningFields.stream().map(p -> {
                            return Status.warning("i18n-The_record_is_constraint_not_a_storage", sources,
                                    p.getFirst(), p.getSecond());
                        }).forEach(result::add);
                        return result;
                    }
                    return Status.ok();
                };

            default:
                // Enum values without their own case get a rule that reports OK.
                return (s, o) -> {
                    Status.error(Messages.ValidationClassRuleFactory_not_implemented, ruleEnum.toString());
                    return Status.OK;
                };
        }
    }

    /**
     * Only the first failed bound is reported. Variators of any other type pass.
     */
    private static Status checkVariationExperimentBounds(Variation<?> e) {
        IVariator<?> variator = e.getVariator();

        if (variator instanceof NumberRangeVariator) {
            NumberRangeVariator numberRangeVariator = (NumberRangeVariator) variator;
            // A step within ±1E-10 counts as zero.
            if (numberRangeVariator.getStep() < 1E-10 && numberRangeVariator.getStep() > -1E-10) {
                return Status.error(Messages.ValidationClassRuleFactory_Step_cannot_be_equal_to_0, e.toString());
            }
            if (numberRangeVariator.getMin() > numberRangeVariator.getMax()) {
                return Status.error(Messages.ValidationClassRuleFactory_Min_value_must_be_less_than_Max_value, e.toString());
            }
            // The step may not exceed the range. With min 0, max 10 and step 15, diff is 10 and
            // the check fails; step 10 passes.
            double diff = numberRangeVariator.getMax() - numberRangeVariator.getMin();
            if (numberRangeVariator.getStep() > diff) {
                return Status.error(Messages.ValidationClassRuleFactory_Step_should_be_less_than_the_difference_between_Max_and_Min_values, e.toString());
            }
        } else if (variator instanceof MultipleLinkListVariator) {
            MultipleLinkListVariator multipleLinkListVariator = ((MultipleLinkListVariator) variator);
            // Compares the minimum and maximum counts of linked values.
            if (multipleLinkListVariator.getMinValues() > multipleLinkListVariator.getMaxValues()) {
                return Status.error(Messages.ValidationClassRuleFactory_Min_value_must_be_less_than_Max_value, e.toString());
            }
        }

        return Status.ok();
    }

    private static Status checkUniqueNames(Scenario s) {
        // GroupLocation and DefaultCost objects are left out of this check. Collecting into a Set
        // merges objects that are equal by equals.
        Set<IPersistable> persistables = s.getPersistablesInclParentFilterExcluded(IPersistable.class).stream().filter(p -> !(p instanceof GroupLocation)).filter(p -> !(p instanceof DefaultCost)).collect(Collectors.toSet());

        // Objects are kept only if getName is non-empty, but below, expressions are keyed by their
        // assigned name instead.
        List<IPersistable> persistablesWithNames = persistables.stream()
                .filter(p -> p.getName() != null && !p.getName().isEmpty()).collect(Collectors.toList());

        // Groups the objects by name in a HashMap; the Map::putAll combiner only comes into play
        // for parallel streams.
        HashMap<String, List<IPersistable>> namesMap = persistablesWithNames.stream().collect(HashMap::new,
                (m, e) -> {
                    String name = e instanceof IPossiblyLinearExpression ? ((IPossiblyLinearExpression) e).getAssignedName() : e.getName();
                    if (!m.containsKey(name))
                        m.put(name, new ArrayList<IPersistable>());
                    m.get(name).add(e);
                },
                Map::putAll
        );
        StringBuilder sb = new StringBuilder();
        // Only names shared by more than one object are reported, in the HashMap's iteration
        // order.
        List<List<IPersistable>> duplicatedNamesCollections = namesMap.values().stream().filter(l -> l.size() > 1).collect(Collectors.toList());
        for (int i = 0; i < duplicatedNamesCollections.size(); i++) {
            List<IPersistable> list = duplicatedNamesCollections.get(i);
            String name = list.get(0) instanceof IPossiblyLinearExpression ? ((IPossiblyLinearExpression) list.get(0)).getAssignedName() : list.get(0).getName();
            sb.append(name).append(", ");
            // A line break follows the 7th, 13th, 19th and later names (i = 6, 12, 18), which
            // keeps long messages readable.
            if (i > 0 && i % 6 == 0) {
                sb.append("\n");
            }
        }
        // A non-empty builder means at least one duplicate was found. Its last two characters are
        // dropped before the names go into the error.
        if (sb.length() > 0) {
            String names = sb.substring(0, sb.length() - 2);
            return Status.error(Messages.ValidationClassRuleFactory_scenario_contains_duplicated_object_names, names);
        }
        return Status.ok();
    }


    private static Status checkNamesAreProper(Scenario s) {
        // GroupLocation objects are skipped. Every other object is checked by its assigned name if
        // it is an expression, otherwise by its name.
        Set<IPersistable> persistables = s.getPersistablesInclParentFilterExcluded(IPersistable.class).stream().filter(p -> !(p instanceof GroupLocation)).collect(Collectors.toSet());

        List<IPersistable> filteredPersistables = persistables.stream().filter(p -> {
            String name = p instanceof IPossiblyLinearExpression ? ((IPossiblyLinearExpression) p).getAssignedName() : p.getName();
            // matches must cover the whole name, ignoring case. "TRUE", "double", "12", "1.5" and
            // "1,000" are rejected, while "true1" and "a12" pass. A lone "." or "," also matches.
            return name != null && name.matches("(?i)(" + RESERVED_WORDS + "|" + "[0-9]?[.,0-9]+)");
        }).collect(Collectors.toList());

        if (filteredPersistables.size() > 0) {
            StringBuilder sb = new StringBuilder();
            // Each offending object is shown as its class simple name and its name, for example
            // "Product: 12". The entries are sorted and joined with commas, and a message over 200
            // characters is cut to 200 with "..." added.
            sb.append(filteredPersistables.stream().map(p -> {
                String name = p instanceof IPossiblyLinearExpression ? ((IPossiblyLinearExpression) p).getAssignedName() : p.getName();
                return String.format("%s: %s",
                        p.getClass().getSimpleName(),
                        name);
            }).sorted().collect(Collectors.joining(", ")));
            String message = sb.length() > 200 ? sb.substring(0, 200) + "..." : sb.toString();
            return Status.error(Messages.ValidationClassRuleFactory_Following_object_names_contain_reserved_words_or_digits_only,
                    message);
        }
        return Status.ok();
    }

    @Component
    private static class ContextHolder implements ApplicationContextAware {

        private static ApplicationContext context;

        @Override
        public void setApplicationContext(@NotNull ApplicationContext argApplicationContext) throws BeansException {
            context = argApplicationContext;
        }

        public static <T> T getBean(Class<T> clazz) {
            return context.getBean(clazz);
        }

    }


}
