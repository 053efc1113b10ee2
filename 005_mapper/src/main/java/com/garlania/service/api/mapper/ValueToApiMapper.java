/*
 * Converts property values of domain objects into values for the API layer. The choice of
 * conversion depends on the return type of the property's getter, found through MetaInformation.
 * getAPIValue reads the value, or takes it as given, then applies editor-specific cases before
 * dispatching on type: references, enums, custom types and LRWrappers become ApiIdNameObject
 * through mapComboOption, icons become ApiIconSimple, scalars pass through unchanged, and
 * remaining serializable values become strings. getStringValue follows a similar dispatch but
 * always yields text. Default icons need the IconManager bean, which is reached through a holder
 * whose static context Spring sets, so that path works only after the application context has
 * called the holder.
 */
package com.garlania.service.api.mapper;

import alx_model.DC;
import alx_model.Factory;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.IGroup;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.production.BOMString;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.constraint.LRWrapper;
import com.garlania.data.no.constraint.LinearExpression;
import com.garlania.data.property.Entry;
import com.garlania.data.property.MetaInformation;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.StringUtilities;
import com.garlania.data.util.WellKnownMessageCodes;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.icon.ApiIconSimple;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.meta.ClassMetadata;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.table.EditorEnum;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * All members are static, so callers use the class without an instance; the only shared state is
 * the Spring context kept in ContextHolder.
 */
public class ValueToApiMapper {


    /**
     * Passes objectIsRawValue as false, so the value is read from the object through the property
     * metadata.
     */
    public static Object getAPIValue(ClassMetadata classMetadata, PropertyMetadata propertyMetadata, Object object) {
        return getAPIValue(classMetadata, propertyMetadata, object, false);
    }

    /**
     * When objectIsRawValue is true, object is already the property value. It is still used as
     * given in the Location check and in the default icon lookup. Editor-specific checks run
     * before the type dispatch. For example, a String property with the COMBO_SMALL editor becomes
     * an id/name pair instead of the raw string, and a persistable under TEXT_EDITOR becomes its
     * toString text instead of a combo option.
     */
    public static Object getAPIValue(ClassMetadata classMetadata, PropertyMetadata propertyMetadata, Object object,
                                     boolean objectIsRawValue) {
        Object value = objectIsRawValue ? object : getValue(propertyMetadata, object);
        // Throws IllegalArgumentException when the class has no accessor for the property, so each
        // mapped property needs an entry in the accessor map even when the metadata supplies its
        // own getter.
        Method method = getColumnAccessor(classMetadata, propertyMetadata);
        Class<?> type = method.getReturnType();
        // A button column on a Location shows a fixed label instead of the property's value.
        if (propertyMetadata.getPropertyName() != null && propertyMetadata.getPropertyName().equals("autoFindCoordinates")
                && propertyMetadata.getEditor() == EditorEnum.BUTTON_EDITOR && object instanceof Location) {
            return Messages.Table_Location_AutoFindCoordinates;
        }
        if (propertyMetadata.getEditor() == EditorEnum.COMBO_SMALL && ReflectionUtil.isClassExtends(type, String.class)) {
            return mapComboOption(value, classMetadata, propertyMetadata);
        }
        if (propertyMetadata.getEditor() == EditorEnum.TEXT_EDITOR && value instanceof IPersistable persistable) {
            return persistable.toString();
        }
        if (ReflectionUtil.isClassExtends(type, IPersistable.class)) {
            return mapComboOption(value, classMetadata, propertyMetadata);
        } else if (ReflectionUtil.isClassExtends(type, List.class) && ReflectionUtil.isGenericClassExtends(method, BOMString.class)) {
            return StringUtilities.toString((List<BOMString>) value);
        } else if (ReflectionUtil.isClassExtends(type, Collection.class)) {
            if (ReflectionUtil.isGenericClassExtends(method, IPersistable.class)) {
                // sorted() uses natural ordering, so the elements must be Comparable. The value
                // must be non-null here, as it is streamed directly.
                return ((Collection<Object>) value).stream().sorted().map(o -> mapComboOption(o, classMetadata, propertyMetadata))
                    .collect(Collectors.toList());
            }
            // Enum collections keep their source order, unlike the sorted persistable collections
            // above.
            if (ReflectionUtil.isGenericClassExtends(method, Enum.class)) {
                return ((Collection<Object>) value).stream().map(o -> mapComboOption(o, classMetadata, propertyMetadata))
                    .collect(Collectors.toList());
            }
            // Collections of any other element type become their toString text.
            return value.toString();
        } else if (ReflectionUtil.isClassExtends(type, CustomType.class)) {
            return mapComboOption(value, classMetadata, propertyMetadata);
        } else if (ReflectionUtil.isClassExtends(type, Enum.class)) {
            return mapComboOption(value, classMetadata, propertyMetadata);
        } else if (ReflectionUtil.isClassExtends(type, Icon.class)) {
            // A missing icon is replaced by the facility's default icon. The result has no type or
            // id when the object is not a recognised facility.
            return value == null ? getDefaultIconValue(object) : getSimpleIconValue((Icon) value);
        } else if (ReflectionUtil.isClassExtends(type, Integer.class) || ReflectionUtil.isClassExtends(type, int.class)
                || ReflectionUtil.isClassExtends(type, Double.class) || ReflectionUtil.isClassExtends(type, double.class)
                || ReflectionUtil.isClassExtends(type, Boolean.class) || ReflectionUtil.isClassExtends(type, boolean.class)
                || ReflectionUtil.isClassExtends(type, String.class) || ReflectionUtil.isClassExtends(type, LocalDate.class)
                || ReflectionUtil.isClassExtends(type, LocalDateTime.class)) {
            // Scalars, strings and dates are returned unchanged, and null passes through as null.
            return value;
        } else if (ReflectionUtil.isClassExtends(type, DistributionValueGenerator.class)) {
            return value == null ? "" : value.toString();
        } else if (ReflectionUtil.isClassExtends(type, LinearExpression.class)) {
            return value == null ? "" : value.toString();
        } else if (ReflectionUtil.isClassExtends(type, LRWrapper.class)) {
            return mapComboOption(value, classMetadata, propertyMetadata);
        } else if (ReflectionUtil.isClassExtends(type, Serializable.class)) {
            return value == null ? "" : value.toString();
        } else {
            // Types that match no branch, including non-serializable ones, are rejected.
            throw new ManagerException.UnimplementedException("Unsupported value type" + type);
        }
    }

