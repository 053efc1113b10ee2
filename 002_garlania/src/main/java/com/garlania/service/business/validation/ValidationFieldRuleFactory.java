/*
 * Turns each ValidationFieldRuleEnum value into a ValidationFieldRule lambda that checks one field
 * of a persistable and returns a Status: ok, warning, error, or a MultiStatus holding several
 * errors. Every lambda gets the scenario s, the object p that owns the field, the field name f,
 * the field value v and the isPLE flag. Most lambdas cast p or v to the type they expect, so a
 * rule must only be attached to fields of matching types, or evaluation throws ClassCastException.
 * Some rules hand off to ValidationUtil, to the private helpers at the end of the class (event
 * trigger cycles, trigger date bounds, statistics unit conversions), or to Spring beans reached
 * through the nested ContextHolder. ContextHolder keeps the ApplicationContext in a static field,
 * so those rules work only after Spring has handed the context to it.
 */
package com.garlania.service.business.validation;

import static com.garlania.data.resource.Messages.*;
import static com.garlania.service.business.validation.Status.error;
import static com.garlania.service.business.validation.Status.ok;
import static com.garlania.service.business.validation.Status.warning;
import static com.garlania.service.business.validation.StatusMessageArgument.property;
import static com.garlania.service.domain.util.UserAwareFormatters.format;

import com.garlania.data.DateUtils;
import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableList;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.DemandForecast;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.AFacilityExpense;
import com.garlania.data.basic.facility.AFacilityGroup;
import com.garlania.data.basic.facility.AllCustomersGroup;
import com.garlania.data.basic.facility.AllSuppliersGroup;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityCO2;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityExpenseType;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.production.BOM;
import com.garlania.data.basic.production.BOMString;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRule;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type.ParameterShipmentScheduleEntries;
import com.garlania.data.database.DBHelper;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentTimeType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.ISimMultiRunExperiment;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.costtoserve.CalculationMode;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.risk.RiskAnalysisExperimentData;
import com.garlania.data.experiment.simulation.SimulationData;
import com.garlania.data.experiment.variation.VariationExperimentData;
import com.garlania.data.experiment.variation.accessor.CustomTypeParameterAccessor;
import com.garlania.data.experiment.variation.variator.LinkListVariator;
import com.garlania.data.experiment.variation.variator.MultipleLinkListVariator;
import com.garlania.data.experiment.variation.variator.ScenarioVariator;
import com.garlania.data.external_table.DBType;
import com.garlania.data.initial_state.AInitialObject;
import com.garlania.data.initial_state.InitialEvent;
import com.garlania.data.initial_state.InitialOrder;
import com.garlania.data.initial_state.InitialProduction;
import com.garlania.data.initial_state.InitialShipment;
import com.garlania.data.initial_state.InitialStateDateType;
import com.garlania.data.initial_state.InitialStock;
import com.garlania.data.initial_state.ProductQuantityDate;
import com.garlania.data.no.constraint.AssetsConstraint;
import com.garlania.data.no.constraint.IndicatorConstraint;
import com.garlania.data.no.constraint.LinearCustomConstraint;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearRange;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.operating_hours.OperatingHours;
import com.garlania.data.operating_hours.OperatingType;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.cash.CashFlow;
import com.garlania.data.simulation.event.DatePair;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.simulation.event.Occurrence;
import com.garlania.data.simulation.event.OccurrenceType;
import com.garlania.data.simulation.gate.FacilityGateData;
import com.garlania.data.simulation.gate.FacilityGateType;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.inventory.InventoryPolicyBasis;
import com.garlania.data.simulation.inventory.InventoryPolicyMRP;
import com.garlania.data.simulation.inventory.InventoryPolicyMinMax;
import com.garlania.data.simulation.inventory.InventoryPolicyMinMaxSafetyStock;
import com.garlania.data.simulation.inventory.InventoryPolicyRegular;
import com.garlania.data.simulation.inventory.InventoryPolicyRegularSafetyStock;
import com.garlania.data.simulation.inventory.InventoryPolicyUnlimited;
import com.garlania.data.simulation.model.OrderStatus;
import com.garlania.data.simulation.model.ShipmentStatus;
import com.garlania.data.simulation.path.ITransportationCostCalculator;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.TransportationPolicy;
import com.garlania.data.simulation.path.calculator.TCCPerDrop;
import com.garlania.data.simulation.path.calculator.TCCVolumeAndDistanceRange;
import com.garlania.data.simulation.path.calculator.TCCVolumeDistanceRange;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorDistance;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorDistanceWithRentalFee;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorFixed;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorFixedDistanceRange;
import com.garlania.data.simulation.processing.ProcessingData;
import com.garlania.data.simulation.processing.ProcessingDataTime;
import com.garlania.data.simulation.processing.Type;
import com.garlania.data.simulation.production.ChangeoverSetting;
import com.garlania.data.simulation.production.LineOccupyType;
import com.garlania.data.simulation.production.ProductPriority;
import com.garlania.data.simulation.production.ProductionLine;
import com.garlania.data.simulation.production.ProductionPolicy;
import com.garlania.data.simulation.shipping.IShippingPolicyType;
import com.garlania.data.simulation.shipping.Schedule;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.shipping.VehicleNumber;
import com.garlania.data.simulation.shipping.policy.ShippingPolicyPushUniform;
import com.garlania.data.simulation.shipping.policy.ShippingPolicySchedule;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleSplitRatio;
import com.garlania.data.simulation.time_windows.TimeWindow;
import com.garlania.data.simulation.time_windows.TimeWindowType;
import com.garlania.data.statistics.Settings;
import com.garlania.data.util.MultiStatus;
import com.garlania.data.util.Pair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.LastMileOptimizationManager;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.util.MultiDimensionalIterator;
import com.garlania.service.domain.util.cacher.Cacher;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Static-only factory. The switch in create is the single place that links an enum constant to its
 * check, so a new rule needs both an enum constant and a case here.
 */
public class ValidationFieldRuleFactory {
	/**
	 * Used only by the database connection rule, which logs a failed connection attempt at debug
	 * level before it downgrades the failure to a warning.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ValidationFieldRuleFactory.class);

	/**
	 * The private constructor keeps the class from being instantiated, since every member is
	 * static.
	 */
	private ValidationFieldRuleFactory() {
	}

