/*
 * Builds display names for scenarios, results and persistable objects that do not clash with names
 * already in use. Each naming method forms a base text, usually a localized message, and most pass
 * it with a set of taken names to findName, which adds the first free numeric suffix. Default base
 * texts per persistable class come from a fixed class-to-message-key table, with the simple class
 * name as fallback. getIndex and getGFAIndex instead return the next free number for callers to
 * append themselves.
 */
package com.garlania.service.business.util;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.location.LocationList;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.basic.production.BOM;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.no.constraint.LinearRange;
import com.garlania.data.no.constraint.ObjectiveMember;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.no.period.TimePeriodGroup;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.cash.AccountData;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.simulation.gate.FacilityGateData;
import com.garlania.data.simulation.production.ChangeoverSetting;
import com.garlania.data.simulation.production.ProductionLine;
import com.garlania.service.localization.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@Deprecated
public class NameGenerator {
	/**
	 * Keys are exact runtime classes, so a lookup with a subclass of a listed class finds nothing.
	 */
	private static final Map<Class<? extends IPersistable>, String> DEFAULT_NAMES_BY_CLASS = new HashMap<>();
	static {
		DEFAULT_NAMES_BY_CLASS.put(Product.class, Messages.NameGenerator_Product);
		DEFAULT_NAMES_BY_CLASS.put(ProductGroup.class, Messages.NameGenerator_ProductGroup);
		DEFAULT_NAMES_BY_CLASS.put(BOM.class, Messages.NameGenerator_BOM);
		DEFAULT_NAMES_BY_CLASS.put(Location.class, Messages.NameGenerator_location);
		DEFAULT_NAMES_BY_CLASS.put(LocationList.class, Messages.NameGenerator_LocationList);
		DEFAULT_NAMES_BY_CLASS.put(CustomerData.class, Messages.NameGenerator_Customer);
		DEFAULT_NAMES_BY_CLASS.put(SupplierData.class, Messages.NameGenerator_Supplier);
		DEFAULT_NAMES_BY_CLASS.put(DCData.class, Messages.NameGenerator_DC);
		DEFAULT_NAMES_BY_CLASS.put(FactoryData.class, Messages.NameGenerator_Factory);
		DEFAULT_NAMES_BY_CLASS.put(FacilityGroup.class, Messages.NameGenerator_Group);
		DEFAULT_NAMES_BY_CLASS.put(VehicleType.class, Messages.NameGenerator_VehicleType);
		DEFAULT_NAMES_BY_CLASS.put(TimePeriod.class, Messages.NameGenerator_TimePeriod);
		DEFAULT_NAMES_BY_CLASS.put(TimePeriodGroup.class, Messages.NameGenerator_TimePeriodGroup);
		DEFAULT_NAMES_BY_CLASS.put(Event.class, Messages.NameGenerator_Event);
		DEFAULT_NAMES_BY_CLASS.put(MeasurementUnit.class, Messages.NameGenerator_Unit);
		DEFAULT_NAMES_BY_CLASS.put(AccountData.class, Messages.NameGenerator_Account);
		DEFAULT_NAMES_BY_CLASS.put(FacilityGateData.class, Messages.NameGenerator_Facility_Gates);
		DEFAULT_NAMES_BY_CLASS.put(LinearRange.class, Messages.NameGenerator_LinearRange);
		DEFAULT_NAMES_BY_CLASS.put(ObjectiveMember.class, Messages.NameGenerator_ObjectiveMember);
		DEFAULT_NAMES_BY_CLASS.put(ChangeoverSetting.class, Messages.NameGenerator_ChangeoverSetting);
		DEFAULT_NAMES_BY_CLASS.put(ProductionLine.class, Messages.NameGenerator_ProductionLine);
	}

	public static String getNameForCopy(final Scenario scenario, final LocalizedMessages localizedMessages) {
		// The localized copy-of text is used as a MessageFormat pattern, and the scenario name is appended after formatting.
		String name = localizedMessages.getMessage(Messages.NameGenerator_Copy_of);
		int i = 1;
		name = MessageFormat.format(name, (i != 1 ? i + " " : "")) + scenario.getName();

		return name;
	}

	/**
	 * The taken-name set stays empty, so findName returns the master name followed by the
	 * localized result type unchanged.
	 */
	public static String getNameForResult(final Scenario master, final String resultType, final LocalizedMessages localizedMessages) {
		final Set<String> names = new HashSet<>();
		String name = master.getName() + localizedMessages.getMessage(resultType);

		return findName(name, names);
	}

	public static String getNameForChild(final Scenario master, final LocalizedMessages localizedMessages) {
		final Set<String> names = new HashSet<>();
		String name = localizedMessages.getMessage(Messages.Dialog_ChildOf) + " " + master.getName();

		return findName(name, names);
	}

