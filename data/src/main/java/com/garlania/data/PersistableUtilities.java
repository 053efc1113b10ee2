/*
 * Expands facilities and facility groups into the single facilities they stand for, and adds up
 * the facility expenses, CO2 entries, processing entries and tariffs that match a facility,
 * product and period. Every flat helper goes through flatten, which leaves group expansion to the
 * group's own getFlatFacilities and keeps first-seen order in a LinkedHashSet. The summing methods
 * read the list that getPersistablesInclParentFilterExcluded returns and test each entry with the
 * appliesTo overloads, where a null field on the entry matches every target. Values are converted
 * through the scenario's unit converter. None of these methods writes to the scenario.
 */
package com.garlania.data;

import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.AFacilityExpense;
import com.garlania.data.basic.facility.FacilityCO2;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityExpense;
import com.garlania.data.basic.facility.FacilityExpenseType;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.ScenarioUnitConverter;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.Tariff;
import com.garlania.data.simulation.processing.ProcessingData;
import com.garlania.data.simulation.processing.ProcessingDataCO2;
import com.garlania.data.simulation.processing.ProcessingDataCost;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * Helpers over scenario objects: facilities with groups expanded ("flat"), and the facility
 * expenses, processing costs and tariffs that apply to a facility, product and period, in the
 * units asked for.
 * <p>
 * The flat helpers accept a facility, a group, or a collection of these (anything else gives
 * nothing); groups are expanded recursively, and each facility appears once, in order of first
 * appearance.
 */
@SuppressWarnings("rawtypes")
public final class PersistableUtilities {

	/**
	 * Only static helpers are offered; the private constructor keeps any instance from being made.
	 */
	private PersistableUtilities() {
	}

	/** The single facilities (no groups) the object stands for. */
	private static Set<IFacilityData> flatten(Object o) {
		// The LinkedHashSet drops a facility that is reached twice, for example through two
		// groups, and keeps the order in which facilities were first seen.
		Set<IFacilityData> result = new LinkedHashSet<>();
		if (o instanceof IFacilityGroup group) {
			// The group test runs first, so an object that is both a group and a facility is
			// expanded, not added itself.
			result.addAll(group.getFlatFacilities());
		} else if (o instanceof IFacilityData facility) {
			result.add(facility);
		} else if (o instanceof Collection<?> collection) {
			// Collections are handled item by item, so nested collections are flattened too; any
			// other object, including null, adds nothing.
			collection.forEach(item -> result.addAll(flatten(item)));
		}
		return result;
	}

	/**
	 * @param types the facility types to keep; all when none given
	 * @return the single facilities the object stands for
	 */
	public static Set<FacilityData> getFlatFacilitiesSet(Object o, FacilityType... types) {
		// With no types the varargs array is empty and every FacilityData passes; with types {T}
		// only facilities whose getFacilityType() is T are kept.
		List<FacilityType> kept = Arrays.asList(types);
		Set<FacilityData> result = new LinkedHashSet<>();
		for (IFacilityData f : flatten(o)) {
			// An IFacilityData that is not a FacilityData is dropped even when no type filter is
			// given.
			if (f instanceof FacilityData data && (kept.isEmpty() || kept.contains(f.getFacilityType()))) {
				result.add(data);
			}
		}
		return result;
	}

	/**
	 * @return the single facilities the object stands for
	 */
	public static List<FacilityData> getFlatFacilitiesList(Object o) {
		// This is a new list copied from the set, so it keeps first-appearance order and the
		// caller may change it freely.
		return new ArrayList<>(getFlatFacilitiesSet(o));
	}

	/**
	 * @return whether the facility is one of those the object stands for (or the object itself)
	 */
	public static boolean isFlatFacilitiesContains(Object o, IFacilityData facility) {
		// The equality test runs first, so an object compared with itself counts even when flatten
		// would not return it; for example, a group compared with the same group gives true.
		return Objects.equals(o, facility) || flatten(o).contains(facility);
	}

