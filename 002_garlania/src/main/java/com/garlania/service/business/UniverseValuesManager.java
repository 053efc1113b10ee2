/*
 * Builds lookup tables once per instance from a fixed list that pairs root types with their group
 * types, keeping the message code from each group type's DynamicName annotation.
 * WELL_KNOWN_UNIVERSE_VALUES is the source. inheritedClasses holds the codes per root, and
 * dynamicNames flattens them into a single map keyed by group type. The public methods return or
 * filter these maps. PARENT_CLASS_TO_DISPLAY_NAME_ANNOTATED_CLASSES is a separate table read only
 * by getDisplayNameAnnotatedInheritedClasses.
 */
package com.garlania.service.business;

import com.garlania.data.DynamicName;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.AllCustomersGroup;
import com.garlania.data.basic.facility.AllSitesGroup;
import com.garlania.data.basic.facility.AllSuppliersGroup;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.AllLocationsGroup;
import com.garlania.data.basic.location.GroupLocation;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.AllProductsGroup;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.AllPeriodsGroup;
import com.garlania.data.util.Pair;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class UniverseValuesManager {


	/**
	 * Each pair is a root type and the group types under it. For example, the facility root has
	 * three groups: customers, sites and suppliers.
	 */
	static final List<Pair<Class<?>, List<Class<?>>>> WELL_KNOWN_UNIVERSE_VALUES = List.of(
			new Pair<>(AFacilityData.class, List.of(AllCustomersGroup.class, AllSitesGroup.class, AllSuppliersGroup.class)),
			new Pair<>(AProduct.class, List.of(AllProductsGroup.class)),
			new Pair<>(ATimePeriod.class, List.of(AllPeriodsGroup.class)),
			new Pair<>(ALocation.class, List.of(AllLocationsGroup.class))
	);


	final static Map<Class<?>, List<Class<?>>> PARENT_CLASS_TO_DISPLAY_NAME_ANNOTATED_CLASSES = Map.of(
			ALocation.class, List.of(GroupLocation.class));

	/**
	 * Group types without DynamicName are dropped, so a root whose groups all lack it maps to an
	 * empty map. Field initialisers run in order, so this map exists before dynamicNames reads it.
	 */
	private final Map<Class<?>, Map<Class<?>, String>> inheritedClasses = WELL_KNOWN_UNIVERSE_VALUES.stream()
			.map(c -> {
				Map<Class<?>, String> nameMap = c.getSecond().stream()
                        .map(ic -> {
                            var annotation = ic.getAnnotation(DynamicName.class);
                            if (annotation == null) return null;
                            return new Pair<>(ic, annotation.code());
                        }).filter(Objects::nonNull)
                        .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond));

				return new Pair<>(c.getFirst(), nameMap);
			})
			.collect(Collectors.toUnmodifiableMap(Pair::getFirst, Pair::getSecond));

	/**
	 * toUnmodifiableMap throws IllegalStateException on a duplicate key, so listing one annotated
	 * group type under two roots would fail construction.
	 */
	private final Map<Class<?>, String> dynamicNames = inheritedClasses.values().stream()
			.flatMap(s -> s.entrySet().stream())
			.collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));


	public Set<Class<?>> getInheritedClassNameRoots(){
		return inheritedClasses.keySet();
	}

	/**
	 * A type that is not a root returns an empty map instead of null.
	 */
	public Map<Class<?>, String> getInheritedClassNameMessageCodes(Class<?> c){
		return inheritedClasses.getOrDefault(c, Collections.emptyMap());
	}

	/**
	 * This searches across all roots for group types assignable to c. Passing Object returns every
	 * annotated group type; passing AllSitesGroup returns only that type, if it is annotated.
	 */
	public Map<Class<?>, String> getInheritedClassNameMessageCodesInheritingClass(Class<?> c){
		return inheritedClasses.values().stream()
				.flatMap(s -> s.entrySet().stream())
				.filter(e -> c.isAssignableFrom(e.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Has the same entries as dynamicNames, but builds a new unmodifiable map on each call.
	 */
	public Map<Class<?>, String> getInheritedMessageCodes(){
		return inheritedClasses.values().stream()
				.flatMap(it -> it.entrySet().stream())
				.collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Returns null for a type that is not a listed group type or lacks the annotation.
	 */
	public String getDynamicName(Class<?> c){
		return dynamicNames.get(c);
	}


	/**
	 * Only ALocation has an entry (GroupLocation); any other parent gets an empty list.
	 */
	public List<Class<?>> getDisplayNameAnnotatedInheritedClasses(Class<?> parentClass) {
		return PARENT_CLASS_TO_DISPLAY_NAME_ANNOTATED_CLASSES.getOrDefault(parentClass, Collections.emptyList());
	}
}