    /**
     * Derives the facility type from the object's class. For SiteData, the custom type class must
     * be exactly Factory or DC, or implement IFactory or IDC, and the factory test wins when both
     * could match. If no type is found, no icon lookup is made.
     */
    private static ApiIconSimple getDefaultIconValue(Object object) {
		ApiIconSimple apiValue = new ApiIconSimple();
		if (object instanceof CustomerData) {
			apiValue.type = FacilityType.CUSTOMER;
		} else if (object instanceof SupplierData) {
			apiValue.type = FacilityType.SUPPLIER;
		} else if (object instanceof SiteData siteData) {
            if((siteData.getCustomTypeClass() == Factory.class) || (IFactory.class.isAssignableFrom(siteData.getCustomTypeClass()))) {
                apiValue.type = FacilityType.FACTORY;
			} else 	if((siteData.getCustomTypeClass() == DC.class) || (IDC.class.isAssignableFrom(siteData.getCustomTypeClass()))) {
                apiValue.type = FacilityType.DC;
			}
		}

		// The default icon is looked up per type within the project of the object's scenario. The
		// id stays unset when that project has no default icon.
		if(null != apiValue.type && object instanceof IPersistable persistable) {
	    	IconManager iconManager = ContextHolder.getBean(IconManager.class);

			Icon icon = iconManager.getDefaultIcon(apiValue.type, ((IPersistable)object).getScenario().getProjectId());
			if(null != icon) {
				apiValue.id = String.valueOf(icon.getId());
			}
		}

		return apiValue;
	}

	/**
	 * Copies the icon's id as a string, together with its type, into the API object.
	 */
	private static ApiIconSimple getSimpleIconValue(Icon value) {
		ApiIconSimple apiValue = new ApiIconSimple();
		apiValue.id = String.valueOf(value.getId());
		apiValue.type = value.getType();
		return apiValue;
	}

	/**
	 * Id of the null combo option, and the text getStringValue returns for a missing icon.
	 */
	public static String NULL_VALUE_ID = "-1";