	public static Set<ISourceData> getFlatSourcesSet(Object o) {
		Set<ISourceData> result = new LinkedHashSet<>();
		// Keeps only the flattened facilities that implement ISourceData, in first-seen order.
		flatten(o).stream().filter(ISourceData.class::isInstance).map(ISourceData.class::cast).forEach(result::add);
		return result;
	}

	/**
	 * @return the single sources (sites and suppliers) the object stands for
	 */
	public static List<ISourceData> getFlatSourcesList(Object o) {
		return new ArrayList<>(getFlatSourcesSet(o));
	}

	public static Set<IDestinationData> getFlatDestinationsSet(Object o) {
		Set<IDestinationData> result = new LinkedHashSet<>();
		// Keeps only the flattened facilities that implement IDestinationData, in first-seen
		// order.
		flatten(o).stream().filter(IDestinationData.class::isInstance).map(IDestinationData.class::cast)
				.forEach(result::add);
		return result;
	}

	/**
	 * @return the single destinations (customers and sites) the object stands for
	 */
	public static List<IDestinationData> getFlatDestinationsList(Object o) {
		return new ArrayList<>(getFlatDestinationsSet(o));
	}

	/**
	 * @return the groups among the objects given and all groups nested in them, each once
	 */
	public static Collection<IFacilityGroup> getAllFacilityGroups(Collection<?> objects) {
		Set<IFacilityGroup> result = new LinkedHashSet<>();
		// The walk starts only from groups at the top level of objects; single facilities and
		// other items are ignored.
		objects.stream().filter(IFacilityGroup.class::isInstance).forEach(g -> collectGroups((IFacilityGroup) g, result));
		return result;
	}

	private static void collectGroups(IFacilityGroup group, Set<IFacilityGroup> result) {
		// A group that is already in result stops the walk, so each group is listed once and a
		// cycle of groups cannot recurse forever; null members are skipped.
		if (group == null || !result.add(group)) {
			return;
		}
		// Only direct members that are themselves groups are followed; the facilities below them
		// are not collected.
		group.getFacilities().stream().filter(IFacilityGroup.class::isInstance)
				.forEach(f -> collectGroups((IFacilityGroup) f, result));
	}

	public static LocalDate DateToLocalDate(Date date) {
		// Passes the date straight through to DateUtils.DateToLocalDate.
		return DateUtils.DateToLocalDate(date);
	}

	/** Whether an entry for facility (a facility, a group, or none for all) applies to target. */
	private static boolean appliesTo(IFacilityData facility, IFacilityData target) {
		// An entry with a null facility applies to every target; otherwise the entry's facility
		// must be the target itself or a group that contains it.
		return facility == null || facility.equals(target) || isFlatFacilitiesContains(facility, target);
	}

	/** Whether an entry for the period (a period, a group, or none for all) applies to target. */
	private static boolean appliesTo(ATimePeriod period, TimePeriod target) {
		// Unlike the facility check, a null target also matches here, so a call without a period
		// takes entries from every period.
		return period == null || target == null || period.contains(target);
	}

	private static boolean appliesTo(AProduct product, Product target) {
		// The same rule holds for products: a null on either side matches, and otherwise
		// product.contains(target) decides.
		return product == null || target == null || product.contains(target);
	}

	/**
	 * The cost of the kind given that applies to the facility in the period: the sum of the
	 * matching facility expenses, in costUnit and, for recurring kinds, per timeUnit. Carrying costs
	 * are per the product unit of the first matching expense.
	 *
	 * @return a new, unsaved expense; its value is 0 when none applies
	 */
	public static FacilityExpense getCostInCostUnit(IFacilityData facility, FacilityExpenseType type,
			Scenario scenario, TimePeriod period, MeasurementUnit costUnit, MeasurementUnit timeUnit) {
		// A fresh FacilityExpense is handed in as the result to fill, so one summing routine
		// serves both costs and CO2.
		return sumExpenses(scenario.getPersistablesInclParentFilterExcluded(FacilityExpense.class),
				new FacilityExpense(scenario), facility, type, scenario, period, costUnit, timeUnit);
	}

