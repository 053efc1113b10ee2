/*
 * Reflection helpers for reading and writing the fields, getters, setters and annotated members of
 * a class and its superclasses, for callers that address properties by name. getFields is the hub:
 * it walks the hierarchy once per class and caches the accessible instance fields, and the bound,
 * annotation and case-insensitive lookups filter that cached list. Name-based lookups through
 * getField walk the hierarchy themselves and also find static fields. Failed reflective access is
 * rethrown as IllegalStateException. A missing named field is an IllegalArgumentException for get
 * and set by name, and null for lookups.
 */
package com.garlania.data.util;

import com.garlania.data.scenario.Scenario;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection helpers over the instance fields and methods of a class and its superclasses.
 */
public final class ReflectionUtil {

	/**
	 * Shared across threads; each class's list is computed once by computeIfAbsent and stored as
	 * an unmodifiable copy, and entries are never removed.
	 */
	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

	private ReflectionUtil() {
	}

	/**
	 * @return true when cls is superType or a subtype of it (null gives false)
	 */
	public static boolean isClassExtends(Class<?> cls, Class<?> superType) {
		return cls != null && superType != null && superType.isAssignableFrom(cls);
	}

	/**
	 * @return the instance fields of cls and its superclasses that can be read by reflection,
	 *         superclass fields first (the private fields of JDK classes, which their modules do
	 *         not open, are left out)
	 */
	public static List<Field> getFields(Class<?> cls) {
		return FIELDS.computeIfAbsent(cls, c -> {
			List<Field> result = new ArrayList<>();
			List<Class<?>> hierarchy = new ArrayList<>();
			// Each class is inserted at the front, so the list runs from the topmost superclass
			// below Object down to c; Object's own fields are never looked at.
			for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
				hierarchy.add(0, k);
			}
			for (Class<?> k : hierarchy) {
				for (Field f : k.getDeclaredFields()) {
					// trySetAccessible returns false rather than throwing when a module does not
					// open the field, which is how such fields drop out. Static fields are
					// skipped, and so are synthetic ones such as an inner class's reference to its
					// outer instance.
					if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && f.trySetAccessible()) {
						result.add(f);
					}
				}
			}
			// The cached list is shared by all callers, so it is stored immutable and any attempt
			// to modify it throws.
			return List.copyOf(result);
		});
	}

	/**
	 * @return the instance fields of cls and its superclasses up to bound: the fields of bound and
	 *         of its superclasses are left out (an interface bound leaves out none), superclass
	 *         fields first
	 */
	public static List<Field> getFields(Class<?> cls, Class<?> bound) {
		// A field is dropped when its declaring class is bound or a supertype of bound; e.g. for C
		// extends B extends A with bound B, only fields declared in C remain.
		return getFields(cls).stream().filter(f -> !f.getDeclaringClass().isAssignableFrom(bound)).toList();
	}

	/**
	 * Same as getFieldsWithAnnotation(cls, annotation), but cut off at bound as in getFields(cls,
	 * bound).
	 */
	public static List<Field> getFieldsWithAnnotation(Class<?> cls, Class<?> bound, Class<? extends Annotation> annotation) {
		return getFields(cls, bound).stream().filter(f -> f.isAnnotationPresent(annotation)).toList();
	}

	/**
	 * @return a new instance made with the no-argument constructor
	 */
	public static <T> T createInstance(Class<T> cls) {
		try {
			// Only a declared no-argument constructor works; without one, NoSuchMethodException
			// ends in the IllegalStateException below. setAccessible lets a private constructor be
			// used.
			var constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (InvocationTargetException e) {
			// The constructor's own exception becomes the cause, not the InvocationTargetException
			// that wraps it.
			throw new IllegalStateException("Cannot create " + cls.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + cls.getName(), e);
		}
	}

	/**
	 * @return the field named name of cls or a superclass, or null
	 */
	public static Field getField(String name, Class<?> cls) {
		// Walks up to and including Object and, unlike getFields, also returns static fields; the
		// nearest declaration wins when a subclass hides a superclass field of the same name.
		for (Class<?> k = cls; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				// For a field of a module that does not open it, setAccessible throws the
				// unchecked InaccessibleObjectException instead of returning null.
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	/**
	 * @return the instance field whose name equals name ignoring case, or null
	 */
	public static Field getFieldIgnoreCase(String name, Class<?> cls) {
		// An exact-case match, static or not, wins; only then is the cached instance-field list
		// searched, where the first match in superclass-first order is returned.
		Field exact = getField(name, cls);
		if (exact != null) {
			return exact;
		}
		return getFields(cls).stream().filter(f -> f.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	/**
	 * The field an imported column writes to: column ids of imported files may differ from the
	 * field name in case.
	 *
	 * @return the field of cls named name (ignoring case), or null
	 */
	public static Field getFieldForImport(String name, Class<?> cls) {
		return getFieldIgnoreCase(name, cls);
	}

	public static boolean hasField(String name, Class<?> cls) {
		return getField(name, cls) != null;
	}

	public static List<Field> getFieldsWithAnnotation(Class<?> cls, Class<? extends Annotation> annotation) {
		return getFields(cls).stream().filter(f -> f.isAnnotationPresent(annotation)).toList();
	}

	/**
	 * @return the methods of cls and its superclasses carrying the annotation, superclass ones
	 *         first
	 */
	public static List<Method> getMethodsWithAnnotation(Class<?> cls, Class<? extends Annotation> annotation) {
		// Not cached, unlike getFields, so every call repeats the hierarchy walk.
		List<Class<?>> hierarchy = new ArrayList<>();
		for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
			hierarchy.add(0, k);
		}
		List<Method> result = new ArrayList<>();
		for (Class<?> k : hierarchy) {
			for (Method m : k.getDeclaredMethods()) {
				// Bridge methods are skipped. An annotated method that overrides an annotated
				// superclass method is returned together with it, superclass one first.
				if (m.isAnnotationPresent(annotation) && !m.isBridge()) {
					m.setAccessible(true);
					result.add(m);
				}
			}
		}
		return result;
	}

	/**
	 * @return the annotation on the field named name, or null when the field or annotation is
	 *         absent
	 */
	public static <A extends Annotation> A getAnnotationOnField(String name, Class<?> cls, Class<A> annotation) {
		Field field = getField(name, cls);
		return field != null ? field.getAnnotation(annotation) : null;
	}

	public static Object getFieldValue(Field field, Object object) {
		try {
			// Access is forced on each call so that a Field obtained elsewhere works too, not only
			// one from getField or getFields.
			field.setAccessible(true);
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot read field " + field.getName(), e);
		}
	}

	public static Object getFieldValue(String name, Object object) {
		// The lookup uses the runtime class of object, so fields of subclasses are found; a null
		// object throws NullPointerException here.
		Field field = getField(name, object.getClass());
		if (field == null) {
			throw new IllegalArgumentException("No field '" + name + "' in " + object.getClass().getName());
		}
		return getFieldValue(field, object);
	}

	public static void setFieldValue(Field field, Object object, Object value) {
		try {
			field.setAccessible(true);
			// Field.set unboxes and widens values for primitive fields. A value of the wrong type,
			// or null for a primitive, throws IllegalArgumentException, which is not caught here.
			field.set(object, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot write field " + field.getName(), e);
		}
	}

	public static void setFieldValue(String name, Object object, Object value) {
		Field field = getField(name, object.getClass());
		if (field == null) {
			throw new IllegalArgumentException("No field '" + name + "' in " + object.getClass().getName());
		}
		setFieldValue(field, object, value);
	}

	/**
	 * Invokes the method; an exception thrown by it is rethrown unchecked.
	 */
	public static Object invokeMethod(Method method, Object target, Object... args) {
		try {
			method.setAccessible(true);
			// For a static method the target is ignored; exceptions thrown by the method itself
			// arrive wrapped in InvocationTargetException.
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Unchecked causes are rethrown unchanged. A checked cause, and also an Error, is
			// wrapped in IllegalStateException, since neither is a RuntimeException.
			if (e.getCause() instanceof RuntimeException re) {
				throw re;
			}
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot invoke " + method.getName(), e);
		}
	}

	/**
	 * @return the public no-argument getter ("get" or "is" form, name compared ignoring case) of
	 *         the property, or null
	 */
	public static Method getReadMethod(String propertyName, Class<?> cls) {
		// The property name is prefixed as given and compared ignoring case, so "name", "Name" and
		// "NAME" all find getName. getMethods lists public methods only, inherited ones included,
		// and in no specified order. Any non-void return type is accepted for the "is" form.
		String getter = "get" + propertyName;
		String isGetter = "is" + propertyName;
		for (Method m : cls.getMethods()) {
			if (m.getParameterCount() == 0 && !m.isBridge() && m.getReturnType() != void.class
					&& (m.getName().equalsIgnoreCase(getter) || m.getName().equalsIgnoreCase(isGetter))) {
				return m;
			}
		}
		return null;
	}

	/**
	 * @return the one-argument setter of the property (name compared ignoring case), or null
	 */
	public static Method getWriteMethod(String propertyName, Class<?> cls) {
		String setter = "set" + propertyName;
		// Any public one-argument method whose name equals "set" plus the property, ignoring case,
		// is taken, whatever its parameter or return type.
		for (Method m : cls.getMethods()) {
			if (m.getParameterCount() == 1 && !m.isBridge() && m.getName().equalsIgnoreCase(setter)) {
				return m;
			}
		}
		return null;
	}

	/**
	 * @return the type of the property: the field type, else the return type of its getter, or null
	 */
	public static Class<?> getPropertyType(String propertyName, Class<?> cls) {
		// A field of exactly that name, static ones included, is checked first. Otherwise only the
		// first letter is capitalised and exact-case public getters are tried, getX before isX.
		// For example "url" tries getUrl, then isUrl. Unlike getReadMethod, this lookup is
		// case-sensitive.
		Field field = getField(propertyName, cls);
		if (field != null) {
			return field.getType();
		}
		// An empty name is left as it is, so the plain methods "get" and "is" are tried.
		String cap = propertyName.isEmpty() ? propertyName
				: Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
		for (String getter : List.of("get" + cap, "is" + cap)) {
			try {
				return cls.getMethod(getter).getReturnType();
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		return null;
	}

	/**
	 * @return the class of the first type argument of the field's generic type (e.g. X of
	 *         List&lt;X&gt;), or null when it has none
	 */
	@SuppressWarnings("rawtypes")
	public static Class getGenericClass(Field field) {
		// List<X> and List<? extends X> give X; Map<K, V> gives the class of K; a raw List or a
		// non-generic type gives null.
		return firstTypeArgument(field.getGenericType());
	}

	/**
	 * @return the class of the first type argument of the method's generic return type, or null
	 */
	@SuppressWarnings("rawtypes")
	public static Class getGenericClass(Method method) {
		return firstTypeArgument(method.getGenericReturnType());
	}

	public static boolean isGenericClassExtends(Field field, Class<?> superType) {
		return isClassExtends(getGenericClass(field), superType);
	}

	public static boolean isGenericClassExtends(Method method, Class<?> superType) {
		return isClassExtends(getGenericClass(method), superType);
	}

	private static Class<?> firstTypeArgument(Type type) {
		if (type instanceof ParameterizedType pt && pt.getActualTypeArguments().length > 0) {
			return toClass(pt.getActualTypeArguments()[0]);
		}
		return null;
	}

	/**
	 * A type variable such as T, or a generic array type, falls through to null. A wildcard
	 * without an explicit bound, as in List<?>, resolves to Object through its implicit upper
	 * bound.
	 */
	private static Class<?> toClass(Type type) {
		if (type instanceof Class<?> c) {
			return c;
		}
		if (type instanceof ParameterizedType pt) {
			return toClass(pt.getRawType());
		}
		if (type instanceof WildcardType wt && wt.getUpperBounds().length > 0) {
			return toClass(wt.getUpperBounds()[0]);
		}
		return null;
	}

	/**
	 * @return the List field of Scenario that holds objects of cls (exact element type first,
	 *         else the first list whose element type is a supertype of cls), or null
	 */
	public static Field getScenarioEditableListField(Class<?> cls) {
		// The first list whose element type is a strict supertype is remembered. Scanning goes on
		// because an exact match in any later field takes precedence.
		Field assignable = null;
		for (Field field : getFields(Scenario.class)) {
			if (!List.class.isAssignableFrom(field.getType())) {
				continue;
			}
			Class<?> element = getGenericClass(field);
			if (element == cls) {
				return field;
			}
			// Lists of Object, or with an element type that cannot be resolved, are never used as
			// the fallback, since they would match every class.
			if (assignable == null && element != null && element != Object.class && element.isAssignableFrom(cls)) {
				assignable = field;
			}
		}
		return assignable;
	}

	/**
	 * @return the classes in the package of base (not its sub-packages) that extend base
	 */
	public static List<Class<?>> getSamePackageSubclasses(Class<?> base) {
		// The default candidate test requires a concrete top-level class. Testing only
		// isIndependent also admits abstract classes and interfaces, as long as they are top-level
		// or static nested.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
			@Override
			protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
				return beanDefinition.getMetadata().isIndependent();
			}
		};
		// The filter matches by assignability, so indirect subclasses and sub-interfaces in the
		// package are found too.
		scanner.addIncludeFilter(new AssignableTypeFilter(base));
		String pkg = base.getPackageName();
		List<Class<?>> result = new ArrayList<>();
		// Scanning a package also covers its sub-packages, and base itself passes the filter, so
		// both kinds of result are dropped below.
		for (BeanDefinition bd : scanner.findCandidateComponents(pkg)) {
			Class<?> cls = ClassUtils.resolveClassName(bd.getBeanClassName(), base.getClassLoader());
			if (cls != base && cls.getPackageName().equals(pkg)) {
				result.add(cls);
			}
		}
		return result;
	}
}