	public static String getName(final Scenario master, final LocalizedMessages localizedMessages) {
		final Set<String> names = new HashSet<>();
		return findName(localizedMessages.getMessage(Messages.Text_NewScenario), names);
	}


	/**
	 * ModelRun results use the statistics message key and every other run the generic result key;
	 * the key is localized before suffixing.
	 */
	public static String getName(final IExperimentRun<?> result, final LocalizedMessages localizedMessages) {
		final Set<String> names = new HashSet<>();

		String name = result instanceof ModelRun ?
				Messages.NameGenerator_Statistics :
				Messages.Text_Result;

		name = localizedMessages.getMessage(name);

		return findName(name, names);
	}

	public static String getName(final IPersistable persistable, final LocalizedMessages localizedMessages) {
		// A null persistable gets the localized no-name text instead of a generated name.
		if (persistable == null) return localizedMessages.getMessage(Messages.Dialog_Noname);
		return getName(persistable, persistable.getScenario(), localizedMessages);
	}

	/**
	 * Returns 0 when no name of that class contains currentName; otherwise returns the smallest
	 * number from 2 up whose "currentName number" form is free. For currentName Product and names
	 * {Product, Product 2}, it checks Product 2 (taken), then Product 3, and returns 3.
	 */
	public static <T extends IPersistable> int getIndex(final Scenario sc, final String currentName, final Class<T> clazz) {
		final Set<String> productNames = sc.getPersistables(true, clazz).stream()
				.filter(persistable -> persistable.getName().contains(currentName))
				.map(IPersistable::getName)
				.collect(Collectors.toSet());

		if (productNames.isEmpty()) {
			return 0;
		}
		int i = 2;
		while (productNames.contains(currentName + " " + i)) {
			i++;
		}
		return i;
	}

	public static int getGFAIndex(final Scenario sc, final String currentName) {
		// Site names with more than three space-separated words reduce to their first two words
		// joined with no space, shorter ones to their first word; for example North Hub Site A
		// becomes NorthHub.
		final Set<String> productNames = sc.getPersistables(true, SiteData.class).stream()
				.map(persistable -> {
					final String[] nameList = persistable.getName().split(" ");
						if (nameList.length > 3) {
							return nameList[0] + nameList[1];
						} else {
							return nameList[0];
						}
				})
				.collect(Collectors.toSet());

		// Unlike getIndex, the number is appended with no space, so with NorthHub and NorthHub2
		// taken the result is 3.
		if (!productNames.contains(currentName)) {
			return 0;
		}
		int i = 2;
		while (productNames.contains(currentName + i)) {
			i++;
		}
		return i;
	}

	public static String getName(final IPersistable persistable, final Scenario master, final LocalizedMessages localizedMessages) {
		final Set<String> names = master.getPersistables(true, persistable.getClass()).stream()
				.map(IPersistable::getName)
				.collect(Collectors.toSet());

		String name = DEFAULT_NAMES_BY_CLASS.get(persistable.getClass());
		name = localizedMessages.getMessage(name);
		// If the localized text comes back null, the simple class name is used as the base.
		if (name == null) {
			name = persistable.getClass().getSimpleName();
		}
		return findName(name, names);
	}

	public static String getDefaultName(final IPersistable persistable, final LocalizedMessages localizedMessages) {

		// Same fallback as getName, but returns the base text without checking for clashes.
		return Optional.ofNullable(localizedMessages.getMessage(DEFAULT_NAMES_BY_CLASS.get(persistable.getClass())))
				.orElse(persistable.getClass().getSimpleName());
	}

	public static String getName(final String defaultName, final IPersistable persistable, final Scenario master) {
		return getName(defaultName, persistable.getClass(), master);
	}

	/**
	 * Works for any class passed in directly, with the caller's own default text as the base.
	 */
	public static String getName(final String defaultName, final Class<? extends IPersistable> clazz, final Scenario master) {
		final var names = master.getPersistables(true, clazz).stream()
				.map(IPersistable::getName)
				.collect(Collectors.toSet());
		return findName(defaultName, names);
	}

	/**
	 * Tries the base alone first, then the base followed by a space and 2, 3 and so on, returning
	 * the first candidate not in names. With names {Bin, Bin 2} the candidates are Bin, Bin 2, Bin
	 * 3, so Bin 3 is returned; an empty collection returns the base unchanged.
	 */
	public static String findName(final String nameBase, final Collection<String> names) {
		int i = 1;
		String name;

		do {
			name = nameBase + (i != 1 ? " " + i : "");
			i++;
		} while(names.contains(name));

		return name;
	}
}