	/**
	 * The CO2 emission of the kind given that applies to the facility in the period, like
	 * {@link #getCostInCostUnit}, in co2Unit.
	 */
	public static FacilityCO2 getFacilityCO2(IFacilityData facility, FacilityExpenseType type, Scenario scenario,
			TimePeriod period, MeasurementUnit co2Unit, MeasurementUnit timeUnit) {
		// Uses the same summing as for costs, with a FacilityCO2 as the result and co2Unit as the
		// value unit.
		return sumExpenses(scenario.getPersistablesInclParentFilterExcluded(FacilityCO2.class),
				new FacilityCO2(scenario), facility, type, scenario, period, co2Unit, timeUnit);
	}

	/**
	 * Fills result with the requested facility, kind, period and units, then adds up every expense
	 * of the same kind whose facility and period apply. Each value is converted to valueUnit, and
	 * recurring kinds are also rescaled to timeUnit. For per-product kinds, the first match's
	 * product unit is adopted and later matches are rescaled to it.
	 */
	private static <E extends AFacilityExpense> E sumExpenses(List<? extends AFacilityExpense> expenses, E result,
			IFacilityData facility, FacilityExpenseType type, Scenario scenario, TimePeriod period,
			MeasurementUnit valueUnit, MeasurementUnit timeUnit) {
		ScenarioUnitConverter converter = scenario.getUnitConverter();
		// Only an AFacilityData can be stored on the result; a group or any other IFacilityData
		// leaves the result's facility null.
		result.setFacility(facility instanceof AFacilityData a ? a : null);
		result.setExpenseType(type);
		result.setTimePeriod(period);
		result.setCostUnit(valueUnit);
		// Non-recurring kinds carry no time unit on the result.
		result.setTimeUnit(type.isTimeUnit() ? timeUnit : null);
		double sum = 0;
		for (AFacilityExpense e : expenses) {
			// Skips entries of another kind, entries for another facility or group, and entries
			// whose period does not contain the requested one.
			if (e.getExpenseType() != type || !appliesTo(e.getFacility(), facility)
					|| !appliesTo(e.getTimePeriod(), period)) {
				continue;
			}
			// Converts from the entry's own cost unit to valueUnit, so entries written in
			// different units can be added together.
			double value = converter.convertUnits(e.getValue(), e.getCostUnit(), valueUnit);
			if (type.isTimeUnit()) {
				// a rate per e's time unit becomes a rate per timeUnit
				value *= converter.getUnitsConversionCoefficient(timeUnit, e.getTimeUnit());
			}
			if (type.isProductUnit()) {
				// The first matching entry fixes the result's product unit.
				if (result.getProductUnit() == null) {
					result.setProductUnit(e.getProductUnit());
				} else {
					// Later matches are rescaled to the first match's product unit, so the sum
					// stays per one unit of it; the order of the expense list decides which unit
					// is used.
					value *= converter.getUnitsConversionCoefficient(result.getProductUnit(), e.getProductUnit());
				}
			}
			sum += value;
		}
		// With no match nothing is added and the value stays 0.
		result.setValue(sum);
		return result;
	}

	/**
	 * The processing cost of one unit (in the product's own unit) of the product at the facility:
	 * the inbound or outbound entries given per product quantity, in costUnit.
	 */
	public static double getProcessingCostsSumInCostUnit(FacilityData facility, boolean inbound, Scenario scenario,
			Product product, TimePeriod period, MeasurementUnit costUnit) {
		// The method references let sumProcessing read the value and the period from the cost
		// entry type.
		return sumProcessing(scenario.getPersistablesInclParentFilterExcluded(ProcessingDataCost.class), facility,
				inbound, scenario, product, period, costUnit, ProcessingDataCost::getValue,
				ProcessingDataCost::getTimePeriod);
	}