	/**
	 * Builds a new lambda on every call and caches nothing, so each caller gets its own rule
	 * instance. Constants without a case of their own fall through to the default branch at the
	 * end, which yields Status.OK.
	 */
	public static ValidationFieldRule<?,?> create(ValidationFieldRuleEnum ruleEnum) {
		switch (ruleEnum) {
		case EMPTY_VALUE_ALLOWED:
			// Returns ok for any input, so attaching this rule to a field never produces a
			// message, whatever s, p, f or v hold.
			return (s, p, f, v, isPLE) -> {
				return Status.ok();
			};
		case NEGATIVE_NUMERIC_VALUES_ALLOWED:
			// Like the case above, this rule accepts every value unconditionally, including
			// negatives and null.
			return (s, p, f, v, isPLE) -> {
				return Status.ok();
			};
		case GROUP_CONTAINS_PROPER_VALUES_VALIDATION:
			// Also unconditional. The group contents are not inspected here.
			return (s, p, f, v, isPLE) -> {
				return Status.ok();
			};
		case EMPTY_VALUE_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// ValidationUtil.isUndefinedValue decides what counts as undefined. property()
				// adds the checked field as the message argument, so the message can name it.
				return ValidationUtil.isUndefinedValue(v) ? Status.error(ValidationFieldRuleFactory_property_is_not_defined, property())
						: ok();
			};
		case EMPTY_VALUE_WARNING:
			return (s, p, f, v, isPLE) -> {
				// Same emptiness test as EMPTY_VALUE_VALIDATION, but the result is a warning, so
				// it does not block the way an error does.
				return ValidationUtil.isUndefinedValue(v) ? Status.warning(ValidationFieldRuleFactory_property_is_not_defined, property())
						: ok();
			};
		case NOT_NULL_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Only a null reference fails. An empty string, an empty collection or a zero
				// passes this check.
				return v != null ? ok()
						: error(ValidationFieldRuleFactory_value_is_null, property());
			};
		case NOT_NULL_WARNING:
			return (s, p, f, v, isPLE) -> {
				// Warning twin of NOT_NULL_ERROR, with the same null-only test.
				return v != null ? ok()
						: warning(ValidationFieldRuleFactory_value_is_null, property());
			};
		case NOT_ZERO_ERROR:
			return (s, p, f, v, isPLE) -> {
				// ValidationUtil.isZero decides what zero means for the runtime type of v; any
				// other value, negatives included, passes.
				return !ValidationUtil.isZero(v) ? ok() : error(ValidationFieldRuleFactory_value_, property());
			};
		case GREATER_THAN_ZERO_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Strictly positive: 0 fails with the "must be positive" message, and so does any
				// negative value.
				return ValidationUtil.greaterThanZero(v) ? ok()
						: error(ValidationFieldRuleFactory_value_must_be_positive, property());
			};
		case GREATER_OR_EQUAL_ZERO_VALIDATION_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Zero passes here. Only values below zero, as judged by
				// ValidationUtil.greaterOrEqualZero, produce the error.
				return ValidationUtil.greaterOrEqualZero(v) ? ok()
						: error(ValidationFieldRuleFactory_value_cannot_be_negative, property());
			};
		case GREATER_OR_EQUAL_ZERO_VALIDATION_WARNING:
			return (s, p, f, v, isPLE) -> {
				// Same test as the error variant, but a negative value only gives a warning with
				// the "is negative" message key.
				return ValidationUtil.greaterOrEqualZero(v) ? ok()
						: warning(ValidationFieldRuleFactory_value_is_negative, property());
			};
		case INTEGER_VALUE_ONLY_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// ValidationUtil.checkValueIsInteger decides; for example 3.0 versus 3.5 depends
				// on how that helper treats whole-valued doubles.
				return ValidationUtil.checkValueIsInteger(v) ? ok()
						: error(ValidationFieldRuleFactory_value_must_be_integer, property());
			};
		case DISTRIBUTION_VALUE_GENERATOR_NEGATIVES_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Hands back whatever Status the utility builds for the distribution generator in
				// v, including ok.
				return ValidationUtil.checkDistributionValueGenerator(v);
			};

		case EXPERIMENT_REPLICATIONS_NUMBER_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Fails only when replications are enabled and the count is not positive. With
				// replications switched off, a count of 0 or less passes. p must be a
				// VariationExperimentData, or the cast throws.
				return ((VariationExperimentData) p).isEnableReplications() && !ValidationUtil.greaterThanZero(v)
						? error(ValidationFieldRuleFactory_value_must_be_positive, property())
								: ok();
			};
		case EXPERIMENT_STATISTICS_PRODUCT_UNIT_CONVERSIONS_VALIDATION:
			return (s, p, f, v, isPle) -> {
				// p is cast to ExperimentData and v to Settings. The work, including the
				// comparison-experiment branch, happens in
				// experimentStatisticsProductUnitConversionsValidation below.
				return experimentStatisticsProductUnitConversionsValidation(s, (ExperimentData) p, (Settings) v);
			};
		case COMPARISON_EXPERIMENR_REPLICATIONS_NUMBER_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Same rule as EXPERIMENT_REPLICATIONS_NUMBER_VALIDATION, but for comparison
				// experiments. It casts p to ComparisonExperimentData.
				return ((ComparisonExperimentData) p).isEnableReplications() && !ValidationUtil.greaterThanZero(v)
								? error(ValidationFieldRuleFactory_value_must_be_positive, property())
								: ok();
			};
		case PLE_RESTRICTION_REPLICATIONS_COUNT:
			return (s, p, f, v, isPLE) -> {
				// Applies only in PLE mode, to experiments that implement ISimMultiRunExperiment
				// and have replications enabled. The cap is 10 inclusive: v = 10 passes, while v =
				// 12 gives an error whose message arguments are "10" and "12".
				if (isPLE && p instanceof ISimMultiRunExperiment
						&& ((ISimMultiRunExperiment) p).isEnableReplications()
						&& !ValidationUtil.valueEqualOrLessThenMax(v, 10)) {
					// The empty list means no related objects are attached to the error. The limit
					// and the actual value go in as plain string arguments.
					return error(PLERestrictions_REPLICATIONS_ERROR_Validation_Text, Collections.emptyList(),
							String.valueOf(10), String.valueOf(v));
				} else {
					return ok();
				}
			};
		case SANDBOX_RESTRICTION_REPLICATIONS_COUNT:
			return (s, p, f, v, isPLE) -> {
				// The sandbox cap applies whatever the isPLE flag is, but only to multi-run
				// experiments with replications enabled. All other objects fall through to ok.
				if (p instanceof ISimMultiRunExperiment && ((ISimMultiRunExperiment) p).isEnableReplications()) {
					// The configuration bean is fetched from the static Spring context on every
					// evaluation. If ContextHolder has not received the context yet, the lookup
					// throws instead of returning a status.
					BusinessConfiguration businessConfiguration = ContextHolder
							.getBean(BusinessConfiguration.class);
					// The limit is 10 inclusive, as for PLE: 10 replications pass and 11 fail, but
					// only while the configuration reports sandbox mode.
					if (businessConfiguration.isSandbox() && !ValidationUtil.valueEqualOrLessThenMax(v, 10)) {
						return error(SandboxRestrictions_REPLICATIONS_ERROR_Validation_Text, Collections.emptyList(),
								String.valueOf(10), String.valueOf(v));
					}
				}
				return ok();
			};

		case VALUE_BETWEEN_ZERO_AND_ONE_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Whether 0 and 1 themselves are accepted is decided by
				// ValidationUtil.valueBetweenZeroAndOne.
				return ValidationUtil.valueBetweenZeroAndOne(v) ? ok() : error(
						ValidationFieldRuleFactory_value_must_be_set_between_0_and_1, property());
			};
		case VALUE_BETWEEN_ZERO_AND_100_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Range check for percentages. The bounds and their inclusivity come from
				// ValidationUtil.valueBetweenZeroAndHundred.
				return ValidationUtil.valueBetweenZeroAndHundred(v) ? ok()
						: error(ValidationFieldRuleFactory_value_must_be_set_between_0_and_100,
								property());
			};
		case GFA_WITH_ROADS_POPULATION_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// The population cap is 1,000,000 inclusive: exactly 1,000,000 passes and
				// 1,000,001 fails. The message key is a class-rule GFA key, not a field-rule key.
				return ValidationUtil.valueEqualOrLessThenMax(v, 1_000_000) ? ok()
						: error(ValidationClassRuleFactory_GFA_POPULATION_ERROR,
								property());
			};
		case GFA_WITH_ROADS_CITIES_SEARCH_DISTANCE_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Objects that are not GFAWithRoadsData always pass. Only the with-roads variant
				// needs a positive search distance.
				return p instanceof GFAWithRoadsData && !ValidationUtil.greaterThanZero(v) ? error(
						ValidationFieldRuleFactory_value_must_be_positive,
						property()) : ok();
			};
		case MIN_SPLIT_RATIO_VALUE_RANGE_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Zero is excluded even if the range helper accepts it: 0 gives the error, 0.5
				// passes, and 1 passes only if valueBetweenZeroAndOne includes its upper bound.
				return ValidationUtil.valueBetweenZeroAndOne(v) && !ValidationUtil.isZero(v) ? ok() : error(
						ValidationFieldRuleFactory_Please_define_the_split_ratio_value_within_the_range_of_0_and_1, property());
			};

		case LONGITUDE_BOUNDS_ERROR:
			return (s, p, f, v, isPle) -> {
				// Inclusive bounds: -180 and 180 pass and 180.5 fails. v must be a non-null
				// Double, because it is cast and unboxed before the comparison.
				return (Double) v >= -180 && (Double) v <= 180 ? ok() : error(
						ValidationFieldRuleFactory_value_must_be_set_between_180_and_180,
						property());
			};
		case LATITUDE_BOUNDS_ERROR:
			return (s, p, f, v, isPle) -> {
				// Inclusive latitude bounds: -90 and 90 pass and -90.1 fails. v is unboxed the
				// same way as for longitude.
				return (Double) v >= -90 && (Double) v <= 90 ? ok() : error(
						ValidationFieldRuleFactory_value_must_be_set_between_90_and_90,
						property());
			};
		case CUSTOM_CONSTRAINT_LHS_VALIDATION:
			// The typed parameters fix p as a LinearCustomConstraint. The error needs both a null
			// left-hand side and a missing or empty assigned name, so a constraint with only a
			// name passes.
			return (Scenario s, LinearCustomConstraint p, String f, Object v, boolean isPle) -> {
				return p.getLhs() == null
						&& (p.getAssignedName() == null || p.getAssignedName().isEmpty())
								? error(ValidationFieldRuleFactory_value_is_undefined,
										property())
								: ok();
			};
		case PATH_TRANSPORTATION_POLICY_VALIDATION:
			return (s,p,f,v,isPLE)->{
				// An FTL path must carry a vehicle type. LTL paths, or paths with any other
				// policy, pass even when the vehicle type is null.
				return ((PathData)p).getVehicleType()==null && ((PathData)p).getTransportationPolicy()==TransportationPolicy.FTL?error(ValidationFieldRuleFactory_PATH_TRANSPORTATION_POLICY_VALIDATION):ok();
			};
		case PATH_LTL_VEHICLE_TYPE_VALIDATION_NO:
			return (Scenario s, PathData p, String f, Object v, boolean isPle) -> {
				// Only LTL paths are checked. For them, a vehicle type is rejected when the path's
				// cost calculator is one of the five listed classes.
				if (p.getTransportationPolicy() == TransportationPolicy.LTL) {
					// The custom type instance is cast to ITransportationCostCalculator. Its
					// runtime class is compared by identity below, so a subclass of a listed
					// calculator does not match.
					Class<?>class1 = ((ITransportationCostCalculator) p.getCustomTypeInstance()).getClass();
					if ((TransportationCostCalculatorDistance.class == class1
							|| TransportationCostCalculatorFixed.class == class1 || TCCPerDrop.class == class1
							|| TransportationCostCalculatorDistanceWithRentalFee.class == class1
							|| TransportationCostCalculatorFixedDistanceRange.class == class1)
							&& p.getVehicleType() != null) {
						return error(ValidationFieldRuleFactory_PATH_LTL_VEHICLE_TYPE_VALIDATION_NO);
					}
				}
				return ok();
			};

		case BOM_CONTENTS_ARE_GREATER_THAN_ZERO:
			return (s, p, f, v, isPle) -> {
				// Quantities below 1e-11 count as zero, so zero and negative BOM lines are both
				// collected. v must be the BOM itself.
				List<BOMString> errorBOMs = ((BOM) v).stream().filter(bomString -> bomString.getQuantity() < 1.e-11)
						.collect(Collectors.toList());
				if (errorBOMs.size() > 0) {
					List<String> productNames = errorBOMs.stream().map(eb -> eb.getProduct().getName())
							.collect(Collectors.toList());
					// The product names of the failing lines are joined, for example "A, B", and
					// passed as the single message argument.
					String joinedNames = String.join(", ", productNames);
					return Status.error(Messages.Validation_BOM_CONTENTS_ARE_GREATER_THAN_ZERO, joinedNames);
				}
				return ok();
			};
		case EVENT_CYCLES_VALIDATION:
			return (s, p, f, v, isPle) -> {
				// v is cast to a list of events, and the cycle search runs over that list only.
				return ValidationFieldRuleFactory.eventCyclesValidation((List<Event>) v);
			};
		case GROUP_CYCLES_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// p, f and v are ignored. The null arguments leave
				// ValidationUtil.groupCyclesValidation to scan the groups of the whole scenario s.
				return ValidationUtil.groupCyclesValidation(null, null, s);
			};

		case PRODUCT_FLOWS_MIN_MAX_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Both bounds rules treat an up-penalty below 1e-11 as a hard constraint and then
				// treat a max of about zero as unset.
				LinearFlowConstraint linearFlowConstraint = (LinearFlowConstraint) p;
				// Example: with upPenalty 0, max 0 and min 5 the rule passes because max is read
				// as unset; with upPenalty 2 and the same bounds it fails, since any min above max
				// is rejected once a penalty is set.
				if (linearFlowConstraint.getUpPenalty() < 1.e-11) {
					if (linearFlowConstraint.getMaxThroughput() > 1.e-11
							&& linearFlowConstraint.getMinThroughput() > linearFlowConstraint.getMaxThroughput()) {
						return ValidationUtil.errorMinMax("minThroughput", "maxThroughput");
					}
				} else {
					if (linearFlowConstraint.getMinThroughput() > linearFlowConstraint.getMaxThroughput()) {
						return ValidationUtil.errorMinMax("minThroughput", "maxThroughput");
					}
				}
				return ok();
			};
		case NO_SOURCING_FOR_BOM_COMPONENTS_VALIDATION:
			return (Scenario s, ProductionPolicy p, String f, Object v, boolean isPle) -> {
				// A production policy without a BOM has no components to check.
				if (v == null) {
					return ok();
				}
				// Components are checked per flat site, so a policy on a group is tested once for
				// every facility in that group.
				List<ISourceData> sites = p.getFlatSites();
				// The one-element array lets the nested lambdas replace the result. Each later
				// failure overwrites the earlier one, so only the last failing component and site
				// pair is reported.
				final Status[] status = { ok() };
				// The policy's periods are copied into a list so they can be compared and counted
				// against the failed periods below.
				final List<TimePeriod> timePeriods = new ArrayList<>();
				p.getTimePeriod().forEach(tp -> {
					timePeriods.add(tp);
				});
				((BOM)v).getComponents().forEach(component -> {
					sites.forEach(site -> {
						List<TimePeriod> failedTimePeriods = new ArrayList<>();
						// Sourcing rows match when their flat destinations include the site and
						// their product list includes the component's product.
						List<SourcingData> spList = s.getPersistablesInclParentFilterExcluded(SourcingData.class)
								.stream()
								.filter(sd -> sd.getFlatDestination().contains(site)
										&& sd.getProduct().contains(component.getProduct()))
								.collect(Collectors.toList());
						// Union of the periods of all matching sourcing rows. A set is used
						// because several rows may cover the same period.
						Set<ATimePeriod> tpFromSPList = new HashSet<>();
						spList.stream().forEach(sd -> {
							tpFromSPList.addAll(sd.getTimePeriod().list());
						});
						// Every policy period that no matching sourcing row covers becomes a
						// failed period.
						timePeriods.forEach(tp -> {
							if (!tpFromSPList.contains(tp)) {
								failedTimePeriods.add(tp);
							}
						});

						// Second source of supply: an InventoryPolicyUnlimited for the same site
						// and product clears the failed periods that it covers.
						if (failedTimePeriods.size() > 0) {
							List<InventoryPolicy> ipList = s
									.getPersistablesInclParentFilterExcluded(InventoryPolicy.class).stream()
									.filter(ip -> ip.getFlatSites().contains(site)
											&& ip.getProducts().contains(component.getProduct())
											&& ip.getCustomTypeInstance() instanceof InventoryPolicyUnlimited)
									.collect(Collectors.toList());

							Set<ATimePeriod> tpFromIPList = new HashSet<>();
							ipList.stream().forEach(aip -> {
								tpFromIPList.addAll(aip.getTimePeriod().list());
							});

							// List.remove removes only the first equal element, which is enough
							// because each policy period was added to failedTimePeriods at most
							// once.
							tpFromIPList.forEach(iptp -> {
								failedTimePeriods.remove(iptp);
							});
						}
						// Third source of supply: the product may be produced at the site itself
						// by another production policy.
						if (failedTimePeriods.size() > 0) {
							List<ProductionPolicy> ppList = s
									.getPersistablesInclParentFilterExcluded(ProductionPolicy.class).stream()
									.filter(pp -> pp.getFlatSites().contains(site)
											&& pp.getProduct().contains(component.getProduct()))
									.collect(Collectors.toList());

							Set<ATimePeriod> tpFromPPList = new HashSet<>();
							ppList.forEach(app -> {
								tpFromPPList.addAll(app.getTimePeriod().list());
							});

							tpFromPPList.forEach(iptp -> {
								failedTimePeriods.remove(iptp);
							});
						}
						if (failedTimePeriods.size() > 0) {
							// When every policy period failed, the shorter "all periods" message
							// is used. Example: with periods Q1 and Q2 and sourcing only for Q1,
							// failed is [Q2] and the message lists Q2, one period per line.
							if (failedTimePeriods.size() == timePeriods.size()) {
								status[0] = Status.warning(
										ValidationFieldRuleFactory_No_sourcing_found_for_BOM_component_for_site_by_all_periods,
										component.getProduct().getName(), site.getName());
							} else {
								status[0] = Status.warning(
										ValidationFieldRuleFactory_No_sourcing_found_for_BOM_component_for_site_by_periods,
										component.getProduct().getName(), site.getName(), failedTimePeriods.stream()
												.map(Object::toString).collect(Collectors.joining("\n")));
							}
						}
					});
				});
				// Returns ok when no pair failed. Otherwise it returns the warning set by the last
				// failing component and site.
				return status[0];
			};
		case NO_INVENTORY_FOR_BOM_COMPONENTS_VALIDATION:
			return (Scenario s, ProductionPolicy p, String f, Object v, boolean isPle) -> {
				// Same null-BOM shortcut as the sourcing check above.
				if (v == null) {
					return ok();
				}
				// This check looks only at inventory policies of any type, not at sourcing or
				// production.
				List<ISourceData> sites = p.getFlatSites();
				final Status[] status = { ok() };
				final List<TimePeriod> timePeriods = new ArrayList<>();
				p.getTimePeriod().forEach(timePeriods::add);
				((BOM)v).getComponents().forEach(component -> {
					sites.forEach(site -> {
						List<TimePeriod> failedTimePeriods = new ArrayList<>();
						// Inventory policies match on site membership in their flat sites and on
						// the component's product in their product list.
						List<InventoryPolicy> ipList = s
								.getPersistablesInclParentFilterExcluded(InventoryPolicy.class).stream()
								.filter(ip -> ip.getFlatSites().contains(site)
										&& ip.getProducts().contains(component.getProduct()))
								.collect(Collectors.toList());

						Set<ATimePeriod> tpFromIPList = new HashSet<>();
						ipList.forEach(ip -> {
							tpFromIPList.addAll(ip.getTimePeriod().list());
						});
						// A policy period is missing when no matching inventory policy lists it.
						// Example: the policy has Jan and Feb, inventory covers Jan, so Feb is
						// reported.
						timePeriods.forEach(tp -> {
							if (!tpFromIPList.contains(tp)) {
								failedTimePeriods.add(tp);
							}
						});
						if (failedTimePeriods.size() > 0) {
							// Like the sourcing check, a later site or component overwrites an
							// earlier warning, so one warning is returned.
							status[0] = Status.warning(
									ValidationFieldRuleFactory_No_inventory_found_for_BOM_component_for_site_by_periods,
									component.getProduct().getName(), site.getName(), failedTimePeriods.stream()
											.map(Object::toString).collect(Collectors.joining("\n")));
						}

					});
				});
				return status[0];
			};

		case MRP_POLICY_DEMAND_FORECATS_EXIST_VALIDATION:
			return (Scenario s, InventoryPolicy p, String f, CustomType<?> v, boolean isPle) -> {
				// Only policies whose custom type instance is an InventoryPolicyMRP are checked.
				// Other inventory types pass at once.
				if (!(v.getInstance() instanceof InventoryPolicyMRP)) {
					return ok();
				}
				List<ISourceData> sites = p.getFlatSites();
				// The policy's products are copied from its product list so that the loop below
				// can walk them together with the flat sites.
				List<Product> products = new ArrayList<>();
				p.getProducts().list().forEach(tp -> {
					products.add(tp);
				});
				final Status[] status = { ok() };
				final List<TimePeriod> timePeriods = new ArrayList<>();
				p.getTimePeriod().forEach(tp -> {
					timePeriods.add(tp);
				});
				// Every flat site and product pair of the policy needs demand forecasts covering
				// its periods.
				for ( ISourceData site : sites) {
					for ( Product product : products) {
						List<TimePeriod> foundTimePeriods = new ArrayList<>();
						// Counts the forecasts that match the site and product and contain at
						// least one policy period. Along the way it records which periods were
						// found.
						long demandForecastAmount = s.getPersistablesInclParentFilterExcluded(DemandForecast.class).stream()
								.filter(df -> {
									List<ISourceData> dfFacilities = new ArrayList<>();
									// A forecast on a single FacilityData counts for that
									// facility, and one on a group counts for every source of the
									// group. Any other facility kind leaves the list empty, so
									// that forecast never matches.
									if (df.getFacilityData() instanceof FacilityData) {
										dfFacilities.add((ISourceData) df.getFacilityData());
									} else if (df.getFacilityData().isGroup()) {
										IFacilityGroup group = (IFacilityGroup)df.getFacilityData();
										dfFacilities.addAll(group.getSources());
									}
									if (dfFacilities.contains(site)
											&& df.getProduct() == product) {
										final boolean[] timePeriodFound = { false };
										// Every policy period that the forecast contains is
										// recorded, even if an earlier forecast already recorded
										// it. The forecast counts as matching if at least one
										// period was found.
										timePeriods.forEach(tp -> {
											if (df.getTimePeriod().contains(tp)) {
												timePeriodFound[0] = true;
												foundTimePeriods.add(tp);
											}
										});
										return timePeriodFound[0];
									} else {
										return false;
									}
								}).count();
						// With no matching forecast at all, the warning names the whole time
						// period of the policy instead of listing single periods.
						if (demandForecastAmount == 0) {
							status[0] = Status.warning(
									ValidationFieldRuleFactory_MRP_policy_Missing_Demand_Forecast_for_site_for_product_by_period,
									site.getName(),
									product.getName(), p.getTimePeriod().getName());
						} else {
							// removeAll drops every occurrence, so duplicates in foundTimePeriods
							// do no harm. Whatever remains are the periods without any forecast.
							List<TimePeriod> listsDifference = new ArrayList<>(timePeriods);
							listsDifference.removeAll(foundTimePeriods);
							if (!listsDifference.isEmpty()) {
								status[0] = Status.warning(
										ValidationFieldRuleFactory_MRP_policy_Missing_Demand_Forecast_for_site_for_product_by_periods,
										site.getName(),
										product.getName(), listsDifference.stream().map(Object::toString).collect(Collectors.joining("\n")));
							}
						}
					}
				}
				// As in the BOM checks, only the last warning set across all site and product
				// pairs is returned.
				return status[0];
			};

		case INITIAL_STOCK_WITH_CONSIDER_SITE_VALIDATION_NO:
			return (Scenario s, LinearSiteConstraint p, String f, Object v, boolean isPle) -> {
				// An initial stock below 1e-11 counts as none, and no inclusion check is needed
				// then.
				if (p.getInitialStock() < 1.e-11) {
					return ok();
				}
				// For a group, the first flat source whose inclusion type is Consider triggers the
				// warning, named after that source. The remaining sources are not examined.
				if (p.getSite() instanceof IFacilityGroup) {
					// group
					for (ISourceData sourceData : ((IFacilityGroup) p.getSite())
							.getFlatSources()) {
						if (sourceData.getInclusionType() == InclusionType.Consider) {
							return warning(ValidationFieldRuleFactory_INITIAL_STOCK_WITH_CONSIDER_SITE_VALIDATION_NO,
									sourceData.getName());
						}
					}
					return ok();
				} else {
					// A single site warns only when it is marked Consider; Include and other
					// inclusion types pass.
					return p.getSite().getInclusionType() == InclusionType.Consider
							? warning(ValidationFieldRuleFactory_INITIAL_STOCK_WITH_CONSIDER_SITE_VALIDATION_NO,
									p.getSite().getName())
							: ok();
				}
			};
		case DB_CONNECTION_VALIDATION:
			return (Scenario s, Object p, String f, DBConnectionProperties v, boolean isPle) -> {
				// A missing properties object is not reported here; only a filled-in one is
				// checked.
				if (v == null) {
					return ok();
				}
				List<String> emptyFields = new ArrayList<>();
				// The address is required for every database type. The other fields depend on the
				// type, as the branches below show.
				if (v.getAddress() == null || v.getAddress().isEmpty()) {
					emptyFields.add(ValidationFieldRuleFactory_DB_address);
				}
				// SQLite needs only the address. Every other type also needs a database name.
				if (v.getDbType() != DBType.sqlite) {
					if (v.getName() == null || v.getName().isEmpty()) {
						emptyFields.add(ValidationFieldRuleFactory_DB_name);
					}
					// Login and password are required unless the type is SQL Server with Windows
					// authentication switched on.
					if (v.getDbType() != DBType.sqlserver || !v.isWindowsAuthentication()) {
						if (v.getLogin() == null || v.getLogin().isEmpty()) {
							emptyFields.add(ValidationFieldRuleFactory_DB_login);
						}
						if (v.getPassword() == null || v.getPassword().isEmpty()) {
							emptyFields.add(ValidationFieldRuleFactory_DB_password);
						}
					}
				}
				// A connection is tried only when no field is missing. try-with-resources closes
				// it at once, since the connection is opened only as a probe.
				if (emptyFields.isEmpty()) {
					DBHelper helper = DBHelper.from(v);
					try (Connection c = helper.getConnectionNotSafe()) {
						return Status.ok();
					} catch (Exception e) {
						LOGGER.debug("Exception", e);
						return Status.warning(ValidationFieldRuleFactory_Connection_to_database_failed);
					}
				} else {
					// Builds the message prefix followed by each missing field and ", ", for
					// example "...login, password, ".
					StringBuilder sb = new StringBuilder(
							ValidationFieldRuleFactory_You_need_to_specify_the_following_DB_parameters);
					emptyFields.forEach(ef -> {
						sb.append(ef).append(", ");
					});
					// Removes the trailing ", ". emptyFields is non-empty on this branch, so the
					// builder always ends with that separator.
					sb.replace(sb.length() - 2, sb.length(), "");
					return Status.error(sb.toString());
				}
			};

		case INITIALLY_CLOSED_INCLUDED_SITES_VALIDATION_NO:
			return (Scenario s, SiteData<?> p, String f, Object v, boolean isPle) -> {
				// An included site that is not initially opened is an error. DCData gets the DC
				// message, and every other SiteData subtype gets the factory message.
				if (p.getInclusionType() == InclusionType.Include && !p.isInitiallyOpened()) {
					String message;
					if (p instanceof DCData) {
						message = ValidationFieldRuleFactory_INITIALLY_CLOSED_INCLUDED_SITES_VALIDATION_FOR_DCS_NO;
					} else {
						message = ValidationFieldRuleFactory_INITIALLY_CLOSED_INCLUDED_SITES_VALIDATION_FOR_FACTORIES_NO;
					}
					return error(message);
				}
				return ok();
			};
		case INITIALLY_CLOSED_INCLUDED_SUPPLIERS_VALIDATION_NO:
			return (Scenario s, SupplierData p, String f, Object v, boolean isPle) -> {
				// Same rule for suppliers, with its own message key.
				if (p.getInclusionType() == InclusionType.Include && !p.isInitiallyOpened()) {
					return error(ValidationFieldRuleFactory_INITIALLY_CLOSED_INCLUDED_SUPPLIERS_VALIDATION_NO);
				}
				return ok();
			};
		case TIME_PERIOD_START_END_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Equal start and end dates pass. Only a start strictly after the end fails.
				return !((TimePeriod) p).getStartDate().isAfter(((TimePeriod) p).getEndDate()) ? Status.ok()
						: error(ValidationFieldRuleFactory_TIME_PERIOD_START_END_ERROR);
			};

		case LINEAR_RANGE_BOUNDS_ERROR:
			return (s, p, f, v, isPLE) -> {
				// A tolerance of 1e-10 lets rounding noise through: lb 5 and ub 4.99999999999
				// passes, while ub 4.9 fails with the min/max message for lb and ub.
				return ((LinearRange) p).getUb() - ((LinearRange) p).getLb() >= -1.e-10 ? Status.ok()
						: ValidationUtil.errorMinMax("lb", "ub");
			};

		case PRODUCTION_POLICY_BOUNDS_ERROR:
			return (s, p, f, v, isPLE) -> {
				ProductionPolicy productionPolicy = (ProductionPolicy) p;
				// Same hard-constraint logic as the flow bounds above: with no up-penalty, a max
				// of about zero is read as unset.
				if (productionPolicy.getUpPenalty() < 1.e-11) {
					if (productionPolicy.getMaxProduction() > 1.e-11
							&& productionPolicy.getMinProduction() > productionPolicy.getMaxProduction()) {
						return ValidationUtil.errorMinMax("minProduction", "maxProduction");
					}
				} else {
					if (productionPolicy.getMinProduction() > productionPolicy.getMaxProduction()) {
						return ValidationUtil.errorMinMax("minProduction", "maxProduction");
					}
				}
				return Status.ok();
			};

		case RISK_ANALYSIS_MIN_MAX_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				RiskAnalysisExperimentData exp = (RiskAnalysisExperimentData) p;
				// Recovery service level must be at least the failure level; equal values pass.
				if (exp.getRecoveryServiceLevel() < exp.getFailureServiceLevel()) {
					return error(ValidationFieldRuleFactory_RISK_ANALYSIS_MIN_MAX_VALIDATION);
				}
				return ok();
			};
		case RISK_ANALYSIS_MIN_COEFFICIENT_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				RiskAnalysisExperimentData gfaData = (RiskAnalysisExperimentData) p;
				// The failure service level is read from the experiment object itself, not from v,
				// and must lie in the zero-to-one range.
				if (!ValidationUtil.valueBetweenZeroAndOne(gfaData.getFailureServiceLevel())) {
					return error(ValidationFieldRuleFactory_RISK_ANALYSIS_MIN_COEFFICIENT_VALIDATION);
				}
				return ok();
			};
		case RISK_ANALYSIS_MAX_COEFFICIENT_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				RiskAnalysisExperimentData gfaData = (RiskAnalysisExperimentData) p;
				// The same range check is applied to the recovery service level.
				if (!ValidationUtil.valueBetweenZeroAndOne(gfaData.getRecoveryServiceLevel())) {
					return error(ValidationFieldRuleFactory_RISK_ANALYSIS_MAX_COEFFICIENT_VALIDATION);
				}
				return ok();
			};

		case LINEAR_SITE_CONSTRAINT_MIN_SAFETY_BOUNDS_ERROR:
			return (Scenario s, LinearSiteConstraint p, String f, Object v, boolean isPle) -> {
				// A safety stock below 1e-6 counts as unset, so the min is not compared with it.
				// Example: min 5 with safety 0 passes, and min 5 with safety 3 fails.
				return (p.getMinStock() > p.getSafetyStock() && p.getSafetyStock() >= 1.e-6)
						? ValidationUtil.errorMinMax("minStock", "safetyStock")
						: ok();
			};
		case LINEAR_SITE_CONSTRAINT_MIN_MAX_BOUNDS_ERROR:
			// Same pattern, with max stock as the bound: a max below 1e-6 is read as unlimited.
			return (Scenario s, LinearSiteConstraint p, String f, Object v, boolean isPle) -> {
				return (p.getMinStock() > p.getMaxStock() && p.getMaxStock() >= 1.e-6)
						? ValidationUtil.errorMinMax("minStock", "maxStock") : Status.ok();
			};
		case LINEAR_SITE_CONSTRAINT_SAFETY_MAX_BOUNDS_ERROR:
			// Safety stock may not exceed a set max stock; a max of about zero again disables the
			// check.
			return (Scenario s, LinearSiteConstraint p, String f, Object v, boolean isPle) -> {
				return (p.getSafetyStock() > p.getMaxStock() && p.getMaxStock() >= 1.e-6)
						? ValidationUtil.errorMinMax("safetyStock", "maxStock") : Status.ok();
			};
		case ASSETS_CONSTRAINT_BOUNDS_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Equal minimum and maximum site counts pass. Only min greater than max fails.
				return ((AssetsConstraint) p).getMinSites() <= ((AssetsConstraint) p).getMaxSites() ? Status.ok()
						: error(ValidationUtil_The_min_value_must_not_exceed_the_max_value);
			};
		case TRANSPORTATION_COST_CALCULATOR_FIXED_DISTANCE_BOUNDS_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Each distance-range calculator must have a lower limit no greater than its upper
				// limit. The three cases differ only in the cast.
				return ((TransportationCostCalculatorFixedDistanceRange) p).getLowerLimit() <= ((TransportationCostCalculatorFixedDistanceRange) p)
						.getUpperLimit() ? Status.ok() : error(ValidationFieldRuleFactory_TRANSPORTATION_COST_CALCULATOR_BOUNDS_ERROR);
			};
		case TRANSPORTATION_COST_CALCULATOR_DYNAMIC_DISTANCE_BOUNDS_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Same bound check for the volume-distance range calculator.
				return ((TCCVolumeDistanceRange) p).getLowerLimit() <= ((TCCVolumeDistanceRange) p)
						.getUpperLimit() ? Status.ok() : error(ValidationFieldRuleFactory_TRANSPORTATION_COST_CALCULATOR_BOUNDS_ERROR);
			};
		case TRANSPORTATION_COST_CALCULATOR_MIXED_DISTANCE_BOUNDS_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Same bound check for the combined volume-and-distance range calculator.
				return ((TCCVolumeAndDistanceRange) p).getLowerLimit() <= ((TCCVolumeAndDistanceRange) p)
						.getUpperLimit() ? Status.ok() : error(ValidationFieldRuleFactory_TRANSPORTATION_COST_CALCULATOR_BOUNDS_ERROR);
			};
		case INVENTORY_POLICY_MIN_MAX_BOUNDS_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Min equal to max is allowed for min/max inventory policies.
				return ((InventoryPolicyMinMax) p).getMin() <= ((InventoryPolicyMinMax) p).getMax() ? Status.ok()
						: error(ValidationFieldRuleFactory_INVENTORY_POLICY_MIN_MAX_BOUNDS_ERROR);
			};
		case INVENTORY_POLICY_MIN_MAX_SS_BOUNDS_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Same check for the min/max policy with safety stock, with its own message key.
				return ((InventoryPolicyMinMaxSafetyStock) p).getMin() <= ((InventoryPolicyMinMaxSafetyStock) p)
						.getMax() ? Status.ok()
								: error(ValidationFieldRuleFactory_INVENTORY_POLICY_MIN_MAX_SS_BOUNDS_ERROR);
			};
		case EVENT_TRIGGER_BOUNDS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// p is the event being checked; its own trigger is compared with it in
				// eventTriggerBoundsValidation.
				return eventTriggerBoundsValidation((Event) p);
			};
		case EXPERIMENT_PERIODS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				IExperimentData experimentData = (IExperimentData) p;
				// Applies only when periods are selected and both periods are set. compareTo on
				// the periods decides the order, and a start period ordered after the end period
				// fails.
				if (experimentData.getTimeTypeStart() == ExperimentTimeType.SelectedPeriods
						&& experimentData.getStartPeriod() != null && experimentData.getEndPeriod() != null
						&& experimentData.getStartPeriod().compareTo(experimentData.getEndPeriod()) > 0) {
					return error(ValidationFieldRuleFactory_EXPERIMENT_PERIODS_VALIDATION);
				} else if (experimentData instanceof CostToServeData) {
					CostToServeData ctsData = (CostToServeData) experimentData;
					if (ctsData.getCalculationMode() == CalculationMode.OPTIMIZATION && ctsData.getStartPeriod() == null) {
						// The lambda argument supplies a second message key that goes with the
						// error, here the cost-to-serve settings key.
						return error(ValidationFieldRuleFactory_COST_TO_SERVE_specify_experiment_duration,
								o -> ValidationFieldRuleFactory_COST_TO_SERVE_calc_result_of_settings);
					}
				}

				return Status.ok();
			};
		case EXPERIMENT_START_END_DATES_VALIDATION:
			return (Scenario s, IExperimentData experimentData, String f, Object v, boolean isPle) -> {
				// Builds a message of the form "<start kind> must precede or match <end kind>"
				// from the start and end time types. Example: SelectedDates start and
				// SelectedPeriods end give the start-date text, the linking phrase and the
				// end-period text.
				if (experimentData.getActualStartDate().isAfter(experimentData.getActualStopDate())) {
					StringBuilder sb = new StringBuilder();
					switch (experimentData.getTimeTypeStart()) {
					case SelectedDates:
						sb.append(ValidationFieldRuleFactory_Start_date);
						break;
					case InitialState:
						sb.append(ValidationFieldRuleFactory_Initial_state_date);
						break;
					case AllPeriods:
						sb.append(ValidationFieldRuleFactory_Scenario_start_date);
						break;
					case SelectedPeriods:
						sb.append(ValidationFieldRuleFactory_Selected_period_start_date);
						break;
					}
					sb.append(" " + ValidationFieldRuleFactory_must_preceed_or_match + " ");
					switch (experimentData.getTimeTypeEnd()) {
					case SelectedDates:
						sb.append(ValidationFieldRuleFactory_end_date);
						break;
					case InitialState:
						// An end time type of InitialState is reported by its own message and
						// replaces the composed sentence.
						return error(ValidationFieldRuleFactory_Experiment_end_cannot_be_defined_as_Initial_state);
					case AllPeriods:
						sb.append(ValidationFieldRuleFactory_scenario_end_date);
						break;
					case SelectedPeriods:
						sb.append(ValidationFieldRuleFactory_end_period);
						break;
					}
					return error(sb.toString());
				}

				return ok();
			};

		case EXPERIMENT_START_DATE_VALIDATION:
			return (Scenario s, IExperimentData experimentData, String f, Object v, boolean isPle) -> {
				// The experiment may not begin before the scenario's start date-time.
				if (experimentData.getActualStartDate().isBefore(s.getStartDateTime())) {
					return error(ValidationFieldRuleFactory_EXPERIMENT_START_DATE_VALIDATION);
				}
				return ok();
			};

		case EXPERIMENT_END_DATE_VALIDATION:
			return (Scenario s, IExperimentData experimentData, String f, Object v, boolean isPle) -> {
				// The experiment may not end after the scenario's end date-time.
				if (experimentData.getActualStopDate().isAfter(s.getEndDateTime())) {
					return error(ValidationFieldRuleFactory_EXPERIMENT_END_DATE_VALIDATION);
				}
				return ok();
			};

		case EXPERIMENT_ROUTES_PRECISION_UNIT_CONVERSION_EXIST_VALIDATION:
			return (Scenario s, SimulationData simulationData, String f, Object v, boolean isPle) -> {
				try {
					// A trial conversion of 1.0 in the routes precision unit to kilometres. A
					// RuntimeException means there is no usable conversion, and its message
					// becomes the error text.
					simulationData.getScenario().getUnitConverter().convertToKM(1.0, simulationData.getRoutesPrecisionUnit());
				} catch (RuntimeException e) {
					return error(e.getMessage());
				}
				return ok();
			};

		case EXPERIMENT_INITIAL_STATE_DATE_VALIDATION:
			return (Scenario s, IExperimentData experimentData, String f, Object v, boolean isPle) -> {
				// Only experiments that start from an initial state are checked. A start before
				// the scenario start is then an error.
				if (experimentData.getTimeTypeStart() == ExperimentTimeType.InitialState
						&& experimentData.getActualStartDate().isBefore(s.getStartDateTime())) {
					return error(ValidationFieldRuleFactory_EXPERIMENT_INITIAL_STATE_DATE_VALIDATION);
				}
				return ok();
			};
		case EXPERIMENT_DATES_VALIDATION:
			return (s, p, f, v, isPle) -> {
				IExperimentData experimentData = (IExperimentData) p;
				ExperimentTimeType timeType = experimentData.getTimeTypeStart();
				// In SelectedDates mode the checks run in order and the first failure wins. The
				// start must not follow the stop, must not precede the scenario start, and the
				// stop must not fall after the scenario end.
				switch (timeType) {
				case SelectedDates:
					if (experimentData.getActualStartDate().isAfter(experimentData.getActualStopDate())) {
						return error(ValidationFieldRuleFactory_Start_date_must_precede_End_date);
					} else if (experimentData.getActualStartDate().isBefore(s.getStartDateTime())) {
						return error(ValidationFieldRuleFactory_Start_date_must_match_or_follow_scenarios_start_date);
					} else if (experimentData.getActualStopDate().isAfter(s.getEndDateTime())) {
						return error(ValidationFieldRuleFactory_End_date_must_preceed_or_match_scenario_end_date,
								format(s.getEndDateTime()));
					}
					break;
				case InitialState:
					// In InitialState mode the stop must not precede the initial state's date-time
					// and must not pass the scenario end. The case has no break, but it falls into
					// default, which only breaks, so the result is the same.
					if (experimentData.getActualStopDate().isBefore(experimentData.getInitialState().getDateTime())) {
						return error(ValidationFieldRuleFactory_End_date_must_not_preceed_initial_state_date);
					} else if (experimentData.getActualStopDate().isAfter(s.getEndDateTime())) {
						return error(ValidationFieldRuleFactory_End_date_must_preceed_or_match_scenario_end_date,
								format(s.getEndDateTime()));
					}
				default:
					break;
				}
				return Status.ok();
			};
		case GFA_TRANSPORTATION_COEFFICIENT_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				AGFAData gfaData = (AGFAData) p;
				// The transport coefficient must lie in the zero-to-one range checked by
				// valueBetweenZeroAndOne.
				if (!ValidationUtil.valueBetweenZeroAndOne(gfaData.getToSiteTranspCoeff())) {
					return error(ValidationFieldRuleFactory_value_must_be_set_between_0_and_100,
							property());
				}
				return ok();
			};
		case PROCESSING_DATA_TYPE_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// In-order and out-order processing cannot be measured in Shipment or Vehicle
				// units. Any other type or unit combination passes.
				return (((ProcessingData) p).getType() == Type.InOrderProc
						|| ((ProcessingData) p).getType() == Type.OutOrderProc)
						&& (((ProcessingData) p).getUnit().getUnitType() == MeasurementUnitType.Shipment
								|| ((ProcessingData) p).getUnit().getUnitType() == MeasurementUnitType.Vehicle)
										? error(ValidationFieldRuleFactory_PROCESSING_DATA_TYPE_VALIDATION)
										: ok();
			};
		case TO_PROCESSING_TIME_UNUT_VALIDATION:
			return (Scenario s, ProcessingData p, String f, Object v, boolean isPle) -> {
				// Only time-based processing data is checked. It may not use Pcs or Order units.
				if (p instanceof ProcessingDataTime) {
					if (p.getUnit().getUnitType() == MeasurementUnitType.Pcs
							|| p.getUnit().getUnitType() == MeasurementUnitType.Order) {
						return error(ValidationFieldRuleFactory_TO_PROCESSING_TIME_UNUT_VALIDATION);
					}
				}
				return ok();
			};
		case VEEROUTE_PROCESSING_TIME_UNUT_VALIDATION:
			return (Scenario s, ProcessingData p, String f, Object v, boolean isPle) -> {
				// The same time-based processing, under the other rule set, may not use Shipment
				// or Vehicle units instead.
				if (p instanceof ProcessingDataTime) {
					if (p.getUnit().getUnitType() == MeasurementUnitType.Shipment
							|| p.getUnit().getUnitType() == MeasurementUnitType.Vehicle) {
						return error(ValidationFieldRuleFactory_VEEROUTE_PROCESSING_TIME_UNUT_VALIDATION);
					}
				}
				return ok();
			};
		case VEEROUTE_PROCESSING_TIME_OPERATION_TYPE_VALIDATION:
			return (Scenario s, ProcessingData p, String f, Object v, boolean isPle) -> {
				if (p instanceof ProcessingDataTime) {
					// For time-based processing on a group, the flat destinations are scanned. A
					// customer inside a group that uses outbound shipment processing fails, and
					// the processing name is appended to the message.
					if (p.getFacility().isGroup()) {
						IFacilityGroup fg = (IFacilityGroup) p.getFacility();
						// The type test sits inside the filter, so the count is non-zero only when
						// the type is OutShipmProc and at least one flat destination is a
						// CustomerData.
						long customersCount = fg.getFlatDestinations().stream()
								.filter(f1 -> (f1 instanceof CustomerData) && p.getType() == Type.OutShipmProc).count();
						if (customersCount > 0) {
							return error(
									ValidationFieldRuleFactory_Outbound_shipping_type_is_not_supported_for_Customers_in_group
											+ p.getName());
						}
					} else {
						// A single customer with outbound shipment processing fails with the
						// non-group message.
						if (p.getFacility() instanceof CustomerData && p.getType() == Type.OutShipmProc) {
							return error(
									ValidationFieldRuleFactory_Outbound_shipping_type_is_not_supported_for_Customers);
						}
					}
					// The second pair of checks rejects inbound shipment processing on sites.
					// Groups are again scanned through their flat destinations.
					if (p.getFacility().isGroup()) {
						IFacilityGroup fg = (IFacilityGroup) p.getFacility();
						long sitesCount = fg.getFlatDestinations().stream()
								.filter(f1 -> (f1 instanceof SiteData) && p.getType() == Type.InShipmProc).count();
						if (sitesCount > 0) {
							return error(
									ValidationFieldRuleFactory_Receiving_operation_type_is_not_supported_for_Sites_in_group
											+ p.getName());
						}
					} else {
						if (p.getFacility() instanceof SiteData && p.getType() == Type.InShipmProc) {
							return error(
									ValidationFieldRuleFactory_Inbound_shipping_type_is_not_supported_for_Sites);
						}
					}
				}
				return ok();
			};
		case TO_OPERATING_HOURS_TYPE_VALIDATION:
			return (Scenario s, OperatingHours p, String f, Object v, boolean isPle) -> {
				// Receiving hours on a group warn when the group's flat destinations hold no
				// customer. Receiving hours on a single site warn directly.
				if (p.getOperatingType() == OperatingType.Receiving) {
					if (p.getFacility().isGroup()) {
						IFacilityGroup fg = (IFacilityGroup) p.getFacility();
						long customersCount = fg.getFlatDestinations().stream()
								.filter(f1 -> (f1 instanceof CustomerData)).count();
						if (customersCount == 0) {
							return warning(
									ValidationFieldRuleFactory_No_Customers_found_for_operating_with_Receiving_type_in_group, p.getName());
						}
					} else {
						if (p.getFacility() instanceof SiteData) {
							return warning(
									ValidationFieldRuleFactory_Receiving_operation_type_is_not_supported_for_Sites);
						}
					}
				}
				// Shipping hours on a group warn when its flat sources hold no site, and shipping
				// hours on a single customer warn. A receiving warning above returns before this
				// is reached.
				if (p.getOperatingType() == OperatingType.Shipping) {
					if (p.getFacility().isGroup()) {
						IFacilityGroup fg = (IFacilityGroup) p.getFacility();
						long sitesCount = fg.getFlatSources().stream().filter(f1 -> f1 instanceof SiteData).count();
						if (sitesCount == 0) {
							return warning(
									ValidationFieldRuleFactory_No_Sites_found_for_operating_with_Receiving_type_in_group,
									p.getFacility().getName());
						}
					} else {
						if (p.getFacility() instanceof CustomerData) {
							return warning(
									ValidationFieldRuleFactory_Shipping_operation_type_is_not_supported_for_Customers);
						}
					}
				}
				return ok();
			};

		case VEEROUTE_MAX_DRIVER_TIME_VALIDATION:
			return (s, p, f, v, isPle) -> {
				Double value = (Double) v;
				// Values above 1440.0 fail and 1440.0 itself passes. The limit is formatted for
				// the user and passed as the message argument.
				if (value > 1440.0) {
					return error(ValidationFieldRuleFactory_VEEROUTE_MAX_DRIVER_TIME_VALIDATION, format(1440.0));
				}
				return ok();
			};

		case VEEROUTE_MAX_OPTIMIZATION_TIME_VALIDATION:
			return (s, p, f, v, isPle) -> {
				// Always ok: the optimization time is not constrained by this rule.
				return ok();
			};

		case REGULAR_POLICY_PERIODIC_ENABLED_VALIDATION:
			return (Scenario s, InventoryPolicy p, String f, Object periodic, boolean isPle) -> {
				// periodic is v unboxed to a boolean. isAssignableFrom is true when the policy's
				// custom type class equals a regular policy class or is a supertype of it, and
				// such a policy must have periodic enabled.
				return !((Boolean) periodic) && (p.getCustomTypeClass().isAssignableFrom(InventoryPolicyRegular.class)
						|| p.getCustomTypeClass().isAssignableFrom(InventoryPolicyRegularSafetyStock.class))
								? error(ValidationFieldRuleFactory_REGULAR_POLICY_PERIODIC_ENABLED_VALIDATION)
								: ok();
			};
		case INVENTORY_POLICY_PERIOD_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// A period of zero or less is an error for periodic policies, where the period is
				// used. For non-periodic ones it is only a warning.
				if (((InventoryPolicy) p).getPeriod() <= 0) {
					if (((InventoryPolicy) p).isPeriodic()) {
						return error(ValidationFieldRuleFactory_for_periodic_inventory_policy_must_be_greater_than_zero,
								property());
					} else {
						return warning(ValidationFieldRuleFactory_Period_must_be_greater_than_zero);
					}
				}
				return ok();
			};
		case PATHS_PERIOD_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// A non-positive aggregation period is an error when orders are aggregated and
				// only a warning otherwise.
				if (((PathData) p).getAggregationPeriod() <= 0) {
					if (((PathData) p).isAggregateOrders()) {
						return error(ValidationFieldRuleFactory_value_must_be_greater_than_zero,
								property());
					} else {
						return warning(ValidationFieldRuleFactory_value_must_be_greater_than_zero,
								property());
					}
				}
				return ok();
			};
		case PATHS_MIN_LOAD_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// A min load outside the zero-to-one range is an error for FTL paths and a warning
				// for every other transportation policy.
				if (!ValidationUtil.valueBetweenZeroAndOne(((PathData) p).getMinLoad())) {
					if (((PathData) p).getTransportationPolicy() == TransportationPolicy.FTL) {
						return error(
								ValidationFieldRuleFactory_value_must_be_set_between_0_and_1,
								property());
					} else {
						return warning(
								ValidationFieldRuleFactory_value_must_be_set_between_0_and_1,
								property());
					}
				}
				return ok();
			};
		case PATHS_FTL_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// An FTL path whose vehicle type has a capacity below 1e-7, effectively zero,
				// fails. A path without a vehicle type is left to
				// PATH_TRANSPORTATION_POLICY_VALIDATION.
				if (((PathData) p).getTransportationPolicy() == TransportationPolicy.FTL
						&& ((PathData) p).getVehicleType() != null
						&& ((PathData) p).getVehicleType().getCapacity() < 1.e-7
						&& ((PathData) p).getVehicleType() != null) {
					return error(ValidationFieldRuleFactory_PATHS_FTL_VALIDATION,
							property());
				}
				return ok();
			};
		case FIXED_VALUE_LINEAR_FLOW_CONSTR_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// A negative fixed value is an error when the constraint is fixed and a warning
				// otherwise. Zero passes in both cases.
				if (((LinearFlowConstraint) p).getFixedValue() < 0) {
					if (((LinearFlowConstraint) p).isFixed()) {
						return error(ValidationFieldRuleFactory_value_must_be_greater_than_zero,
								property());
					} else {
						return warning(ValidationFieldRuleFactory_value_must_be_greater_than_zero,
								property());
					}
				}
				return ok();
			};
		case FIXED_VALUE_LINEAR_SITE_CONSTR_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Same fixed-value rule for site constraints.
				if (((LinearSiteConstraint) p).getFixedValue() < 0) {
					if (((LinearSiteConstraint) p).isFixed()) {
						return error(ValidationFieldRuleFactory_value_must_be_greater_than_zero,
								property());
					} else {
						return warning(ValidationFieldRuleFactory_value_must_be_greater_than_zero,
								property());
					}
				}
				return ok();
			};
		case FIXED_VALUE_PRODUCTION_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Same fixed-value rule for production policies.
				if (((ProductionPolicy) p).getFixedValue() < 0) {
					if (((ProductionPolicy) p).isFixed()) {
						return error(ValidationFieldRuleFactory_value_must_be_greater_than_zero,
								property());
					} else {
						return warning(ValidationFieldRuleFactory_value_must_be_greater_than_zero,
								property());
					}
				}
				return ok();
			};
		case PATH_DATA_AND_FACILITY_GATES_VEHICLE_TYPE_VALIDATION:
			return (Scenario s, PathData p, String f, Object v, boolean isPle) -> {
				// A path with an explicit vehicle type needs no gate check. Only paths without one
				// are compared against the facility gates.
				if (p.getVehicleType() != null) {
					return Status.ok();
				}
				// Collects, per gate type, every facility that has such a gate. A gate on a group
				// counts for all of the group's flat sources and destinations.
				Map<FacilityGateType, Set<IFacilityData>> sitesByGateType = new HashMap<>();
				s.getPersistablesInclParentFilterExcluded(FacilityGateData.class).forEach(gate -> {
					IFacilityData facilityData = gate.getFacility();
					FacilityGateType gateType = gate.getGateType();
					if (sitesByGateType.get(gateType) == null) {
						sitesByGateType.put(gateType, new HashSet<>());
					}
					Set<IFacilityData> facilities = sitesByGateType.get(gateType);
					if (facilityData.isGroup()) {
						AFacilityGroup facilityGroup = (AFacilityGroup) facilityData;
						facilities.addAll(facilityGroup.getFlatSources());
						facilities.addAll(facilityGroup.getFlatDestinations());
					} else {
						facilities.add(facilityData);
					}
					sitesByGateType.put(gateType, facilities);
				});
				Set<IFacilityData> facilitiesInPath = new HashSet<>();
				// Loading and multifunctional gates count when the facility's location is among
				// the path's origins. Unloading and multifunctional gates count when it is among
				// the destinations.
				for (FacilityGateType gateType : sitesByGateType.keySet()) {
					Set<IFacilityData> facilitiesWithGates = sitesByGateType.get(gateType);
					facilitiesWithGates.forEach(facility -> {
						if ((gateType == FacilityGateType.LoadingGate
								|| gateType == FacilityGateType.MultifunctionalGate)
								&& p.getFrom().contains(facility.getLocation())) {
							facilitiesInPath.add(facility);
						}
						if ((gateType == FacilityGateType.UnloadingGate
								|| gateType == FacilityGateType.MultifunctionalGate)
								&& p.getTo().contains(facility.getLocation())) {
							facilitiesInPath.add(facility);
						}
					});
				}
				// Each facility found appears once in the warning, because the result is a set.
				if (facilitiesInPath.size() > 0) {
					StringBuilder warningMessage = new StringBuilder();
					warningMessage.append(ValidationFieldRuleFactory_Vehicle_Type_of_Path_is_Empty_but_facilities_in_this_Path_have_Gates).append("\n")
							.append(ValidationFieldRuleFactory_Gate_rules_may_not_work_for_following_facilities).append(":\n");
					// Names are sorted in natural order with null names last, then joined with ",
					// ", so the warning text does not depend on hash set order.
					warningMessage.append(facilitiesInPath.stream()
							.sorted(Comparator.comparing(IPersistable::getName,
									Comparator.nullsLast(Comparator.naturalOrder())))
							.map(IPersistable::getName).collect(Collectors.joining(", ")));
					return Status.warning(warningMessage.toString());
				}
				return Status.ok();
			};

		case FACILITY_EXPENCE_TIME_UNIT_VALIDATION:
			return (Scenario s, AFacilityExpense p, String f, Object v, boolean isPle) -> {
				// The field must be defined only when the expense type is measured per time unit.
				// Otherwise an empty value is accepted.
				if (p.getExpenseType().isTimeUnit()) {
					if (ValidationUtil.isUndefinedValue(v)) {
						return error(ValidationFieldRuleFactory_property_is_not_defined, property());
					}
				}
				return ok();
			};
		case FACILITY_EXPENCE_PRODUCT_UNIT_VALIDATION:
			return (Scenario s, AFacilityExpense p, String f, Object v, boolean isPle) -> {
				// The same condition for expense types measured per product unit.
				if (p.getExpenseType().isProductUnit()) {
					if (ValidationUtil.isUndefinedValue(v)) {
						return error(ValidationFieldRuleFactory_property_is_not_defined, property());
					}
				}
				return ok();
			};
		case INDICATOR_CONSTRAINT_EQUAL_IF_THEN_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Fails only when both ranges are set and are the same object. Two distinct but
				// equal range objects pass.
				return ((IndicatorConstraint) p).getIfRange() != null && ((IndicatorConstraint) p).getThenRange() != null
						&& ((IndicatorConstraint) p).getIfRange() == ((IndicatorConstraint) p).getThenRange()
								? error(ValidationFieldRuleFactory_INDICATOR_CONSTRAINT_EQUAL_IF_THEN_VALIDATION)
								: ok();
			};
		case MEASUREMENT_UNIT_TO_UNIT_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// A conversion rule from a unit to the same unit instance is rejected.
				return ((MeasurementUnitsConversionRule) p).getUnitFrom() == ((MeasurementUnitsConversionRule) p).getUnitTo()
						? error(ValidationFieldRuleFactory_MEASUREMENT_UNIT_TO_UNIT_VALIDATION)
						: ok();
			};
		case VARIATION_MULTIPLE_LINK_LIST_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Other variator types pass. A multiple link list needs at least one value, and
				// maxValues may not exceed the list size: 3 values with maxValues 4 fail.
				if (v instanceof MultipleLinkListVariator) {
					int listSize = ((MultipleLinkListVariator) v).getValues().size();
					if (listSize == 0) {
						return error(
								ValidationFieldRuleFactory_List_of_variations_should_contain_at_least_one_object);
					}
					if (((MultipleLinkListVariator) v).getMaxValues() > listSize) {
						return error(ValidationFieldRuleFactory_Max_values_must_be_less_or_equal_than_variations_list_size);
					}
				}
				return ok();
			};
		case VARIATION_LINKED_LIST_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Only LinkListVariator values are checked, and an empty value list fails.
				return v instanceof LinkListVariator
						&& ((LinkListVariator) v).getValues().size() == 0
								? error(ValidationFieldRuleFactory_VARIATION_LINKED_LIST_VALIDATION)
								: ok();
			};
		case VARIATION_CUSTOM_TYPE_PARAMETER_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// An accessor whose value is null fails. The message names the accessed object
				// through its toString.
				if (v instanceof CustomTypeParameterAccessor) {
					CustomTypeParameterAccessor<?> accessor = (CustomTypeParameterAccessor<?>) (v);
					return accessor.getValue() == null
							? error(ValidationFieldRuleFactory_VARIATION_CUSTOM_TYPE_PARAMETER_VALIDATION, accessor.getObject().toString())
							: ok();
				} else {
					return ok();
				}
			};
		case PRODUCT_FLOWS_IDENTICAL_DESTINATION_SOURCE_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Missing ends pass. Groups are flattened: sources through getFlatSources and
				// destinations through getFlatDestinations.
				ISourceData source = ((LinearFlowConstraint) p).getSource();
				IDestinationData destination = ((LinearFlowConstraint) p).getDestination();
				if (source == null || destination == null) {
					return ok();
				}
				Set<IPersistable> flatSources = new HashSet<>();
				if (source.isGroup()) {
					flatSources.addAll(((IFacilityGroup) source).getFlatSources());
				} else {
					flatSources.add(source);
				}
				Set<IPersistable> flatDestinations = new HashSet<>();
				if (destination.isGroup()) {
					flatDestinations.addAll(((IFacilityGroup) destination).getFlatDestinations());
				} else {
					flatDestinations.add(destination);
				}
				// Fails only when both sides reduce to the same single non-null facility. A
				// one-member group whose member equals the destination is treated like that
				// facility.
				if (flatSources.size() == 1 && flatDestinations.size() == 1 && !flatSources.contains(null)
						&& !flatDestinations.contains(null)
						&& flatSources.containsAll(flatDestinations)) {
					return error(ValidationFieldRuleFactory_PRODUCT_FLOWS_IDENTICAL_DESTINATION_SOURCE_ERROR);
				}
				return ok();
			};
		case ACCOUNT_AT_LEAST_ONE_SITE_EXISTS_VALIDATION:
			return (s, p, f, v, isPle) -> {
				if (v instanceof IFacilityGroup) {
					// For a group value, the field is read again through reflection on p's class
					// using the field name f. Its DC and factory members must form a non-empty
					// set.
					Field field = ReflectionUtil.getField(f, p.getClass());
					Object group = ReflectionUtil.getFieldValue(field, p);
					Set<FacilityData> flatFacilitiesSet = PersistableUtilities.getFlatFacilitiesSet((IFacilityData) group,
							new FacilityType[] { FacilityType.DC, FacilityType.FACTORY });
					if (flatFacilitiesSet == null || flatFacilitiesSet.size() == 0) {
						return error(
								ValidationFieldRuleFactory_ACCOUNT_AT_LEAST_ONE_SITE_EXISTS_VALIDATION);
					}
				} else if (v instanceof List<?>) {
					// For a list value, groups are expanded into their sources and destinations
					// and plain entries are added as they are. At least one of the results must be
					// a SiteData.
					Set<IPersistable> flatFacilities = new HashSet<>();
					((List<?>) v).forEach(e -> {
						if (e instanceof IFacilityGroup) {
							flatFacilities.addAll(((IFacilityGroup) e).getFlatSources());
							flatFacilities.addAll(((IFacilityGroup) e).getFlatDestinations());
						} else {
							flatFacilities.add((IPersistable) e);
						}
					});
					if (flatFacilities.stream().filter(o -> o instanceof SiteData).count() == 0) {
						return error(
								ValidationFieldRuleFactory_ACCOUNT_AT_LEAST_ONE_SITE_EXISTS_VALIDATION);
					}
				}
				return ok();
			};
		case SOURCES_LIST_EMPTY_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// A group must have at least one flat source. A list is flattened the same way and
				// must not come out empty; other value types pass.
				if (v instanceof IFacilityGroup) {
					if (((IFacilityGroup) v).getFlatSources().size() == 0) {
						return error(
								ValidationFieldRuleFactory_SOURCES_LIST_EMPTY_VALIDATION);
					}
				} else if (v instanceof List<?>) {
					Set<IPersistable> flatSources = new HashSet<>();
					((List<?>) v).forEach(e -> {
						if (e instanceof IFacilityGroup) {
							flatSources.addAll(((IFacilityGroup) e).getFlatSources());
						} else {
							flatSources.add((IPersistable) e);
						}
					});
					if (flatSources.size() == 0) {
						return error(
								ValidationFieldRuleFactory_SOURCES_LIST_EMPTY_VALIDATION);
					}
				}
				return ok();
			};
		case DESTINATIONS_LIST_EMPTY_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Mirror of the sources rule, using flat destinations. The set is named
				// flatSources, but it holds destinations here.
				if (v instanceof IFacilityGroup) {
					if (((IFacilityGroup) v).getFlatDestinations().size() == 0) {
						return error(
								ValidationFieldRuleFactory_DESTINATIONS_LIST_EMPTY_VALIDATION);
					}
				} else if (v instanceof List<?>) {
					Set<IPersistable> flatSources = new HashSet<>();
					((List<?>) v).forEach(e -> {
						if (e instanceof IFacilityGroup) {
							flatSources.addAll(((IFacilityGroup) e).getFlatDestinations());
						} else {
							flatSources.add((IPersistable) e);
						}
					});
					if (flatSources.size() == 0) {
						return error(
								ValidationFieldRuleFactory_DESTINATIONS_LIST_EMPTY_VALIDATION);
					}
				}
				return ok();
			};
		case START_END_DATES_VALIDATION_OPERATING_HOURS:
			return (Scenario s, OperatingHours p, String f, Object v, boolean isPle) -> {
				// The end time v must be strictly after the start time. Equal times fail, and so
				// does a window that crosses midnight such as 22:00 to 02:00.
				var localDateTimeEnd = (LocalTime) v;
				var timeWindowStartHours = p.getStartTime();
				if (!localDateTimeEnd.isAfter(timeWindowStartHours)) {
					return error(
							ValidationFieldRuleFactory_START_END_DATES_VALIDATION_OPERATING_HOURS);
				}
				return ok();
			};
		case START_END_DATES_VALIDATION_SHIPPING:
			return (Scenario s, ShippingPolicy p, String f, Object v, boolean isPle) -> {
				// The same strict ordering is applied to shipping policy times.
				final LocalTime localDateTimeEnd = (LocalTime) v;
				final LocalTime timeWindowStartHours = p.getStartTime();
				if (!localDateTimeEnd.isAfter(timeWindowStartHours)) {
					return error(
							ValidationFieldRuleFactory_START_END_TIMES_VALIDATION);
				}
				return ok();
			};
		case START_END_TIME_VALIDATION_TIME_WINDOWS_VALIDATION:
			return (Scenario s, TimeWindow p, String f, Object v, boolean isPle) -> {
				// The same strict ordering is applied to time window times.
				var localDateTimeEnd = (LocalTime) v;
				var timeWindowStartHours = p.getStartTime();
				if (!localDateTimeEnd.isAfter(timeWindowStartHours)) {
					return error(
							ValidationFieldRuleFactory_START_END_TIMES_VALIDATION);
				}
				return ok();
			};
		case EVENT_START_END_DATES_VALIDATION:
			return (Scenario s, Event p, String f, Object v, boolean isPle) -> {
				var occurrence = (Occurrence) v;
				// Only random occurrences have a date range to check. The occurrence time is then
				// cast to DatePair, and an end before the start fails while equal dates pass.
				if (occurrence.getType() != OccurrenceType.Random) {
					return ok();
				}
				var occurrenceTime = (DatePair) p.getOccurrenceTime();
				if (occurrenceTime.getEnd().isBefore(occurrenceTime.getStart())) {
					return error(
							ValidationFieldRuleFactory_START_END_DATES_EQUAL_ALLOWED_VALIDATION);
				}
				return ok();
			};
		case SOURCING_TYPE_PARAMETERS_VALIDATION:
			return (s, p, f, v, isPle) -> {
				// A split-ratio sourcing type fails when any entry has a negative ratio. Zero
				// ratios are allowed.
				if (((SourcingData) p).getCustomTypeInstance() instanceof SourcingTypeMultipleSplitRatio) {
					var splitRatioType = (SourcingTypeMultipleSplitRatio) ((SourcingData) p)
							.getCustomTypeInstance();
					if (splitRatioType.getEntries()
							.stream()
							.filter(e -> e.getRatio() < 0)
							.count() > 0) {
						return error(
								ValidationFieldRuleFactory_SOURCING_TYPE_PARAMETERS_VALIDATION);
					}
				}
				return ok();
			};
		case CORRECT_FACILITY_WINDOW_TYPE_TIME_WINDOWS_VALIDATION:
			return (s, p, f, v, isPle) -> {
				// Without a facility there is nothing to compare the window type against.
				if (((TimeWindow) p).getFacility() == null) {
					return ok();
				}
				switch ((TimeWindowType) v) {
				case ALL_OPERATIONS:
					return Status.ok();
				case PRODUCTION:
					// Production windows on a group pass if any flat facility is a factory. On a
					// single facility, that facility must be a factory.
					if (((TimeWindow) p).getFacility().isGroup()) {
						Set<FacilityType> facilityTypes = ((AFacilityGroup) ((TimeWindow) p).getFacility())
								.getFlatFacilities()
								.stream()
								.map(IFacilityData::getFacilityType)
								.collect(Collectors.toSet());
						return facilityTypes.contains(FacilityType.FACTORY)
								? ok()
										: warning(ValidationFieldRuleFactory_PRODUCING_TIME_WINDOW_NOT_FOR_FACTORY_VALIDATION);
					}
					return ((TimeWindow) p).getFacility().getFacilityType() == FacilityType.FACTORY
							? ok()
									: warning(ValidationFieldRuleFactory_PRODUCING_TIME_WINDOW_NOT_FOR_FACTORY_VALIDATION);
				case LOADING_AND_DISPATCHING:
					if (((TimeWindow) p).getFacility().isGroup()) {
						List<FacilityType> facilityTypes = ((AFacilityGroup) ((TimeWindow) p).getFacility())
								.getFlatFacilities()
								.stream()
								.map(IFacilityData::getFacilityType)
								.filter(type -> type == FacilityType.CUSTOMER)
								.toList();
						// Loading windows warn only when every member is a customer. The count of
						// customer entries is compared with the group's full size, so one
						// non-customer member is enough to pass.
						return facilityTypes.size() == ((AFacilityGroup) ((TimeWindow) p).getFacility()).getFullSize()
								? warning(ValidationFieldRuleFactory_LOADING_TIME_WINDOW_FOR_CUSTOMER_VALIDATION)
										: ok();
					}
					return ((TimeWindow) p).getFacility().getFacilityType() != FacilityType.CUSTOMER
							? ok()
									: warning(ValidationFieldRuleFactory_LOADING_TIME_WINDOW_FOR_CUSTOMER_VALIDATION);
				case RECEIVING_AND_UNLOADING:
					if (((TimeWindow) p).getFacility().isGroup()) {
						List<FacilityType> facilityTypes = ((AFacilityGroup) ((TimeWindow) p).getFacility())
								.getFlatFacilities()
								.stream()
								.map(IFacilityData::getFacilityType)
								.filter(type -> type == FacilityType.SUPPLIER)
								.toList();
						// Receiving windows follow the same all-members rule, for suppliers.
						return facilityTypes.size() == ((AFacilityGroup) ((TimeWindow) p).getFacility()).getFullSize()
								? warning(ValidationFieldRuleFactory_UNLOADING_TIME_WINDOW_FOR_SUPPLIER_VALIDATION)
										: ok();
					}
					return ((TimeWindow) p).getFacility().getFacilityType() != FacilityType.SUPPLIER ? ok()
							: warning(ValidationFieldRuleFactory_UNLOADING_TIME_WINDOW_FOR_SUPPLIER_VALIDATION);
				case PROCESSING_ORDERS:
					if (((TimeWindow) p).getFacility().isGroup()) {
						List<FacilityType> facilityTypes = ((AFacilityGroup) ((TimeWindow) p).getFacility())
								.getFlatFacilities()
								.stream()
								.map(IFacilityData::getFacilityType)
								.filter(type -> type == FacilityType.CUSTOMER)
								.toList();
						// Order processing windows warn when a group consists only of customers,
						// or when the single facility is a customer.
						return facilityTypes.size() == ((AFacilityGroup) ((TimeWindow) p).getFacility()).getFullSize()
								? warning(
										ValidationFieldRuleFactory_PROCESSING_ORDERS_TIME_WINDOW_FOR_CUSTOMER_VALIDATION)
										: ok();
					}
					return ((TimeWindow) p).getFacility().getFacilityType() != FacilityType.CUSTOMER
							? ok()
									: warning(ValidationFieldRuleFactory_PROCESSING_ORDERS_TIME_WINDOW_FOR_CUSTOMER_VALIDATION);
				default:
					return Status.ok();
				}
			};
		case FACILITY_GATE_FACILITIES_VALIDATION:
			return (s, p, f, v, isPle) -> {
				// A gate without a facility is not checked.
				if (v == null) {
					return ok();
				}
				if (((FacilityGateData) p).getGateType() == FacilityGateType.LoadingGate) {
					if (((IFacilityData) v).isGroup()) {
						long customersAmount = ((AFacilityGroup) v).getFlatDestinations().stream()
								.filter(d -> d instanceof CustomerData).count();
						// Loading gates warn when every flat destination is a customer, or when
						// the value is the AllCustomersGroup. A group with any non-customer member
						// passes.
						if (customersAmount == ((AFacilityGroup) v).getFullSize() || v instanceof AllCustomersGroup) {
							return warning(
									ValidationFieldRuleFactory_The_group_contains_only_Customers_Customers_dont_have_Loading_gates,
									((IFacilityData) v).getName());
						}
					} else if (v instanceof CustomerData) {
						return warning(ValidationFieldRuleFactory_Customers_doesnt_have_Loading_gates,
								((IFacilityData) v).getName());
					}
				} else if (((FacilityGateData) p).getGateType() == FacilityGateType.UnloadingGate) {
					if (((IFacilityData) v).isGroup()) {
						long suppliersAmount = ((AFacilityGroup) v).getFlatSources().stream()
								.filter(d -> d instanceof SupplierData).count();
						// Unloading gates apply the same rule to suppliers, using flat sources and
						// AllSuppliersGroup.
						if (suppliersAmount == ((AFacilityGroup) v).getFullSize() || v instanceof AllSuppliersGroup) {
							return warning(
									ValidationFieldRuleFactory_The_group_contains_only_Suppliers_Suppliers_dont_have_Loading_gates,
									((IFacilityData) v).getName());
						}
					} else if (v instanceof SupplierData) {
						return warning(ValidationFieldRuleFactory_Supplier_doesnt_have_Loading_gates,
								((IFacilityData) v).getName());
					}
				}
				return ok();
			};
		case PAYMENT_TERMS_SELLER_BUYER_CONTAINS_SITE_VALIDATION:
			return (Scenario s, CashFlow p, String f, Object v, boolean isPle) -> {
				// Seller and buyer groups are reduced to their DC and factory members. Single
				// facilities are used as they are, and the buyer is cast to IFacilityData.
				ISourceData seller = p.getSeller();
				IDestinationData buyer = p.getBuyer();
				Set<IPersistable> allObjects = new HashSet<>();
				List<IFacilityData> flatSellers = new ArrayList<>();
				if (seller instanceof IFacilityGroup) {
					flatSellers.addAll(PersistableUtilities.getFlatFacilitiesSet(seller,
							FacilityType.DC, FacilityType.FACTORY));
				} else {
					flatSellers.add(seller);
				}
				List<IFacilityData> flatBuyers = new ArrayList<>();
				if (buyer instanceof IFacilityGroup) {
					flatBuyers.addAll(PersistableUtilities.getFlatFacilitiesSet(buyer, FacilityType.DC,
							FacilityType.FACTORY));
				} else {
					flatBuyers.add((IFacilityData) buyer);
				}

				// Fails when both sides reduce to the same single non-null facility. For example,
				// a seller group holding only DC X and a buyer of DC X are identical.
				if (flatSellers.size() == 1 && flatBuyers.size() == 1 && !flatSellers.contains(null)
						&& !flatBuyers.contains(null) && flatSellers.containsAll(flatBuyers)) {
					return error(ValidationFieldRuleFactory_Identical_Seller_and_Buyer_values);
				}

				// The site check uses the flattened members of groups and the facilities
				// themselves otherwise.
				if (seller instanceof IFacilityGroup) {
					allObjects.addAll(flatSellers);
				} else {
					allObjects.add(seller);
				}
				if (buyer instanceof IFacilityGroup) {
					allObjects.addAll(flatBuyers);
				} else {
					allObjects.add(buyer);
				}
				// At least one object on either side must be a SiteData, that is a DC or a
				// factory.
				if (allObjects.stream().filter(o -> o instanceof SiteData).count() == 0) {
					return error(
							ValidationFieldRuleFactory_Entry_should_contain_at_least_one_DC_or_Factory_in_Seller_or_Buyer_value);
				}

				return ok();
			};
		case DEMAND_SAME_REVENUE_VALIDATION:
			return (s, p, f, v, isPle) -> {
				// v is the whole demand table. Rows are keyed by customer, product and time
				// period, read through reflection from the class of the first row.
				PersistableList<IPersistable> persistables = (PersistableList<IPersistable>) v;
				if (persistables.size() > 0) {
					String[] fieldStrings = new String[] { "customerData", "product", "timePeriod" };
					// All rows are assumed to share the first row's class, since that class alone
					// is used to look up the key fields.
					Class<? extends IPersistable> clazz = ((PersistableList<IPersistable>) v).get(0).getClass();
					Map<String, Field> fieldsMap = new HashMap<>();
					for (String fieldName : fieldStrings) {
						Field field;
						try {
							field = ReflectionUtil.getField(fieldName, clazz);
							fieldsMap.put(fieldName, field);
						} catch (SecurityException e) {
							Status.error(ValidationFieldRuleFactory_No_such_field_in_class, fieldName,
									clazz.getSimpleName());
						}
					}
					// Find fields for key and concatenate them to get key
					// values
					Map<List<Object>, List<IPersistable>> allPersistablesByKey = new HashMap<>();
					persistables.forEach(persistable -> {
						// getPersistableUniqueRows can yield several key tuples for one row, and
						// the row is filed under each. Tuples that contain null are skipped, so
						// incomplete rows are never compared.
						Set<List<Object>> values = ValidationUtil.getPersistableUniqueRows(fieldsMap,
								persistable, true);
						for (List<Object> objectList : values) {
							if (objectList.contains(null)) {
								continue;
							}
							if (!allPersistablesByKey.containsKey(objectList)) {
								allPersistablesByKey.put(objectList, new ArrayList<>());
							}
							allPersistablesByKey.get(objectList).add(persistable);
						}
					});
					Map<List<Object>, List<IPersistable>> allPersistablesWithDiffRevenue = new HashMap<>();
					Map<List<Object>, List<IPersistable>> allPersistablesWithDiffRevenueUnit = new HashMap<>();
					allPersistablesByKey.entrySet().forEach(entry -> {
						List<IPersistable> value = entry.getValue();
						// A key shared by fewer than two rows cannot conflict.
						if (value.size() < 2) {
							return;
						}
						// The first row is the template. Example: revenues 10, 10 and 12 under one
						// key give a diff count of 1, so that key is recorded. Differences up to
						// 1e-10 are treated as equal.
						Double templateRevenue = ((DemandData) value.get(0)).getRevenue();
						long diffCount = entry.getValue().stream()
								.filter(t -> Math.abs(templateRevenue - ((DemandData) t).getRevenue()) > 1.e-10)
								.count();
						if (diffCount > 0) {
							allPersistablesWithDiffRevenue.put(entry.getKey(), value);
						}

						// Cost units are compared by reference with the template's unit, so two
						// distinct but equal unit objects count as different.
						MeasurementUnit templateUnit = ((DemandData) value.get(0)).getCostUnit();
						long diffUnitCount = entry.getValue().stream().filter(
								t -> templateUnit != ((DemandData) t).getCostUnit())
								.count();
						if (diffUnitCount > 0) {
							allPersistablesWithDiffRevenueUnit.put(entry.getKey(), value);
						}
					});

					// Each conflicting key becomes its own error, which carries the rows involved
					// and the key as text. A revenue conflict and a unit conflict under the same
					// key yield two errors.
					MultiStatus resultErrors = new MultiStatus();
					if (allPersistablesWithDiffRevenue.size() > 0) {
						allPersistablesWithDiffRevenue.entrySet().forEach(es -> {
							List<Object> fields = es.getKey();
							List<IPersistable> duplicatePersistables = es.getValue();
							Status status = error(
									ValidationFieldRuleFactory_Revenue_for_Demand_data_with_the_same_values_should_be_the_same,
									duplicatePersistables, fields.toString());
							resultErrors.add(status);
						});
					}
					if (allPersistablesWithDiffRevenueUnit.size() > 0) {
						allPersistablesWithDiffRevenueUnit.entrySet().forEach(es -> {
							List<Object> fields = es.getKey();
							List<IPersistable> duplicatePersistables = es.getValue();
							Status status = error(
									ValidationFieldRuleFactory_Revenue_Unit_for_Demand_data_with_the_same_values_should_be_the_same,
									duplicatePersistables, fields.toString());
							resultErrors.add(status);
						});
					}
					return resultErrors.getStatuses().size() > 0 ? resultErrors : Status.ok();
				}
				return Status.ok();
			};

		case INITIAL_EVENT_DATETIME_ERROR:
			return (Scenario s, InitialEvent p, String f, Object v, boolean isPle) -> {
				// An initial event dated after the initial state's date-time fails. The same
				// instant passes.
				return p.getDateTime().isAfter(p.getInitialState().getDateTime())
						? error(ValidationFieldRuleFactory_INITIAL_EVENT_DATETIME_ERROR)
						: ok();
			};

		case INITIAL_OBJECT_START_END_DATE_ERROR:
			return (Scenario s, AInitialObject p, String f, Object v, boolean isPle) -> {
				// Orders still waiting and shipments loading or unloading at gates skip the date
				// check.
				if ((p instanceof InitialOrder && p.getStatus() == OrderStatus.Waiting)
						|| p instanceof InitialShipment && (p.getStatus() == ShipmentStatus.LOADING_AT_GATES
						|| p.getStatus() == ShipmentStatus.UNLOADING_AT_GATES)) {
					return ok();
				}
				LocalDateTime initialStateDateTime = p.getInitialState().getDateTime();
				// A START date must not follow the snapshot date-time, and an END date must not
				// precede it. The formatted snapshot time is passed to the message.
				if (p.getDateType() == InitialStateDateType.START && p.getDateTime().isAfter(initialStateDateTime)) {
					return error(
							ValidationFieldRuleFactory_The_start_date_must_precede_the_initial_state_date,
							format(initialStateDateTime));
				} else if (p.getDateType() == InitialStateDateType.END && p.getDateTime().isBefore(initialStateDateTime)) {
					return error(
							ValidationFieldRuleFactory_The_end_date_must_precede_the_initial_state_date,
							format(initialStateDateTime));
				}
				return ok();
			};

		case INITIAL_ORDER_CREATION_DATE_ERROR:
			return (s, p, f, v, isPLE) -> {
				// An order creation date equal to the initial state's date-time passes.
				return !((InitialOrder) p).getOrderCreationDate().isAfter(((InitialOrder) p).getInitialState()
						.getDateTime()) ? Status.ok()
								: error(ValidationFieldRuleFactory_INITIAL_ORDER_CREATION_DATE_ERROR);
			};

		case INITIAL_ORDER_EQUAL_SOURCE_DESTINATION_ERROR:
			return (s, p, f, v, isPLE) -> {
				// Source and destination are compared by reference, and a null source always
				// passes.
				return ((AInitialObject) p).getSource() != null
						&& ((AInitialObject) p).getSource() == ((AInitialObject) p).getDestination()
								? error(ValidationFieldRuleFactory_INITIAL_ORDER_EQUAL_SOURCE_DESTINATION_ERROR)
								: Status.ok();
			};
		case INITIAL_PRODUCTION_START_END_DATE_ERROR:
			return (Scenario s, InitialProduction p, String f, Object v, boolean isPle) -> {
				// Productions that have not started carry no date to compare.
				if (!p.isProductionStarted()) {
					return ok();
				}
				LocalDateTime initialStateDateTime = p.getInitialState().getDateTime();
				// Same START and END comparison with the initial state as for other initial
				// objects, using production-specific messages.
				if (p.getDateType() == InitialStateDateType.START && p.getDateTime().isAfter(initialStateDateTime)) {
					return error(
							ValidationFieldRuleFactory_The_initial_production_start_date_must_precede_the_initial_state_date,
							format(p.getInitialState().getDateTime()));
				} else {
					if (p.getDateType() == InitialStateDateType.END
							&& p.getDateTime().isBefore(p.getInitialState().getDateTime())) {
						return error(
								ValidationFieldRuleFactory_The_initial_production_end_date_must_not_precede_the_initial_state_date,
								format(p.getInitialState().getDateTime()));
					}
				}
				return ok();
			};
		case INITIAL_SHIPMENT_ORDERS_VALIDATION:
			return (Scenario s, InitialShipment p, String f, Object v, boolean isPle) -> {
				// A shipment needs at least one product line. Each line dated after the initial
				// state is then listed, one per line, below the message header.
				if (p.getProducts().size() == 0) {
					return error(
							ValidationFieldRuleFactory_Shipment_should_have_at_least_one_order);
				}
				List<ProductQuantityDate> errorDates = new ArrayList<>();
				for (ProductQuantityDate productQuantityDate : p.getProducts()) {
					if (productQuantityDate.getDateTime().isAfter(p.getInitialState().getDateTime())) {
						errorDates.add(productQuantityDate);
					}
				}
				if (!errorDates.isEmpty()) {
					StringBuilder sb = new StringBuilder(
							ValidationFieldRuleFactory_The_following_order_creation_dates_should_precede_the_initial_state_date
							+ "\n");
					sb.append(errorDates.stream().map(ProductQuantityDate::toString)
							.collect(Collectors.joining("\n")));
					return error(sb.toString());
				} else {
					return ok();
				}
			};
		case INITIAL_SHIPMENT_PATH_EXISTANCE_VALIDATION:
			return (Scenario s, AInitialObject p, String f, Object v, boolean isPle) -> {
				// Without both ends there is no path to look for.
				FacilityData source = p.getSource();
				FacilityData destination = p.getDestination();
				if (source == null || destination == null) {
					return ok();
				}
				// A path matches when it is not excluded, its vehicle type fits, its origins
				// include the source location, its destinations include the destination location,
				// and one of its periods contains the snapshot date.
				PathData pathFromTo = s.getPathDatas().stream().filter(pd -> {
					boolean result = true;
					if (pd.getInclusionType() == InclusionType.Exclude) {
						result = false;
					}
					// For shipments, the vehicle type fits when either side leaves it null or both
					// name the same instance. Other initial objects skip this test.
					if (p instanceof InitialShipment) {
						result = result && (((InitialShipment) p).getVehicleType() == null
								|| ((InitialShipment) p).getVehicleType() == pd.getVehicleType()
								|| pd.getVehicleType() == null);
					}
					result = result
							&& pd.getFrom().contains(source.getLocation()) && pd.getTo().contains(destination.getLocation())
							&& pd.getTimePeriod().list().stream().filter(tp -> tp.contains(DateUtils
									.LocalDateTimeToDate(p.getInitialState().getDateTime()))).findAny().orElse(null) != null;
					return result;
				}).findAny().orElse(null);
				return pathFromTo != null ? Status.ok()
						: error(ValidationFieldRuleFactory_INITIAL_SHIPMENT_PATH_EXISTANCE_VALIDATION,
								source.getName(), destination.getName());
			};
		case INITIAL_STOCK_INVENTORY_EXISTANCE_VALIDATION:
			return (Scenario s, InitialStock p, String f, Object v, boolean isPle) -> {
				// Every flat site and product pair of the initial stock needs a non-excluded
				// inventory policy that covers the site and product and has a period containing
				// the snapshot date.
				List<FacilityData> sitesList = PersistableUtilities.getFlatFacilitiesList(p.getSite());
				List<Product> productList = p.getProduct().list();
				// The one-element array lets the nested lambdas record the pair that has no
				// inventory policy.
				final Pair<FacilityData, Product>[] siteProductWithNoinventory = new Pair[1];
				sitesList.forEach(site -> {
					productList.forEach(product -> {
						InventoryPolicy inventoryPolicy = s.getInventoryPolicies().stream().filter(policy -> {
							return policy.getInclusionType() != InclusionType.Exclude
									&& PersistableUtilities.getFlatFacilitiesList(policy.getSite()).contains(site)
									&& policy.getProducts().list().contains(product)
									&& policy.getTimePeriod().list().stream()
									.filter(tp -> tp.contains(DateUtils
											.LocalDateTimeToDate(p.getInitialState().getDateTime()))).findAny()
									.orElse(null) != null;
						}).findAny().orElse(null);
						if (inventoryPolicy == null) {
							siteProductWithNoinventory[0] = new Pair<FacilityData, Product>(site, product);
						}
						// These returns only leave the current lambda call, and iteration
						// continues. A later miss overwrites the slot, so the pair reported is the
						// last one found without a policy.
						if (siteProductWithNoinventory[0] != null) {
							return;
						}
					});
					if (siteProductWithNoinventory[0] != null) {
						return;
					}
				});
				return siteProductWithNoinventory[0] != null
						? error(ValidationFieldRuleFactory_INITIAL_STOCK_INVENTORY_EXISTANCE_VALIDATION,
								siteProductWithNoinventory[0].getFirst().toString(),
								siteProductWithNoinventory[0].getSecond().toString())
						: Status.ok();
			};
		case SIM_EXP_INITIAL_STATE_EMPTY_VALUE:
			return (Scenario s, IExperimentData p, String f, Object v, boolean isPle) -> {
				// A start type of InitialState needs an initial state to be selected.
				if (p.getTimeTypeStart() == ExperimentTimeType.InitialState && p.getInitialState() == null) {
					return error(ValidationFieldRuleFactory_SIM_EXP_INITIAL_STATE_EMPTY_VALUE);
				}
				return Status.ok();
			};
		case PATH_SELECTION_MODE_FROM_TO_UNIQUE_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Each unique-rows rule passes the table v and the field names that make up the
				// row key to ValidationUtil.checkAllTableRowsUnique. Here rows must differ in from
				// and to.
				return ValidationUtil.checkAllTableRowsUnique(v, "from", "to");
			};
		case SOURCING_POLICY_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Sourcing rows are unique by destination, product and time period.
				return ValidationUtil.checkAllTableRowsUnique(v, "destination", "product",
						"timePeriod");
			};
		case ACCOUNTS_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				return ValidationUtil.checkAllTableRowsUnique(v, "facilities");
			};
		case CACHE_FLOWS_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				return ValidationUtil.checkAllTableRowsUnique(v, "seller", "buyer", "product", "period");
			};

		case ORDERING_RULES_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				return ValidationUtil.checkAllTableRowsUnique(v, "destination", "product", "rule");
			};
		case FACILITY_GATES_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// Facility gate tables use a dedicated uniqueness check instead of a list of key
				// fields.
				return ValidationUtil.checkFacilityGateDataUnique(v);
			};
		case INVENTORY_POLICY_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				return ValidationUtil.checkAllTableRowsUnique(v, "site", "products", "timePeriod");
			};
		case VEHICLE_RESTRICTION_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				return ValidationUtil.checkAllTableRowsUnique(v, "site", "vehicleType");
			};
		case SITE_CHANGE_STATE_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				return ValidationUtil.checkAllTableRowsUnique(v, "facilityData", "period");
			};
		case SALE_BATCH_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				return ValidationUtil.checkAllTableRowsUnique(v, "source", "product");
			};
		case ASSETS_CONSTRAINT_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				// The extra false flag is passed through to the utility together with the site and
				// period key fields.
				return ValidationUtil.checkAllTableRowsUnique(v, false, "sites", "timePeriod");
			};
		case UNIT_CONVERSIONS_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				return ValidationUtil.checkAllTableRowsUnique(v, "product", "unitTo");
			};
		case PRODUCTION_SIM_UNIQUE_ROWS_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				return ValidationUtil.checkAllTableRowsUnique(v, "site", "product", "bom", "timePeriod");
			};

		case PLE_RESTRICTION_CUSTOMERS_COUNT:
			return (s, p, f, v, isPLE) -> {
				// Counts customer objects through getPersistables(true, ...). In PLE mode more
				// than 100 fail: 101 gives an error with the arguments "100" and "101".
				int persistablesCount = s.getPersistables(true, CustomerData.class).size();
				if (isPLE && persistablesCount > 100) {
					return error(PLERestrictions_CUSTOMERS_ERROR_Validation_Text, Collections.emptyList(),
							String.valueOf(100), String.valueOf(persistablesCount));
				}
				return Status.OK;
			};
		case SANDBOX_RESTRICTION_CUSTOMERS_COUNT:
			return (s, p, f, v, isPLE) -> {

				// The sandbox limit applies whatever the isPLE flag is. Up to 200 customers are
				// allowed.
				BusinessConfiguration businessConfiguration = ContextHolder.getBean(BusinessConfiguration.class);
				if (businessConfiguration.isSandbox()) {

					int persistablesCount = s.getPersistables(true, CustomerData.class).size();
					if (persistablesCount > 200) {
						return error(SandboxRestrictions_CUSTOMERS_ERROR_Validation_Text, Collections.emptyList(),
								String.valueOf(200), String.valueOf(persistablesCount));
					}
				}
				return Status.OK;
			};
		case SANDBOX_RESTRICTION_LOCATIONS_COUNT:
			return (s, p, f, v, isPLE) -> {
				// Sandbox limit of 200 locations, counted through the same getPersistables call.
				BusinessConfiguration businessConfiguration = ContextHolder.getBean(BusinessConfiguration.class);
				if (businessConfiguration.isSandbox()) {
					int persistablesCount = s.getPersistables(true, Location.class).size();

					if (persistablesCount > 200) {
						return error(SandboxRestrictions_LOCATIONS_ERROR_Validation_Text, Collections.emptyList(),
								String.valueOf(200), String.valueOf(persistablesCount));
					}
				}
				return Status.OK;
			};
		case PLE_RESTRICTION_PRODUCTS_COUNT:
			return (s, p, f, v, isPLE) -> {
				// PLE limit of 10 products: 10 pass and 11 fail.
				int persistablesCount = s.getPersistables(true, Product.class).size();
				if (isPLE && persistablesCount > 10) {

					return error(PLERestrictions_PRODUCTS_ERROR_Validation_Text, Collections.emptyList(),
							String.valueOf(10), String.valueOf(persistablesCount));
				}
				return Status.OK;
			};
		case SANDBOX_RESTRICTION_PRODUCTS_COUNT:
			return (s, p, f, v, isPLE) -> {
				// The sandbox allows up to 15 products.
				BusinessConfiguration businessConfiguration = ContextHolder.getBean(BusinessConfiguration.class);
				if (businessConfiguration.isSandbox()) {
					int persistablesCount = s.getPersistables(true, Product.class).size();
					if (persistablesCount > 15) {
						return error(SandboxRestrictions_PRODUCTS_ERROR_Validation_Text, Collections.emptyList(),
								String.valueOf(15), String.valueOf(persistablesCount));
					}
				}
				return Status.OK;
			};
		case PLE_RESTRICTION_DCS_COUNT:
			return (s, p, f, v, isPLE) -> {
				// PLE limit of 10 distribution centers.
				int persistablesCount = s.getPersistables(true, DCData.class).size();
				if (isPLE && persistablesCount > 10) {

					return error(PLERestrictions_DCS_ERROR_Validation_Text, Collections.emptyList(), String.valueOf(10),
							String.valueOf(persistablesCount));
				}
				return Status.OK;
			};
		case SANDBOX_RESTRICTION_DCS_COUNT:
			return (s, p, f, v, isPLE) -> {
				// The sandbox allows up to 30 distribution centers.
				BusinessConfiguration businessConfiguration = ContextHolder.getBean(BusinessConfiguration.class);
				if (businessConfiguration.isSandbox()) {
					int persistablesCount = s.getPersistables(true, DCData.class).size();
					if (persistablesCount > 30) {
						return error(SandboxRestrictions_DCS_ERROR_Validation_Text, Collections.emptyList(),
								String.valueOf(30), String.valueOf(persistablesCount));
					}
				}
				return Status.OK;
			};
		case PLE_RESTRICTION_FACTORIES_COUNT:
			return (s, p, f, v, isPLE) -> {
				// PLE limit of 3 factories.
				int persistablesCount = s.getPersistables(true, FactoryData.class).size();
				if (isPLE && persistablesCount > 3) {
					return error(PLERestrictions_FACTORIES_ERROR_Validation_Text, Collections.emptyList(),
							String.valueOf(3), String.valueOf(persistablesCount));
				}
				return Status.OK;
			};
		case SANDBOX_RESTRICTION_FACTORIES_COUNT:
			return (s, p, f, v, isPLE) -> {
				// The sandbox allows up to 5 factories.
				BusinessConfiguration businessConfiguration = ContextHolder.getBean(BusinessConfiguration.class);
				if (businessConfiguration.isSandbox()) {
					int persistablesCount = s.getPersistables(true, FactoryData.class).size();
					if (persistablesCount > 5) {

						return error(SandboxRestrictions_FACTORIES_ERROR_Validation_Text, Collections.emptyList(),
								String.valueOf(5), String.valueOf(persistablesCount));
					}
				}
				return Status.OK;
			};
		case PLE_RESTRICTION_SUPPLIERS_COUNT:
			return (s, p, f, v, isPLE) -> {
				// PLE limit of 3 suppliers.
				int persistablesCount = s.getPersistables(true, SupplierData.class).size();
				if (isPLE && persistablesCount > 3) {

					return error(PLERestrictions_SUPPLIERS_ERROR_Validation_Text, Collections.emptyList(),
							String.valueOf(3), String.valueOf(persistablesCount));
				}
				return Status.OK;
			};
		case SANDBOX_RESTRICTION_SUPPLIERS_COUNT:
			return (s, p, f, v, isPLE) -> {

				// The sandbox allows up to 15 suppliers.
				BusinessConfiguration businessConfiguration = ContextHolder.getBean(BusinessConfiguration.class);
				if (businessConfiguration.isSandbox()) {
					int persistablesCount = s.getPersistables(true, SupplierData.class).size();
					if (persistablesCount > 15) {

						return error(SandboxRestrictions_SUPPLIERS_ERROR_Validation_Text, Collections.emptyList(),
								String.valueOf(15), String.valueOf(persistablesCount));
					}
				}
				return Status.OK;
			};
		case SUPPLIER_NOT_DEFINED_FOR_PRODUCT:
			return (s, p, f, v, isPLE) -> {
				List<SupplierData> suppliers = s.getPersistablesInclParentFilterExcluded(SupplierData.class);
				// A scenario without suppliers is not warned about, even though every product
				// lacks one then.
				if (suppliers.isEmpty()) {
					return Status.OK;
				}
				@SuppressWarnings("unchecked")
				Set<Product> suppliersProducts = suppliers.stream().flatMap(s1 -> s1.getFlatProducts().stream())
						.collect(Collectors.toSet());
				List<Product> productsMissingSupplier = new ArrayList<>();
				for (Product prd : s.getAllProductsGroup().list()) {
					if (!suppliersProducts.contains(prd)) {
						productsMissingSupplier.add(prd);
					}
				}
				if (productsMissingSupplier.isEmpty()) {
					return Status.OK;
				}
				return Status.warning(ValidationFieldRuleFactory_SUPPLIER_NOT_DEFINED_FOR_PRODUCT,
						productsMissingSupplier);
			};
		case TRANSPORT_OPTIMIZATION_COST_CALCULATOR_VALIDATION:
			return (Scenario s, Object p, String f, CustomType<?> v, boolean isPle) -> {
				// Only the distance, fixed and per-drop calculators pass, matched by exact class
				// equality. Any other calculator class gives a warning, not an error.
				if (!v.getCls().equals(TransportationCostCalculatorDistance.class)
						&& !v.getCls().equals(TransportationCostCalculatorFixed.class)
						&& !v.getCls().equals(TCCPerDrop.class)) {
					return warning(ValidationFieldRuleFactory_TRANSPORT_OPTIMIZATION_COST_CALCULATOR_VALIDATION);
				}
				return Status.ok();
			};
		case SAME_VEHICLE_TYPES_WARNING:
			return (s, p, f, v, isPle) -> {
				// distinct keeps one entry per vehicle type, null included. Example: rows with
				// types A, B, A give 2 distinct for 3 rows, so the warning is shown.
				List<VehicleType> vehicleTypes = ((List<VehicleNumber>) v).stream().map(VehicleNumber::getVehicleType).distinct()
						.collect(Collectors.toList());
				if (vehicleTypes.stream().count() < ((List<VehicleNumber>) v).size()) {
					return warning(ValidationFieldRuleFactory_SAME_VEHICLE_TYPES_WARNING);
				}
				return Status.ok();
			};
		case PUSH_WITH_UNLIMITED_INVENTORY:
			return (Scenario s, ShippingPolicy p, String f, Object v, boolean isPle) -> {
				// Checked only for the push-uniform policy class. A supplier among the flat
				// facilities of v fails, and so does a flat source of v that has a non-excluded
				// unlimited inventory policy.
				if (p.getCustomTypeClass() == ShippingPolicyPushUniform.class) {
					Set<FacilityData> flatSuppliers = PersistableUtilities.getFlatFacilitiesSet(v,
							FacilityType.SUPPLIER);
					if (!flatSuppliers.isEmpty()) {
						return error("i18n-Cannot_use_push_uniform_shipping_policy_for_suppliers");
					}

					for ( ISourceData source : PersistableUtilities.getFlatSourcesList(v)) {
						if (s.getPersistables(true, InventoryPolicy.class).filterExcluded().stream()
								.anyMatch(i -> i.getCustomTypeClass() == InventoryPolicyUnlimited.class
								&& i.getFlatSites().contains(source))) {
							return error(ValidationFieldRuleFactory_PUSH_WITH_UNLIMITED_INVENTORY);
						}
					}
				}
				return Status.ok();
			};
		case INFINITE_CAPACITY_WITH_FTL_ERROR:
			return (Scenario s, VehicleType p, String f, Object v, boolean isPle) -> {
				// A vehicle type with infinite capacity cannot serve FTL shipping. SIM scenarios
				// check shipping policies, NO scenarios check paths, and other scenario types
				// pass.
				if (p.isInfiniteCapacity()) {
					if (s.getType() == ScenarioType.SIM) {
						for (ShippingPolicy policy : s.getPersistables(true, ShippingPolicy.class).filterExcluded()) {
							if (policy.getVehicleType() == p) {
								// The policy's custom type instance reports whether it ships full
								// truckloads. The first FTL policy that uses this vehicle type
								// ends the check.
								if (((IShippingPolicyType) policy.getCustomTypeInstance()).isFTL()) {
									return error(ValidationFieldRuleFactory_INFINITE_CAPACITY_WITH_FTL_ERROR);
								}
							}
						}
					} else {
						if (s.getType() == ScenarioType.NO) {
							for (PathData path : s.getPersistables(true, PathData.class).filterExcluded()) {
								if (path.getVehicleType() == p) {
									if (path.getTransportationPolicy() == TransportationPolicy.FTL) {
										return error(ValidationFieldRuleFactory_INFINITE_CAPACITY_WITH_FTL_ERROR);
									}
								}
							}
						}
					}
				}
				return Status.ok();
			};
		case DESTINATION_CHECK_FOR_PUSH:
			return (Scenario s, ShippingPolicy p, String f, Object v, boolean isPle) -> {
				IShippingPolicyType policy = (IShippingPolicyType) p.getCustomTypeInstance();
				// Only push policies with a destination value are checked. The products come from
				// the uniform policy's product list or from the distinct products of the schedule
				// rows.
				if (policy != null && policy.isPush() && v != null) {
					List<Product> products;
					if (policy instanceof ShippingPolicyPushUniform) {
						products = policy.getProduct().list();
					} else if (policy instanceof ShippingPolicySchedule) {
						products = ((ShippingPolicySchedule) policy).getScheduleRows().stream().map(Schedule::getProduct)
								.distinct().collect(Collectors.toList());
					} else {
						// Push policies of any other class cannot be checked here and are reported
						// by their simple class name.
						return error(ValidationFieldRuleFactory_Unexpected_policy_type_in_validation,
								p.getCustomTypeClass().getSimpleName());
					}

					// Every DC or factory among the destinations needs a non-excluded inventory
					// policy covering each pushed product. The first gap ends the check.
					for ( IFacilityData data : PersistableUtilities.getFlatFacilitiesSet(v, FacilityType.DC,
							FacilityType.FACTORY)) {
						for ( Product product : products) {
							if (s.getPersistables(true, InventoryPolicy.class).filterExcluded().stream()
									.noneMatch(i -> i.getFlatSites().contains(data)
									&& i.getProducts().contains(product))) {
								return error(ValidationFieldRuleFactory_For_push_shipping_policy_destinations_inventory_policy_should_be_defined);
							}
						}
					}
				}
				return ok();
			};
		case PATH_CHECK_FOR_PUSH:
			return (Scenario s, ShippingPolicy p, String f, Object v, boolean isPle) -> {
				IShippingPolicyType policy = (IShippingPolicyType) p.getCustomTypeInstance();
				// Paths are checked only when the policy is a push policy and vehicle type,
				// source, period and destination are all set. Otherwise the rule passes.
				if (policy != null && policy.isPush() && p.getVehicleType() != null && p.getSource() != null
						&& p.getTimePeriod() != null && v != null) {

					if (!(policy instanceof ShippingPolicyPushUniform || policy instanceof ShippingPolicySchedule)) {
						return error(ValidationFieldRuleFactory_Unexpected_policy_type_in_validation,
								p.getCustomTypeClass().getSimpleName());
					}
					List<String> errorList = new ArrayList<>();

					// Tries every destination, period and flat source combination with the default
					// route provider. Each combination without a path is collected instead of
					// stopping at the first one.
					for (IDestinationData destination : PersistableUtilities.getFlatDestinationsList(v)) {
						for ( TimePeriod period : p.getTimePeriod().list()) {
							for ( ISourceData source : PersistableUtilities.getFlatSourcesList(p.getSource())) {
								if (!ScenarioUtilities.hasPath(s, source, destination, p.getVehicleType(), period,
										ALXOnlineRouteProvider.getDefaultInstance())) {
									// Each gap is recorded as "source->destination (vehicle,
									// period)", and all gaps are joined with ", " into one error.
									errorList.add(String.format("%s->%s (%s, %s)", source.getName(),
											destination.getName(),
											p.getVehicleType().getName(), period.getName()));
								}
							}
						}
					}
					if (errorList.isEmpty()) {
						return ok();
					}
					return error(ValidationFieldRuleFactory_Paths_not_found,
							String.join(", ", errorList));
				}
				return ok();
			};
		case SITE_STATE_CHANGE_FACILITY_CHECK:
			return (Scenario s, Object p, String f, IFacilityData v, boolean isPle) -> {
				// Only facilities that are not set to Include may be used for a site state change;
				// Consider and other inclusion types pass.
				if (v.getInclusionType() == InclusionType.Include) {
					return error(
							"i18n-Only_facilties_with_Consider_Inclusion_Type_are_available_for_Site_State_Change");
				}
				return ok();
			};
		case SCHEDULE_ROW_HAVE_SOURCE_AS_DESTINATION_VALIDATION:
			return (Scenario s, ShippingPolicy p, String f, CustomType<?> v, boolean isPle) -> {
				// Finds the schedule entries parameter of the custom type. A missing parameter or
				// a null value passes.
				ParameterEntity<?> scheduleEntries = v.getParameters().stream()
						.filter(par -> par instanceof ParameterShipmentScheduleEntries).findAny().orElse(null);
				if (scheduleEntries != null && scheduleEntries.getValue() != null) {
					// Fails when any schedule row has the policy's own source, compared by
					// reference, as its destination.
					final boolean[] hasSourceDestinations = {((List<?>) scheduleEntries.getValue()).stream()
							.filter(event -> event instanceof Schedule)
							.anyMatch(event -> ((Schedule) event).getDestination() == p.getSource())};
					if (hasSourceDestinations[0]) {
						return error("Source location is defined as Destination in the Push Schedule parameters");
					}
				}
				return Status.OK;
			};
		case LAST_MILE_OPTIMIZATION_VEHICLE_TYPE_CAPACITY_UNIT_VALIDATION:
			return (Scenario s, VehicleType p, String f, Object v, boolean isPLE) -> {
				// The last-mile rules from here on hand off to the LastMileOptimizationManager
				// bean, fetched from the static context on each evaluation, and return its Status
				// unchanged.
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);

				return lastMileOptimizationManager.getVehicleTypeCapacityUnitValidationErrors(p);
			};
		case LAST_MILE_OPTIMIZATION_PROCESSING_TIME_SITES_PRODUCT_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				// Processing data that is not time-based passes without asking the manager.
				return p instanceof ProcessingDataTime ? lastMileOptimizationManager
						.getProcessingDateTimeProductForSitesValidationStatus((ProcessingDataTime) p, s) : Status.ok();
			};
		case LAST_MILE_OPTIMIZATION_PROCESSING_TIME_SITES_TYPE_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return p instanceof ProcessingDataTime ? lastMileOptimizationManager
						.getProcessingDateTimeTypeForSitesValidationStatus((ProcessingDataTime) p) : Status.ok();
			};
		case LAST_MILE_OPTIMIZATION_PROCESSING_TIME_CUSTOMERS_TYPE_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return p instanceof ProcessingDataTime ? lastMileOptimizationManager
						.getProcessingDateTimeTypeForCustomersValidationStatus((ProcessingDataTime) p) : Status.ok();
			};
		case LAST_MILE_OPTIMIZATION_PROCESSING_TIME_SITES_UNIT_VALIDATION:
			return (Scenario s, ProcessingData p, String f, Object v, boolean isPLE) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				// Time-based processing is checked for site units. Other processing data is
				// checked for a conversion from its unit to the product statistics unit.
				return p instanceof ProcessingDataTime ? lastMileOptimizationManager
						.getProcessingDataUnitsForSitesValidationStatus((ProcessingDataTime) p)
						: lastMileOptimizationManager
								.getProcessingDataUnitsToProductStatsUnitConversionExistsForSitesValidationStatus(p);
			};
		case LAST_MILE_OPTIMIZATION_PROCESSING_TIME_CUSTOMERS_UNIT_VALIDATION:
			return (Scenario s, ProcessingData p, String f, Object v, boolean isPLE) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				// Customer counterpart of the site unit check, with the same split between
				// time-based and other processing data.
				return p instanceof ProcessingDataTime ? lastMileOptimizationManager
						.getProcessingDataUnitsForCustomersValidationStatus((ProcessingDataTime) p)
						: lastMileOptimizationManager
								.getProcessingDataUnitsToProductStatsUnitConversionExistsForCustomersValidationStatus(
										p);
			};
		case LAST_MILE_OPTIMIZATION_FACILITY_GATE_DATA_SITES_TYPE_VALIDATION:
			return (Scenario s, FacilityGateData p, String f, Object v, boolean isPLE) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getFacilityGateDataTypeForSitesValidationStatus(p);
			};
		case LAST_MILE_OPTIMIZATION_FACILITY_GATE_DATA_CUSTOMERS_TYPE_VALIDATION:
			return (Scenario s, FacilityGateData p, String f, Object v, boolean isPLE) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getFacilityGateDataTypeForCustomersValidationStatus(p);
			};
		case LAST_MILE_OPTIMIZATION_FACILITY_GATE_DATA_SITES_UNIT_VALIDATION:
			return (Scenario s, FacilityGateData p, String f, Object v, boolean isPLE) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getFacilityGateDataUnitForSitesValidationStatus(p);
			};
		case LAST_MILE_OPTIMIZATION_FACILITY_GATE_DATA_CUSTOMERS_UNIT_VALIDATION:
			return (Scenario s, FacilityGateData p, String f, Object v, boolean isPLE) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getFacilityGateDataUnitForCustomersValidationStatus(p);
			};
		case LAST_MILE_OPTIMIZATION_TIME_WINDOW_SITES_TYPE_VALIDATION:
			return (Scenario s, TimeWindow p, String f, Object v, boolean isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getTimeWindowTypeForSitesValidationStatus(p);
			};
		case LAST_MILE_OPTIMIZATION_TIME_WINDOW_CUSTOMERS_TYPE_VALIDATION:
			return (Scenario s, TimeWindow p, String f, Object v, boolean isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getTimeWindowTypeForCustomersValidationStatus(p);
			};
		case LAST_MILE_OPTIMIZATION_FLEET_SIZE_VALIDATION:
			return (s, p, f, v, isPLE) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				// Scenario-wide checks such as this one ignore p, f and v and pass only the
				// scenario.
				return lastMileOptimizationManager.getFleetSizeValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_ALL_PATHS_TIME_PERIOD_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getAllPathsTimePeriodValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_ALL_INVENTORIES_TIME_PERIOD_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getAllInventoriesTimePeriodValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_ALL_SHIPPINGS_TIME_PERIOD_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getAllShippingsTimePeriodValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_ALL_SOURCINGS_TIME_PERIOD_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getAllSourcingsTimePeriodValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_PATH_TIME_PERIOD_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getPathTimePeriodValidationStatus(s, (PathData) p);
			};
		case LAST_MILE_OPTIMIZATION_PATH_AMOUNT_UNIT_VALIDATION:
			return (Scenario s, PathData p, String f, Object v, boolean isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				// Passes the path's custom type, not v, together with the scenario.
				return lastMileOptimizationManager.getPathDataProductPoliciesAmountUnitValidationStatus(s,
						p.getCustomType());
			};
		case LAST_MILE_OPTIMIZATION_INVENTORY_TIME_PERIOD_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getInventoryTimePeriodValidationStatus(s, (InventoryPolicy) p);
			};
		case LAST_MILE_OPTIMIZATION_SHIPPING_TIME_PERIOD_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getShippingTimePeriodValidationStatus(s, (ShippingPolicy) p);
			};
		case LAST_MILE_OPTIMIZATION_SOURCING_TIME_PERIOD_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getSourcingTimePeriodValidationStatus(s, (SourcingData) p);
			};
		case LAST_MILE_OPTIMIZATION_SHIPMENT_DURATION_GREATER_OR_EQUAL_IDLE_TIME:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getShipmentDurationGreaterOrEqualIdleTimeValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_ORDER_SPLIT_SIZE_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getOrderSplitSizeValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_AT_LEAST_ONE_INCLUDED_SITE_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getAtLeastOneSiteIncludedValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_AT_LEAST_ONE_INCLUDED_PRODUCT_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getAtLeastOneProductIncludedValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_AT_LEAST_ONE_INCLUDED_VEHICLE_TYPE_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getAtLeastOneVehicleTypeIncludedValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_TIME_UNIT_TO_TIME_STATS_UNIT_CONVERTIBLE_VALIDATION:
			return (Scenario s, Object p, String f, MeasurementUnit v, boolean isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				// v is the time unit that must convert to the statistics time unit.
				return lastMileOptimizationManager.getTimeUnitToStatsTimeUnitConversionExistsValidationStatus(s, v);
			};
		case LAST_MILE_OPTIMIZATION_TIME_STATS_UNIT_CONVERTIBLE_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getStatsTimeUnitValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_DISTANCE_STATS_UNIT_CONVERTIBLE_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getStatsDistanceUnitValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_FINANCE_STATS_UNIT_CONVERTIBLE_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				return lastMileOptimizationManager.getStatsFinanceUnitValidationStatus(s);
			};
		case LAST_MILE_OPTIMIZATION_ORDER_DELIVERY_END_TIME_AFTER_SCENARIO_END_TIME_VALIDATION:
			return (s, p, f, v, isPle) -> {
				LastMileOptimizationManager lastMileOptimizationManager = ContextHolder
						.getBean(LastMileOptimizationManager.class);
				// p is cast to TimePeriod, so this rule only fits fields of time periods.
				return lastMileOptimizationManager.getOrderDeliveryEndTimeAfterScenarioEndTimeValidationStatus(s,
						(TimePeriod) p);
			};
		case NO_PRODUCT_HAS_VEHICLE_VALIDATION:
			return (Scenario s, Product p, String f, Object v, boolean isPle) -> {
				// Only flow constraints with a period, a source and a destination that include
				// product p matter. Without any, the product is never moved and nothing is warned.
				List<LinearFlowConstraint> flowConstraints = s.getPersistables(LinearFlowConstraint.class).stream()
						.filter(fc -> null != fc.getTimePeriod() && null != fc.getDestination() && null != fc.getSource()
								&& fc.getProducts().contains(p))
						.toList();
				if (flowConstraints.isEmpty()) {
					return Status.ok();
				}

				// Paths lacking an origin, a destination or a period are ignored, and with no
				// usable path or no vehicle type there is nothing to check.
				List<PathData> paths = s.getPersistables(PathData.class).stream()
						.filter(path -> null != path.getFrom() && null != path.getTo() && null != path.getTimePeriod())
						.toList();
				if (paths.isEmpty()) {
					return Status.ok();
				}

				int vehicleTypesCount = s.getPersistables(VehicleType.class).size();
				if (0 == vehicleTypesCount) {
					return Status.ok();
				}

				// Collects the vehicle types that could carry p on some constrained flow. Only
				// those are later tested with canCarry.
				HashSet<VehicleType> usedVehicleTypes = new HashSet<>();

				for (LinearFlowConstraint lfc : flowConstraints) {
					// Walks every destination, site and period combination of the constraint.
					MultiDimensionalIterator iterator = new MultiDimensionalIterator(lfc.getFlatDestinations(), lfc.getFlatSites(),
							lfc.getTimePeriod().list());
					// Stops early once every vehicle type in the scenario has been found, since
					// the set cannot grow further.
					while (!iterator.isFinished() && usedVehicleTypes.size() < vehicleTypesCount) {
						IDestinationData destination = (IDestinationData) iterator.get(0, IDestinationData.class);
						ISourceData source = (ISourceData) iterator.get(1, ISourceData.class);
						TimePeriod period = (TimePeriod) iterator.get(2, TimePeriod.class);
						// A customer destination counts only when it has demand for p in the
						// period. For other destinations, a storage constraint at the source
						// decides.
						boolean demandAtDest = destination instanceof CustomerData
								? Cacher.demandExists(s, (CustomerData) destination, p, period)
										: Cacher.storageConstraintExists(s, source, p, period);
								if (demandAtDest) {
									// A path qualifies when it runs in the same period, matched by
									// id, from the source location to the destination location by
									// location id, and its vehicle type is allowed by the
									// constraint. An empty vehicle list allows any.
									usedVehicleTypes.addAll(paths.stream()
											.filter(path -> path.getTimePeriod().list().stream()
													.anyMatch(p1 -> p1.getId().equals(period.getId()))
													&& Cacher.getALocationList(path.getFrom()).stream().anyMatch(l -> l.getId()
													.equals(source.getLocation().getId()))
													&& Cacher.getALocationList(path.getTo()).stream().anyMatch(l -> l.getId()
															.equals(destination.getLocation().getId()))
													&& (CollectionUtils.isEmpty(lfc.getVehicleTypes()) || lfc.getVehicleTypes()
															.stream().anyMatch(vehicle -> vehicle == path.getVehicleType())))
											.map(PathData::getVehicleType).distinct().toList());
									// The break leaves the while loop for this constraint. The
									// loop condition also stops every later constraint, because
									// the set is then full.
									if (usedVehicleTypes.size() == vehicleTypesCount) {
										break;
									}
								}
								// Advances to the next combination. Without it the loop would
								// never reach isFinished.
								iterator.advance();
					}
				}

				// The warning lists each collected vehicle type that cannot carry p, shown as
				// "name (capacity unit)", together with the product's unit and name.
				List<VehicleType> vehicleTypesWithoutConversionToProduct = usedVehicleTypes.stream()
						.filter(vt -> !vt.canCarry(p)).toList();
				return vehicleTypesWithoutConversionToProduct.isEmpty() ? Status.ok()
						: Status.warning(
								Messages.ValidationFieldRuleFactory_NETWORK_OPTIMIZATION_no_conversion_from_product_unit_to_vehicle_types_capacityUnit,
								VehicleType.class, vehicleTypesWithoutConversionToProduct, p.getUnit().getName(), p.getName(),
								vehicleTypesWithoutConversionToProduct.stream()
								.map(vt -> String.format("%s (%s)", vt.getName(), vt.getCapacityUnit().getName()))
								.collect(Collectors.joining(", ")));
			};
		case DEFAULT_PRODUCTION_LINE_HAS_SINGLE_TYPE_VALIDATION:
			// Default production line must not be single type for Multi-Line Production Policy
			return (Scenario s, ProductionPolicy p, String f, ProductionLine v, boolean isPle) -> {
				// A null default line is an error only for MULTI_LINE policies; other occupy types
				// may leave it empty.
				return v == null && p.getLineOccupyType() == LineOccupyType.MULTI_LINE
						? Status.error("i18n-ValidationDefaultProductionLineHasSingleType")
						: Status.ok();
			};
		case PRODUCTION_LINE_SETTINGS_VALIDATION:
			// Production line must be associated to selected factories
			return (Scenario s, ProductionPolicy p, String f, ProductionLine v, boolean isPle) -> {
				if (v != null) {
					// Every flat site of the policy must be among the flat sources of the line's
					// factory. The policy sites missing from that set are listed by name in the
					// error.
					HashSet<ISourceData> lineSites = new HashSet<>(PersistableUtilities.getFlatSourcesList(v.getFactory()));
					List<ISourceData> policySites = PersistableUtilities.getFlatSourcesList(p.getSite());

					List<ISourceData> factoriesNotAssociatedWithTargetLine = policySites.stream()
							.filter(factory -> !lineSites.contains(factory)).toList();

					if (!factoriesNotAssociatedWithTargetLine.isEmpty()) {
						return Status.error("i18n-ValidationProductionLineSettings", v.getName(),
								factoriesNotAssociatedWithTargetLine.stream().map(IPersistable::getName).collect(Collectors.joining(", ")));
					}
				}
				return Status.ok();
			};
		case PRODUCTION_LINE_CHANGEOVERS_DUPLICATION_VALIDATION:
			// Same "from" to "to" changeover is not allowed
			return (Scenario s, ProductionLine p, String f, List<ChangeoverSetting> v, boolean isPle) -> {
				if (v != null && !v.isEmpty()) {
					Map<Product, Set<Product>> productMap = new HashMap<>();
					// Only included changeovers with both product sides set are checked. Each
					// from/to product pair is expanded, and the first pair seen twice fails.
					for (ChangeoverSetting changeover : v) {
						if (changeover.getInclusionType() == InclusionType.Include && changeover.getProductFrom() != null
								&& changeover.getProductTo() != null) {
							for (Product pFrom : changeover.getProductFrom().list()) {
								for (Product pTo : changeover.getProductTo().list()) {
									// Example: a changeover from {A, B} to {C} and another from
									// {A} to {C} both give the pair A to C, and the second one is
									// reported.
									productMap.computeIfAbsent(pFrom, product -> new HashSet<>());
									if (productMap.get(pFrom).contains(pTo)) {
										return Status.error("i18n-ValidationProductionLineChangeoversDuplication",
												pFrom.getName(), pTo.getName());
									} else {
										productMap.get(pFrom).add(pTo);
									}
								}
							}
						}
					}
				}
				return Status.ok();
			};
		case PRODUCTION_LINE_PRODUCT_PRIORITIES_EMPTY_PRODUCT_VALIDATION:
			// Production line product production policy priority must define product
			return (Scenario s, ProductionLine p, String f, List<ProductPriority> v, boolean isPle) -> {
				if (v == null) {
					return Status.ok();
				}
				for (ProductPriority entry : v) {
					// An entry with no product reference or an empty product list fails.
					if ((entry.getProduct() == null) || entry.getProduct().list().isEmpty()) {
						return Status.error("i18n-ValidationProductionLineProductPrioritiesEmptyProduct");
					}
				}
				return Status.ok();
			};
		case PRODUCTION_LINE_PRODUCT_PRIORITIES_NOT_POSITIVE_VALIDATION:
			// Product priority numbers must be positive
			return (Scenario s, ProductionLine p, String f, List<ProductPriority> v, boolean isPle) -> {
				if (v == null) {
					return Status.ok();
				}
				for (ProductPriority entry : v) {
					// Zero counts as not positive and fails, and so does any negative number.
					if (entry.getNumber() <= 0) {
						return Status.error("i18n-ValidationProductionLineProductPrioritiesNotPositive");
					}
				}
				return Status.ok();
			};
		case PRODUCTION_LINE_PRODUCT_PRIORITIES_DUPLICATION_VALIDATION:
			// Duplicate Product priority can't be assigned
			return (Scenario s, ProductionLine p, String f, List<ProductPriority> v, boolean isPle) -> {
				if (v == null) {
					return Status.ok();
				}
				HashSet<Product> products = new HashSet<>();
				// Products of earlier entries are collected. The first product of a later entry
				// that was already collected is reported as the duplicate.
				for (ProductPriority entry : v) {
					if (entry.getProduct() != null) {
						List<Product> entryProducts = entry.getProduct().list();
						Product duplicate = entryProducts.stream().filter(products::contains).findFirst().orElse(null);
						if (duplicate != null) {
							return Status.error("i18n-ValidationProductProductionPriorityDuplication", duplicate.getName());
						}

						products.addAll(entryProducts);
					}
				}
				return Status.ok();
			};
		case PRODUCTION_LINE_CHANGEOVERS_EXCLUDED_FILTER_VALIDATION:
			// If there is nested element with incompatible state warn the user
			return (Scenario s, ProductionLine p, String f, List<ChangeoverSetting> v, boolean isPle) -> {
				// Only included lines are checked. Any changeover that is not Include produces the
				// warning, named after the line.
				if (v == null || v.isEmpty() || p.getInclusionType() != InclusionType.Include) {
					return Status.ok();
				}

				return v.stream().anyMatch(changeover -> changeover.getInclusionType() != InclusionType.Include)
					? Status.warning("i18n-ValidationProductionLineChangeoversExcludedFilter", p.getName())
					: Status.ok();
			};
		case PRODUCTION_POLICY_LINES_EXCLUDED_FILTER_VALIDATION:
			// The Line must be in "Include" state
			return (Scenario s, ProductionPolicy p, String f, ProductionLine v, boolean isPle) -> {
				if (v == null) {
					return Status.ok();
				}
				// An assigned line must itself be Include, or the policy fails.
				return v.getInclusionType() != InclusionType.Include
					? Status.error("i18n-ValidationProductionPolicyLinesExcludedFilter")
					: Status.ok();
			};
		case COST_TO_SERVE_RESULT_FOR_CALC_VALIDATION:
			// "Calculation Mode" is CALCULATION ONLY - "Result to process" must be selected
			return (Scenario s, CostToServeData p, String f, Object v, boolean isPle) -> {
				// These rules apply only in CALCULATION_ONLY mode. A missing result fails first,
				// then a result that has been removed.
				if (p.getCalculationMode() != CalculationMode.CALCULATION_ONLY) {
					return Status.ok();
				}
				if (Objects.isNull(v)) {
					return Status.error(Messages.ValidationFieldRuleFactory_COST_TO_SERVE_select_no_result_to_must_process,
							o -> Messages.ValidationFieldRuleFactory_COST_TO_SERVE_calc_result_of_settings);
				}
				if (p.getResultForCalc().isRemoved()) {
					return Status.error(Messages.ValidationFieldRuleFactory_COST_TO_SERVE_no_result_was_deleted,
							o -> Messages.ValidationFieldRuleFactory_COST_TO_SERVE_calc_result_of_settings);
				}
				return Status.ok();
			};
		case COST_TO_SERVE_NO_RESULT_PERIOD_VALIDATION:
			// "Calculation Mode" is CALCULATION ONLY - "Experiment duration" must be specified
			return (Scenario s, CostToServeData p, String f, Object v, boolean isPle) -> {
				// In the same mode, an experiment duration must be given.
				if (p.getCalculationMode() != CalculationMode.CALCULATION_ONLY) {
					return Status.ok();
				}
				if (Objects.isNull(v)) {
					return Status.error(Messages.ValidationFieldRuleFactory_COST_TO_SERVE_specify_experiment_duration,
							o -> Messages.ValidationFieldRuleFactory_COST_TO_SERVE_experiment_duration_of_settings);
				}
				return Status.ok();
			};
		case SIM_INVENTORY_POLICY_TIME_WINDOW_VALIDATION:
			// Time window for historic basis must be greater than zero
			return (Scenario s, InventoryPolicy p, String f, Object v, boolean isPLE) -> {
				// Only the historic days-of-supply basis uses the time window. A window of zero or
				// less fails.
				if (InventoryPolicyBasis.DaysOfSupplyHistoric != p.getBasis()) {
					return Status.ok();
				}
				if (p.getTimeWindow() > 0) {
					return Status.ok();
				}

				return Status.error(Messages.ValidationFieldRuleFactory_time_window_for_historic_basis_must_be_greater_than_zero,
						property());
			};
		case FACILITY_EXPENSE_FACILITY_APPLICABLE_VALIDATION:
			// Warns when an expense applicable only to DCs/factories is set for customers or suppliers;
			// opening and closure costs are not checked
			return (Scenario s, AFacilityExpense p, String f, Object v, boolean isPLE) -> {
				// An expense without a facility is not checked. Opening and closure types return
				// ok before any facility is examined.
				AFacilityData facility = p.getFacility();
				if (null == facility) {
					return Status.ok();
				}
				if (p.getExpenseType().isOneOf(FacilityExpenseType.FACILITY_EXPENSE_INITIAL_COST,
						FacilityExpenseType.CO2_FROM_FACILITY_FROM_FACILITY_OPENING,
						FacilityExpenseType.FACILITY_EXPENSE_CLOSURE_COST,
						FacilityExpenseType.CO2_FROM_FACILITY_FROM_FACILITY_CLOSURE)) {
					return Status.ok();
				}

				List<Object> facilities = new ArrayList<>();
				// Groups are flattened so that a group holding customers or suppliers is warned
				// about the same way as a single customer or supplier.
				if (facility instanceof IFacilityGroup) {
					facilities.addAll(PersistableUtilities.getFlatFacilitiesSet(facility));
				} else {
					facilities.add(facility);
				}

				boolean hasCustomers = facilities.stream().anyMatch(obj -> obj instanceof CustomerData);
				boolean hasSuppliers = facilities.stream().anyMatch(obj -> obj instanceof SupplierData);
				if (!hasCustomers && !hasSuppliers) {
					return Status.ok();
				}

				// Only active when the JVM runs with assertions enabled. It states which concrete
				// expense types are expected to reach the switch.
				assert (p instanceof FacilityExpense || p instanceof FacilityCO2);

				Status status;
				// Each expense type that applies to DCs and factories only maps to its own warning
				// message. Any type not listed returns ok.
				switch (p.getExpenseType()) {
					case FACILITY_EXPENSE_CARRYING_COST:
						status = Status.warning(
								Messages.ValidationFieldRuleFactory_FACILITY_EXPENSE_CARRYING_COST_APPLICABLE_ONLY_TO_DC_FACTORY_WARNING);
						break;
					case CO2_FROM_FACILITY_FROM_CARRYING:
						status = Status.warning(
								Messages.ValidationFieldRuleFactory_FACILITY_CO2_CARRYING_COST_APPLICABLE_ONLY_TO_DC_FACTORY_WARNING);
						break;
					case FACILITY_EXPENSE_FACILITY_COST:
						status = Status.warning(
								Messages.ValidationFieldRuleFactory_FACILITY_EXPENSE_FACILITY_COST_APPLICABLE_ONLY_TO_DC_FACTORY_WARNING);
						break;
					case CO2_FROM_FACILITY_BY_FACILITY_SIZE:
						status = Status.warning(
								Messages.ValidationFieldRuleFactory_FACILITY_CO2_FACILITY_COST_APPLICABLE_ONLY_TO_DC_FACTORY_WARNING);
						break;
					case FACILITY_EXPENSE_OTHER_COST:
						status = Status.warning(
								Messages.ValidationFieldRuleFactory_FACILITY_EXPENSE_OTHER_COST_NOT_APPLICABLE_TO_CUSTOMER_WARNING);
						break;
					case CO2_FROM_FACILITY_FROM_OTHER_CAUSE:
						status = Status.warning(
								Messages.ValidationFieldRuleFactory_FACILITY_CO2_OTHER_COST_NOT_APPLICABLE_TO_CUSTOMER_WARNING);
						break;
					default:
						status = Status.ok();
				}

				return status;
			};
		default:
			// Rules without a case here evaluate to Status.OK, so an enum constant added without a
			// matching case passes silently.
			return (s, o, property, v, isPLE) -> {
				error(ValidationFieldRuleFactory_not_implemented + " " + ruleEnum);
				return Status.OK;
			};
		}

	}

	/**
	 * Finds trigger cycles among events: one node per event name and an edge from each event to
	 * its trigger. A depth-first search is then started from every node.
	 */
	private static Status eventCyclesValidation(List<Event> v) {
		List<Event> events = new ArrayList<>();
		v.forEach(p -> events.add(p));
		if (events.size() == 0) {
			return Status.ok();
		}
		// creating DFS
		DepthFirstSearch dfs = new DepthFirstSearch();
		for (Event event : events) {
			dfs.addNode(event.getName());
		}

		// Row i marks the trigger of event i. Each non-null trigger must be an event of the same
		// list, because its index selects the matrix column.
		int[][] adjacency_matrix = new int[events.size()][events.size()];
		for (int i = 0; i < events.size(); i++) {
			Event e1 = events.get(i);
			Event trigger = e1.getTrigger();
			if (trigger != null) {
				int triggerIndex = events.indexOf(trigger);
				adjacency_matrix[i][triggerIndex] = 1;
			}
		}
		for (DepthFirstSearch.Node node : dfs.getNodes()) {
			// Visit flags are reset before each start node, so visits from an earlier search
			// cannot hide a cycle reachable from this node.
			dfs.clearVisitedFlags();
			if (!dfs.dfsCheck(adjacency_matrix, node)) {
				// Cycle nodes are mapped back to events by name. Example: A triggered by B and B
				// triggered by A set cells [A][B] and [B][A], and the error lists events A and B.
				List<String> nodeCycleNames = dfs.getCycleFound().stream()
						.map(n -> n.name).collect(Collectors.toList());
				List<Event> cycleEvents = events.stream()
						.filter(e -> nodeCycleNames.contains(e.getName()))
						.collect(Collectors.toList());
				return Status.error(Messages.ValidationFieldRuleFactory_Event_triggers_have_cycle, cycleEvents);

			}
		}
		// no cycles found
		return Status.ok();
	}

	/**
	 * Compares an event's occurrence with that of its trigger. An event without a trigger, or an
	 * occurrence kind other than Date or BetweenDates, passes.
	 */
	private static Status eventTriggerBoundsValidation(Event p) {
		Event trigger = p.getTrigger();
		if (trigger == null) {
			return Status.ok();
		}
		Occurrence occurrence = p.getOccurrence();
		Occurrence triggerOccurrence = trigger.getOccurrence();
		if (occurrence instanceof Occurrence.Date) {
			if (triggerOccurrence instanceof Occurrence.Date) {
				LocalDateTime persistableOccurrenceTime = ((Occurrence.Date) occurrence).getDateTime();
				LocalDateTime triggerOccurrenceTime = ((Occurrence.Date) triggerOccurrence).getDateTime();
				// Date after Date: the event may not occur before its trigger; the same instant
				// passes.
				if (persistableOccurrenceTime.isBefore(triggerOccurrenceTime)) {
					return error(
							ValidationFieldRuleFactory_Occurence_time_should_be_later_than_triggers_occurence_time);
				}
			} else if (triggerOccurrence instanceof Occurrence.BetweenDates) {
				LocalDateTime persistableOccurrenceTime = ((Occurrence.Date) occurrence).getDateTime();
				LocalDate triggerOccurrenceStart = ((Occurrence.BetweenDates) triggerOccurrence).getStart();
				// Date after BetweenDates: only the calendar day is compared with the trigger's
				// start, so an event on the start day passes at any time of day.
				if (persistableOccurrenceTime.toLocalDate().isBefore(triggerOccurrenceStart)) {
					return error(
							ValidationFieldRuleFactory_Occurence_time_should_be_later_than_triggers_start_occurence_time);
				}
			}
		} else if (occurrence instanceof Occurrence.BetweenDates) {
			if (triggerOccurrence instanceof Occurrence.Date) {
				LocalDate end = ((Occurrence.BetweenDates) occurrence).getEnd();
				LocalDateTime triggerOccurrenceTime = ((Occurrence.Date) triggerOccurrence).getDateTime();
				// BetweenDates after Date: the event's range must not end before the day of the
				// trigger.
				if (end.isBefore(triggerOccurrenceTime.toLocalDate())) {
					return error(
							ValidationFieldRuleFactory_Occurence_time_should_be_later_than_triggers_occurence_time);
				}
			} else if (triggerOccurrence instanceof Occurrence.BetweenDates) {
				LocalDate end = ((Occurrence.BetweenDates) occurrence).getEnd();
				LocalDate triggerOccurrenceStart = ((Occurrence.BetweenDates) triggerOccurrence).getStart();
				// BetweenDates after BetweenDates: the event's range must not end before the
				// trigger's range starts; overlapping ranges pass.
				if (end.isBefore(triggerOccurrenceStart)) {
					return error(
							ValidationFieldRuleFactory_Occurence_time_end_should_be_later_than_triggers_occurence_time_start);
				}

			}
		}
		return Status.ok();
	}

	private static Status experimentStatisticsProductUnitConversionsValidation(Scenario s, ExperimentData p,
			Settings settings) {
		// A comparison experiment is checked against every scenario of its scenario variators. Any
		// other experiment checks only the current scenario s.
		if (p instanceof ComparisonExperimentData) {
			ComparisonExperimentData comparisonData = (ComparisonExperimentData) p;
			Map<Scenario, List<String>> invalidData = new HashMap<>();
			comparisonData.getVariations().forEach(variation -> {
				if (variation.getVariator() instanceof ScenarioVariator) {
					for (int i = 0; i < variation.getVariator().size(); i++) {
						Scenario tempScenario = (Scenario) variation.getVariator().getValue(i);
						Status status = experimentStatisticsProductUnitConversionsOneScenarioValidation(
								tempScenario, settings);
						// Each failing scenario's product names are read back from the status it
						// returned and stored per scenario.
						if (status != Status.ok()) {
							StatusMessageArgument[] args = status.getArgs();
							// Uses the second message argument when there is one, or else the
							// message code. Text after the last colon is split on ", ". Example:
							// an argument "P1, P2" has no colon and yields [P1, P2].
							String message = args.length > 1 ? args[1].asString() : status.getMessageCode();
							String[] productNames = message.substring(message.lastIndexOf(":") + 1).split(", ");
							invalidData.put(tempScenario, Arrays.asList(productNames));
						}
					}
				}
			});
			if (!invalidData.isEmpty()) {
				// One error names every failing scenario, the statistics product unit and the
				// product names of all failing scenarios, joined with ", ".
				return error(
						ValidationFieldRuleFactory_Scenario_conversions_to_unit_is_missing_for_products,
						invalidData.keySet().stream().map(Scenario::getName).collect(Collectors.joining(", ")),
						settings.getProductUnit().getName(),
						invalidData.values().stream().flatMap(Collection::stream).collect(Collectors.joining(", ")));
			}
			return Status.ok();
		} else {
			return experimentStatisticsProductUnitConversionsOneScenarioValidation(s, settings);
		}
	}

	private static Status experimentStatisticsProductUnitConversionsOneScenarioValidation(Scenario s,
			Settings settings) {
		// A product whose unit is the statistics unit instance needs no conversion. For any other
		// product, a conversion coefficient lookup that throws marks it as missing.
		List<Product> noConversionProducts = new ArrayList<>();
		MeasurementUnit statisticsProductUnit = settings.getProductUnit();
		s.getProducts().forEach(product -> {
			MeasurementUnit productUnit = product.getUnit();
			if (productUnit != statisticsProductUnit) {
				try {
					s.getUnitConverter().getUnitsConversionCoefficient(product, statisticsProductUnit);
				} catch (Exception e) {
					noConversionProducts.add(product);
				}
			}
		});
		if (!noConversionProducts.isEmpty()) {
			// The error names the statistics unit and lists every product without a conversion.
			return error(ValidationFieldRuleFactory_Conversions_to_unit_is_missing_for_products,
					statisticsProductUnit.getName(),
					noConversionProducts.stream().map(AProduct::getName).collect(Collectors.joining(", ")));
		}
		return Status.ok();
	}

	/**
	 * Spring calls setApplicationContext on this component and stores the context statically, so
	 * the static rule lambdas can fetch beans without being beans themselves.
	 */
	@Component
	private static class ContextHolder implements ApplicationContextAware {

		/**
		 * Stays null until Spring has called the setter. Every getBean call before that throws a
		 * NullPointerException.
		 */
		private static ApplicationContext context;

		@Override
		public void setApplicationContext(@NotNull ApplicationContext argApplicationContext) throws BeansException {
			context = argApplicationContext;
		}

		public static <T> T getBean(Class<T> clazz) {
			// Looks the bean up by type, so the context must hold exactly one bean of that class
			// for the lookup to succeed.
			return context.getBean(clazz);
		}
	}

}
