/*
 * Keeps lookup maps of imported objects, one map per exact runtime class for ids and one for
 * names. addObjectToMap fills them as objects are created, and getObject searches them later, ids
 * before names.
 */
package com.garlania.data.import_export.dom;

import java.util.HashMap;
import java.util.Map;

import com.garlania.data.scenario.Scenario;

import lombok.Getter;

/**
 * Objects created while importing a scenario, registered by their reference id and by their name
 * so that later rows (e.g. initial state entries) can find their owners.
 */
@Getter
public class ImportAdditionalData {

	private final Scenario scenario;
	private final Map<Class<?>, Map<String, Object>> objectsById = new HashMap<>();
	private final Map<Class<?>, Map<String, Object>> objectsByName = new HashMap<>();

	public ImportAdditionalData(Scenario scenario) {
		this.scenario = scenario;
	}

	/**
	 * Registers the object under its id and its name; a null id or name is skipped.
	 */
	public void addObjectToMap(Object object, String id, String name) {
		if (object == null) {
			return;
		}
		if (id != null) {
			// Registering again with the same id and class replaces the earlier object.
			objectsById.computeIfAbsent(object.getClass(), c -> new HashMap<>()).put(id, object);
		}
		if (name != null) {
			objectsByName.computeIfAbsent(object.getClass(), c -> new HashMap<>()).put(name, object);
		}
	}

	/**
	 * Finds an object of the class (or a subclass) by id, then by name.
	 *
	 * @return the object, or null when none is registered under the key
	 */
	@SuppressWarnings("unchecked")
	public <T> T getObject(Class<T> cls, String key) {
		if (key == null) {
			return null;
		}
		// All id maps are searched before any name map, so an id equal to another object's name
		// wins.
		Object object = find(objectsById, cls, key);
		if (object == null) {
			object = find(objectsByName, cls, key);
		}
		return (T) object;
	}

	private static Object find(Map<Class<?>, Map<String, Object>> objectsByClass, Class<?> cls, String key) {
		return objectsByClass.entrySet().stream()
				.filter(e -> cls.isAssignableFrom(e.getKey()))
				.map(e -> e.getValue().get(key))
				.filter(o -> o != null)
				.findFirst().orElse(null);
	}
}
