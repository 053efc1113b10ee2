/*
 * Finds a class's bean properties by reflection once and caches them. getMetaInformation builds
 * one instance per class on first request. The constructor scans public, non-static, no-argument,
 * non-void getters, derives each property name and pairs it with a one-argument setter.
 */
package com.garlania.data.property;

import lombok.Getter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bean properties of a class (found from its public getters), cached per class.
 */
@Getter
public class MetaInformation {

	/**
	 * A concurrent map, so lookups from several threads build each class's entry once; entries are
	 * never removed.
	 */
	private static final Map<Class<?>, MetaInformation> CACHE = new ConcurrentHashMap<>();

	private final Class<?> type;

	/** Property name to its accessors. */
	private final Map<String, Entry> accessorMap;

	private MetaInformation(Class<?> type) {
		this.type = type;
		Map<String, Entry> map = new HashMap<>();
		for (Method m : type.getMethods()) {
			if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.isBridge()
					|| m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) {
				continue;
			}
			String property = propertyName(m);
			if (property != null) {
				// putIfAbsent keeps the first getter seen for a name, e.g. when both getX and isX
				// exist; getMethods returns them in no particular order.
				map.putIfAbsent(property, new Entry(property, m, findSetter(type, property)));
			}
		}
		// An unmodifiable copy, so the map cannot change after construction.
		this.accessorMap = Map.copyOf(map);
	}

	public static MetaInformation getMetaInformation(Class<?> type) {
		return CACHE.computeIfAbsent(type, MetaInformation::new);
	}

	private static String propertyName(Method getter) {
		String n = getter.getName();
		String rest;
		if (n.startsWith("get") && n.length() > 3) {
			rest = n.substring(3);
		} else if (n.startsWith("is") && n.length() > 2
				&& (getter.getReturnType() == boolean.class || getter.getReturnType() == Boolean.class)) {
			rest = n.substring(2);
		} else {
			return null;
		}
		// Two leading capitals keep the name as it is: getURL gives URL, while getUrl gives url.
		if (rest.length() > 1 && Character.isUpperCase(rest.charAt(1)) && Character.isUpperCase(rest.charAt(0))) {
			return rest;
		}
		return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
	}

	private static Method findSetter(Class<?> type, String property) {
		// The first public one-argument method with this name is used, whatever its parameter
		// type.
		String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method m : type.getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1 && !m.isBridge()) {
				return m;
			}
		}
		return null;
	}
}
