/*
 * Static helpers for turning an experiment result into scenario objects. The map builders give
 * converters lookups that keep input order, so output built from them is repeatable. The presence
 * functions let a converter record the facilities it has already handled in a set the caller owns,
 * and test them later with the same key. The apply methods differ only in their log text. All of
 * them lead to one private step that drops the scenario's cached values and flags its structure as
 * changed, so that step should run whenever a converter alters the scenario.
 */
package com.garlania.service.business.experiment.convert;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.experiment.OptimizationResultCommon;
import com.garlania.data.experiment.gfa.AGFARun;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.domain.util.cacher.Cacher;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Steps the result converters share: look-up maps over the scenario's facilities and SDS lists,
 * and the preparation of the scenario a result is converted into.
 */
@Slf4j
public final class ConversionHelper {

	/**
	 * Only static members, so instances are never needed.
	 */
	private ConversionHelper() {
	}

	/**
	 * @return each source of the entries with the destinations it serves, in entry order; entries
	 * without source or destination are skipped
	 */
	public static Map<ISourceData, Set<IDestinationData>> buildSourceToDestinationsMap(List<SourceDestinationSourcing> sdsList) {
		// A LinkedHashMap, so iteration follows the order of the SDS list.
		Map<ISourceData, Set<IDestinationData>> result = new LinkedHashMap<>();
		for (SourceDestinationSourcing sds : sdsList) {
			if (sds.getSource() != null && sds.getDestination() != null) {
				// Duplicate pairs collapse in the set: entries A→X, A→Y, B→X, A→X give {A=[X, Y],
				// B=[X]}, with the keys in first-seen order.
				result.computeIfAbsent(sds.getSource(), s -> new LinkedHashSet<>()).add(sds.getDestination());
			}
		}
		return result;
	}

	/**
	 * @return the sites, suppliers and customers of the scenario (not excluded) by name; the first
	 * facility of a name wins
	 */
	public static Map<String, IFacilityData> buildFacilityByNameMap(Scenario scenario) {
		Map<String, IFacilityData> result = new LinkedHashMap<>();
		// The order of this list sets the priority on name clashes: a site named N shadows a
		// supplier or customer also named N.
		for (Class<? extends IFacilityData> cls : List.of(SiteData.class, SupplierData.class, CustomerData.class)) {
			for (IFacilityData facility : scenario.getPersistablesInclParentFilterExcluded(cls)) {
				// Facilities without a name are left out, so they can never be found by name.
				if (facility.getName() != null) {
					result.putIfAbsent(facility.getName(), facility);
				}
			}
		}
		return result;
	}

	/**
	 * @return the presence keys of the group's direct members
	 */
	public static Set<String> buildGroupPresenceSet(FacilityGroup group) {
		// Built fresh on each call; callers may add more keys later through
		// registerFacilityPresence.
		Set<String> result = new HashSet<>();
		for (IFacilityData facility : group.getFacilities()) {
			registerFacilityPresence(facility, result);
		}
		return result;
	}

	/**
	 * Matches only keys made by presenceKey, so the set must have been filled through
	 * registerFacilityPresence or buildGroupPresenceSet.
	 */
	public static boolean isFacilityPresent(IFacilityData facility, Set<String> presence) {
		return presence.contains(presenceKey(facility));
	}

	public static void registerFacilityPresence(IFacilityData facility, Set<String> presence) {
		presence.add(presenceKey(facility));
	}

	/** A facility is known by its kind and its id, or its name while it has no id. */
	private static String presenceKey(IFacilityData facility) {
		// A SiteData with id 7 gives "SiteData:7", and an unsaved CustomerData named C gives
		// "CustomerData:name:C". The key changes once an id is assigned, so a set filled before
		// saving won't match the same facility afterwards.
		return facility.getClass().getSimpleName() + ":"
				+ (facility.getId() != null ? facility.getId().toString() : "name:" + facility.getName());
	}

	/**
	 * Prepares the scenario a variation iteration is converted into.
	 */
	public static void applyVariationConversion(PersistableManager persistableManager, Scenario scenario,
			VariationRun variationRun, int variationId) {
		prepareConvertedScenario(scenario, "variation " + variationId + " of " + variationRun.getName());
	}

	/**
	 * Prepares the scenario a network optimization (or cost to serve) result is converted into.
	 */
	public static void applyNOConversion(PersistableManager persistableManager, Scenario scenario,
			OptimizationResultCommon result) {
		prepareConvertedScenario(scenario, "optimization result of " + result.getScenario().getName());
	}

	/**
	 * Prepares the scenario a GFA result is converted into.
	 */
	public static void applyGFAConversion(PersistableManager persistableManager, Scenario scenario, AGFARun<?> run) {
		prepareConvertedScenario(scenario, "GFA run " + run.getName());
	}

	/**
	 * Prepares the scenario a last mile optimization result is converted into.
	 */
	public static void applyLMOConversion(PersistableManager persistableManager, Scenario scenario,
			LastMileOptimizationRun run) {
		prepareConvertedScenario(scenario, "last mile optimization run " + run.getName());
	}

	/**
	 * Prepares the scenario the safety stock estimation is converted into.
	 */
	public static void applySSEConversion(PersistableManager persistableManager, Scenario scenario, SafetyStockRun run) {
		prepareConvertedScenario(scenario, "safety stock run " + run.getName());
	}

	/**
	 * The converters change the scenario's objects: what the cacher holds for it no longer holds,
	 * and its network structure is built anew when next shown.
	 */
	private static void prepareConvertedScenario(Scenario scenario, String origin) {
		log.debug("Converting {} into scenario {}", origin, scenario.getName());
		Cacher.clear(scenario);
		scenario.setStructureChanged(true);
	}
}