	/**
	 * The CO2 emitted processing one unit (in the product's own unit) of the product at the
	 * facility, in the unit of the entries.
	 */
	public static double getProcessingCO2Sum(FacilityData facility, boolean inbound, Scenario scenario,
			Product product, TimePeriod period) {
		// Passing a null value unit makes sumProcessing skip unit conversion, so each entry's
		// value is added in its own unit.
		return sumProcessing(scenario.getPersistablesInclParentFilterExcluded(ProcessingDataCO2.class), facility,
				inbound, scenario, product, period, null, ProcessingDataCO2::getValue,
				ProcessingDataCO2::getTimePeriod);
	}

	/**
	 * Adds up the entries for the facility, direction, product and period whose quantity unit has
	 * one of the types from MeasurementUnitType.getVWC. Each value is first turned into a value
	 * per one unit of the product.
	 */
	private static <P extends ProcessingData> double sumProcessing(List<P> entries, FacilityData facility,
			boolean inbound, Scenario scenario, Product product, TimePeriod period, MeasurementUnit valueUnit,
			ToDoubleFunction<P> value, java.util.function.Function<P, ATimePeriod> timePeriod) {
		List<MeasurementUnitType> quantityTypes = Arrays.asList(MeasurementUnitType.getVWC());
		ScenarioUnitConverter converter = scenario.getUnitConverter();
		double sum = 0;
		for (P p : entries) {
			// The direction comes from the name of the entry type's constant: a name starting with
			// "In" counts as inbound, and any other name or a missing type counts as outbound.
			boolean entryInbound = p.getType() != null && p.getType().name().startsWith("In");
			// only values per product quantity can be charged per unit of flow
			if (entryInbound != inbound || p.getUnit() == null || !quantityTypes.contains(p.getUnit().getUnitType())
					|| !appliesTo(p.getFacility(), facility) || !appliesTo(p.getProduct(), product)
					|| !appliesTo(timePeriod.apply(p), period)) {
				continue;
			}
			// Scales by product.convertToUnit(p.getUnit()); for example, a value of 5 with a
			// factor of 2 gives 10 per product unit.
			double perProductUnit = value.applyAsDouble(p) * product.convertToUnit(p.getUnit());
			// When a unit is asked for, the conversion starts from the entry's value unit, not
			// from its quantity unit.
			sum += valueUnit == null ? perProductUnit : converter.convertUnits(perProductUnit, p.getValueUnit(), valueUnit);
		}
		return sum;
	}

	/**
	 * The tariff due on one unit (in the product's own unit) of the product moved from one location
	 * to another: for each matching tariff, its ad valorem share of price plus its specific rate.
	 *
	 * @param price the value of one unit of the product, in costUnit
	 * @return the tariff in costUnit
	 */
	public static double getTariff(Location from, Location to, Scenario scenario, Product product,
			TimePeriod period, double price, MeasurementUnit costUnit) {
		ScenarioUnitConverter converter = scenario.getUnitConverter();
		double sum = 0;
		for (Tariff t : scenario.getPersistablesInclParentFilterExcluded(Tariff.class)) {
			// A null from or to list matches any location; otherwise the location must appear in
			// the tariff's list.
			if ((t.getFrom() != null && !t.getFrom().list().contains(from))
					|| (t.getTo() != null && !t.getTo().list().contains(to)) || !appliesTo(t.getProduct(), product)
					|| !appliesTo(t.getTimePeriod(), period)) {
				continue;
			}
			// Without a product unit, the specific rate is taken as already given per one product
			// unit.
			double units = t.getProductUnit() == null ? 1 : product.convertToUnit(t.getProductUnit());
			// Example: with price 50, ad valorem 10 and a specific rate of 2 in costUnit at factor
			// 1, the tariff is 50*10/100 + 2 = 7. The ad valorem part needs no conversion because
			// price is already in costUnit.
			sum += price * t.getAdValorem() / 100.0
					+ converter.convertUnits(t.getSpecificRate() * units, t.getCostUnit(), costUnit);
		}
		return sum;
	}
}
