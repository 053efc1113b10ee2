/*
 * Persists a chosen implementation class by name together with one ParameterEntity per field
 * annotated with Parameter, and rebuilds configured instances by reflection. A type is created
 * either resolved, with a Class, or from a name only; until cls is set, getInstance returns null.
 * Parameters are collected from the class hierarchy, base class fields first, and filled from a
 * no-argument instance. getNewInstance reverses this by binding each entity to its Field by name
 * and writing the stored value into a fresh instance. The transient fields are never stored, so
 * after loading, cls must be set again through setCls.
 */
package com.garlania.data.custom_type;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Transient;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Selected custom type of a customized object: the class (by name) and the stored values of its
 * {@link Parameter} fields. The type is resolved when the class is known; {@link #getInstance()}
 * then builds an instance with the parameter values applied.
 *
 * @param <T> custom type interface
 */
@Entity(name = "CustomType")
@Getter
@Setter
@NoArgsConstructor
public class CustomType<T> {

	@Id
	@GeneratedValue
	private Long id;

	/** Fully qualified (or, for old data, simple) class name. */
	private String clsName;

	/**
	 * The order column keeps the list in the order parameterFields produced. Orphan removal
	 * deletes entities dropped from the list.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<ParameterEntity> parameters = new ArrayList<>();

	/**
	 * Transient, so a loaded entity stays unresolved until setCls is called.
	 */
	@Transient
	private Class<? extends T> cls;

	@Transient
	private IGenericMultiCustomizedObject owner;

	/**
	 * Cache for getInstance; setCls clears it.
	 */
	@Transient
	private T instance;

	/** Resolved type with parameters taken from a fresh instance of cls. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CustomType(Class<? extends T> cls, IGenericMultiCustomizedObject owner) {
		this.cls = cls;
		this.clsName = cls == null ? null : cls.getName();
		this.owner = owner;
		if (cls != null) {
			// If cls cannot be instantiated (an interface, an abstract class, or no no-argument
			// constructor), the entities are built with a null instance.
			this.parameters = (List) initParameters(cls, newInstanceOf(cls));
		}
	}

	/** Resolved type with parameters taken from the given instance. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CustomType(T instance, IGenericMultiCustomizedObject owner) {
		// instance must not be null; its runtime class, not the declared type, becomes cls.
		this.cls = (Class<? extends T>) instance.getClass();
		this.clsName = cls.getName();
		this.owner = owner;
		this.parameters = (List) initParameters(cls, instance);
	}

	/** Unresolved type known by name only. */
	public CustomType(String clsName, IGenericMultiCustomizedObject owner) {
		this.clsName = clsName;
		this.owner = owner;
	}

	/** Unresolved type known by name, with stored parameters. */
	public CustomType(String clsName, List<ParameterEntity> parameters, IGenericMultiCustomizedObject owner) {
		this.clsName = clsName;
		// A null list becomes a new empty one, so iterating the parameters never fails.
		this.parameters = parameters == null ? new ArrayList<>() : parameters;
		this.owner = owner;
	}

	/** Resolved type with the given parameters. */
	public CustomType(Class<? extends T> cls, List<ParameterEntity> parameters, IGenericMultiCustomizedObject owner) {
		this.cls = cls;
		this.clsName = cls == null ? null : cls.getName();
		this.parameters = parameters == null ? new ArrayList<>() : parameters;
		this.owner = owner;
	}

	/**
	 * One parameter entity per {@link Parameter} field of cls (superclass fields first), with the
	 * values of a fresh instance (or none when cls cannot be instantiated). The scenario is not
	 * needed for the values; defaults depending on it are set by the custom type manager.
	 */
	public static List<ParameterEntity<?>> initParameters(Class<?> cls, Scenario scenario) {
		return initParameters(cls, newInstanceOf(cls));
	}

	private static List<ParameterEntity<?>> initParameters(Class<?> cls, Object instance) {
		List<ParameterEntity<?>> result = new ArrayList<>();
		for (Field f : parameterFields(cls)) {
			result.add(ParameterEntity.create(f, instance));
		}
		return result;
	}

	private static List<Field> parameterFields(Class<?> cls) {
		List<Class<?>> chain = new ArrayList<>();
		// Climbs the hierarchy up to but excluding Object, inserting at the front so the list runs
		// from the topmost superclass down to cls. A null cls gives no fields.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(0, c);
		}
		List<Field> fields = new ArrayList<>();
		for (Class<?> c : chain) {
			for (Field f : c.getDeclaredFields()) {
				// Static fields are skipped even when annotated.
				if (!Modifier.isStatic(f.getModifiers()) && f.isAnnotationPresent(Parameter.class)) {
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private static <X> X newInstanceOf(Class<X> cls) {
		// Returns null instead of throwing for classes that cannot be constructed directly.
		if (cls == null || cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
			return null;
		}
		try {
			var constructor = cls.getDeclaredConstructor();
			// Allows private no-argument constructors to be used.
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			// Covers a missing constructor and, because newInstance wraps whatever the constructor
			// throws in InvocationTargetException, any failure inside the constructor as well.
			return null;
		}
	}

	public boolean isResolved() {
		return cls != null;
	}

	/** No class is selected. */
	public boolean isEmpty() {
		// An empty name counts as no selection.
		return clsName == null || clsName.isEmpty();
	}

	public void setCls(Class<? extends T> cls) {
		this.cls = cls;
		// Setting null keeps the old name and leaves a name-only type. The cached instance is
		// dropped either way, so getInstance rebuilds with the new class.
		this.clsName = cls == null ? clsName : cls.getName();
		this.instance = null;
	}

	public String getClsSimpleName() {
		if (clsName == null) {
			return null;
		}
		int dot = clsName.lastIndexOf('.');
		// For example, a.b.Foo gives Foo; a name without dots, as in old data, is returned whole.
		return dot < 0 ? clsName : clsName.substring(dot + 1);
	}

	/** Instance of the class with the parameter values applied; built once. Null when unresolved. */
	public T getInstance() {
		// Parameter edits made after the first call do not reach the cached instance;
		// getNewInstance always builds a fresh one.
		if (instance == null && cls != null) {
			instance = getNewInstance();
		}
		return instance;
	}

	/** A new instance of the class with the parameter values applied; null when unresolved. */
	public T getNewInstance() {
		// Null both when the type is unresolved and when cls cannot be instantiated; values are
		// written only into a real instance.
		T newInstance = newInstanceOf(cls);
		if (newInstance != null) {
			bindFields();
			// Each entity writes its value into the field it is bound to. An entity whose field
			// name no longer exists in cls stays unbound after bindFields.
			for (ParameterEntity<?> p : parameters) {
				p.writeValue(newInstance);
			}
		}
		return newInstance;
	}

	private void bindFields() {
		for (ParameterEntity<?> p : parameters) {
			if (p.getField() == null) {
				// Looks up the field by name across the whole hierarchy. If a subclass shadows a
				// name, the base class field is found first.
				parameterFields(cls).stream().filter(f -> f.getName().equals(p.getFieldName())).findFirst()
						.ifPresent(p::setField);
			}
		}
	}

	/** The parameter of the named field, or null. */
	public ParameterEntity<?> getParameter(String fieldName) {
		// fieldName must not be null; the first entity with that name is returned.
		return parameters.stream().filter(p -> fieldName.equals(p.getFieldName())).findFirst().orElse(null);
	}

	/** Parameters by field name, in parameter order. */
	@SuppressWarnings("unchecked")
	public Map<String, ParameterEntity<?>> getParametersAsMapByNames() {
		Map<String, ParameterEntity<?>> map = new LinkedHashMap<>();
		for (ParameterEntity<?> p : parameters) {
			// With duplicate field names, the later entity replaces the earlier one in the map but
			// keeps the first one's position.
			map.put(p.getFieldName(), p);
		}
		return map;
	}

	/** Copy with copies of the parameter entities (values shared, collections copied). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public CustomType<T> copy() {
		List<ParameterEntity> copies = new ArrayList<>();
		for (ParameterEntity p : parameters) {
			ParameterEntity c = ParameterEntities.copyOf(p);
			// Properties are copied before the value, and the bound Field is carried over so the
			// copy needs no rebinding.
			c.setPropertiesFromParameterEntity(p);
			c.setField(p.getField());
			c.setValue(p.clonedValue());
			copies.add(c);
		}
		// The copy shares the owner and has no id, so it is stored as a new row. cls is assigned
		// directly, so no cached instance is carried over.
		CustomType<T> copy = new CustomType<>(clsName, copies, owner);
		copy.cls = cls;
		return copy;
	}

	@Override
	public String toString() {
		// Null when no class name is set.
		return getClsSimpleName();
	}
}