	/**
	 * Rows already in API form are read from their property list. Otherwise, a getter supplied by
	 * the metadata takes precedence over reading the property by name through PropertyUtil.
	 */
	public static Object getValue(PropertyMetadata propertyMetadata, Object object) {
		if (object instanceof ApiClassData apiClassData) {
			return getApiClassDataPropertyValue(apiClassData, propertyMetadata.getPropertyName());
		} else {
			return propertyMetadata.getGetter() != null ? propertyMetadata.getGetter().apply(object)
					: PropertyUtil.getPropertyValue(object, propertyMetadata.getPropertyName());
		}
	}
 
	/**
	 * Uses the first non-null entry whose key equals the property name. A value of type
	 * ApiIdNameObject is reduced to its name. Returns null when the row, the name or the list is
	 * null, or when no entry matches.
	 */
	private static Object getApiClassDataPropertyValue(ApiClassData row, String propertyName) {
		if (row != null && propertyName != null && row.propertiesList != null) {
			return row.propertiesList.stream().filter(Objects::nonNull).filter(property -> Objects.equals(property.key, propertyName))
				.map(property -> {
					Object propertyValue = property.value;
					return propertyValue instanceof ApiIdNameObject apiIdNameObject ? apiIdNameObject.getName() : property.value;
				}).findFirst().orElse(null);
		}
		return null;
	}

	/**
	 * The order of the instanceof tests matters: IGroup and IPossiblyLinearExpression come before
	 * IPersistable, so those objects get their decorated or assigned names instead of getName. A
	 * null value yields id "-1" and the metadata's null-value label.
	 */
	@NotNull
	public static ApiIdNameObject mapComboOption(Object o, ClassMetadata classMetadata, PropertyMetadata propertyMetadata) {
		ApiIdNameObject apiIdNameObject = new ApiIdNameObject();
		if (o == null) {
			apiIdNameObject.id = NULL_VALUE_ID;
			apiIdNameObject.name = propertyMetadata.getNullValue();
		} else if (o instanceof Enum) {
			// The id is the constant's name, so it can be turned back into the enum with valueOf.
			// DayOfWeek values get a message code as their name instead of toString.
			apiIdNameObject.id = ((Enum) o).name();
			if (o instanceof DayOfWeek)
				apiIdNameObject.name = WellKnownMessageCodes.messageCode((DayOfWeek) o);
			else
				apiIdNameObject.name = o.toString();
		} else if (o instanceof IGroup) {
			apiIdNameObject.id = ((IPersistable) o).getId().toString();
			apiIdNameObject.name = ((IGroup) o).getDecoratedName();
		} else if (o instanceof IPossiblyLinearExpression) {
			apiIdNameObject.id = ((IPossiblyLinearExpression) o).getId().toString();
			apiIdNameObject.name = ((IPossiblyLinearExpression) o).getAssignedName();
		} else if (o instanceof IPersistable) {
			// Locations shown in path data use toString as their name instead of getName.
			if (o instanceof ALocation && classMetadata.getDataClass().equals(PathData.class)) {
				apiIdNameObject.id = ((IPersistable) o).getId().toString();
				apiIdNameObject.name = o.toString();
			} else {
				apiIdNameObject.id = ((IPersistable) o).getId().toString();
				apiIdNameObject.name = ((IPersistable) o).getName();
				// A null or empty name falls back to toString, so the option always has visible
				// text as long as toString gives some.
				if(StringUtils.isEmpty(apiIdNameObject.name)) {
					apiIdNameObject.name = o.toString();
				}
			}

		} else if (o instanceof LRWrapper) {
			apiIdNameObject.id = ((LRWrapper) o).getId().toString();
			apiIdNameObject.name = ((LRWrapper) o).getExpressionPreview();
		} else if (o instanceof Class) {
			// A class is identified by its fully qualified name and labelled through
			// CustomTypeManager.
			apiIdNameObject.id = ((Class) o).getName();
			apiIdNameObject.name = CustomTypeManager.getName((Class) o);
		} else if (o instanceof CustomType customType) {
			apiIdNameObject.id = customType.getClsName();
			apiIdNameObject.name = CustomTypeManager.getReadableText(customType);
		} else if (o instanceof String string) {
			// Plain strings get an id generated from their own text, so equal strings get ids from
			// the same input.
			apiIdNameObject.id = StringUtilities.generateId(string);
			apiIdNameObject.name = string;
		} else {
			// Values of unsupported types cause an exception, which names the value's class.
			throw new ManagerException.UnimplementedException("Unsupported value type" + o.getClass());
		}
		return apiIdNameObject;
	}

	/**
	 * Mirrors the type dispatch of getAPIValue but returns text and has no editor-specific cases.
	 * Combo-like types return only the name of their option. For example, a null enum value gives
	 * the metadata's null-value label, and a null icon gives "-1".
	 */
	public static String getStringValue(ClassMetadata classMetadata, PropertyMetadata propertyMetadata, Object object) {
		Object value = getValue(propertyMetadata, object);
		Method method = getColumnAccessor(classMetadata, propertyMetadata);
		Class<?> type = method.getReturnType();
		if (ReflectionUtil.isClassExtends(type, IPersistable.class))
			return mapComboOption(value, classMetadata, propertyMetadata).name;
		else if (ReflectionUtil.isClassExtends(type, List.class) && ReflectionUtil.isGenericClassExtends(method, IPersistable.class)) {
			// A list of persistables is formatted as the toString of the list of ApiIdNameObject,
			// without the sorting getAPIValue applies.
			return ((List<Object>) value).stream().map(o -> mapComboOption(o, classMetadata, propertyMetadata))
					.collect(Collectors.toList()).toString();
		} else if (ReflectionUtil.isClassExtends(type, List.class) && ReflectionUtil.isGenericClassExtends(method, BOMString.class))
			return StringUtilities.toString((List<BOMString>) value);
		else if (ReflectionUtil.isClassExtends(type, List.class))
			return value.toString();
		else if (ReflectionUtil.isClassExtends(type, CustomType.class))
			return mapComboOption(value, classMetadata, propertyMetadata).name;
		else if (ReflectionUtil.isClassExtends(type, Enum.class))
			return mapComboOption(value, classMetadata, propertyMetadata).name;
		else if (ReflectionUtil.isClassExtends(type, Icon.class))
			return value == null ? NULL_VALUE_ID : ((Icon) value).getId().toString();
		else if (ReflectionUtil.isClassExtends(type, Integer.class) || ReflectionUtil.isClassExtends(type, int.class)
				|| ReflectionUtil.isClassExtends(type, Double.class) || ReflectionUtil.isClassExtends(type, double.class)
				|| ReflectionUtil.isClassExtends(type, Boolean.class) || ReflectionUtil.isClassExtends(type, boolean.class)
				|| ReflectionUtil.isClassExtends(type, String.class) || ReflectionUtil.isClassExtends(type, LocalDate.class)
				|| ReflectionUtil.isClassExtends(type, LocalDateTime.class))
			return value.toString();
		else if (ReflectionUtil.isClassExtends(type, DistributionValueGenerator.class))
			return value == null ? "" : value.toString();
		else if (ReflectionUtil.isClassExtends(type, LinearExpression.class))
			return value == null ? "" : value.toString();
		else if (ReflectionUtil.isClassExtends(type, Serializable.class))
			return value == null ? "" : value.toString();
		else
			throw new ManagerException.UnimplementedException("Unsupported value type" + type);
	}


	/**
	 * Looks up the accessor Entry by property name in the data class's meta information. If none
	 * exists, it throws an error naming both the property and the class.
	 */
	public static Method getColumnAccessor(ClassMetadata classMetadata, PropertyMetadata propertyMetadata) {
		Entry entry = (Entry) MetaInformation.getMetaInformation(classMetadata.getDataClass()).getAccessorMap().get(propertyMetadata.getPropertyName());
		if (entry == null) {
			throw new IllegalArgumentException("Could not find accessor (getter method) for property '"
					+ propertyMetadata.getPropertyName() + "' of class '" + classMetadata.getDataClass().getName() + "'");
		}
		return entry.getMethod();
	}

	/**
	 * Spring calls setApplicationContext when it creates this component, and the context is stored
	 * in a static field so that static code can fetch beans. getBean therefore works only after
	 * that call.
	 */
	@Component
	private static class ContextHolder implements ApplicationContextAware {

		/**
		 * Shared by all callers, and null until Spring sets it.
		 */
		private static ApplicationContext context;

		@Override
		public void setApplicationContext(@NotNull ApplicationContext argApplicationContext) throws BeansException {
			context = argApplicationContext;
		}

		public static <T> T getBean(Class<T> clazz) {
			return (T) context.getBean(clazz);
		}
	}
}
