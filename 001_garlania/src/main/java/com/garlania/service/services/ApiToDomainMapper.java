package com.garlania.service.services;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.no.constraint.IPossiblyLinearExpression;
import com.garlania.data.no.constraint.LRWrapper;
import com.garlania.data.no.constraint.LinearRange;
import com.garlania.data.simulation.event.DatePair;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.mapper.ValueToApiMapper;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.meta.ClassMetadata;
import com.garlania.service.meta.PropertyMetadata;
import com.garlania.service.meta.customtype.CustomTypeMetaProvider;
import com.garlania.service.meta.customtype.CustomTypeMetadata;
import com.garlania.service.meta.table.EditorEnum;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns request values into domain values, choosing the parser by the return type of the
 * property's column accessor.
 */
@Component
public class ApiToDomainMapper
{
    @Autowired
    private PersistableManager persistableManager;
    @Autowired
    private CustomTypeManager customTypeManager;
    @Autowired
    private IconManager iconManager;
    @Autowired
    private ScenarioManager scenarioManager;

    /**
     * Lists are converted element by element with the same metadata. For List or Set properties
     * the element class is the target type. Every accepted value is first reduced to the string s,
     * then parsed by target type.
     */
    public <T extends IPersistable> Object parseValueFromApiValue(ClassMetadata classMetadata, PropertyMetadata propertyMetadata, Object value, Long scenarioId)
    {
        if (value instanceof List)
        {
            return ((List<?>) value).stream().map(
                    v -> parseValueFromApiValue(classMetadata, propertyMetadata, v, scenarioId)
            ).collect(Collectors.toList());
        }

        Method method = ValueToApiMapper.getColumnAccessor(classMetadata, propertyMetadata);
        Class<?> type = method.getReturnType();
        if (ReflectionUtil.isClassExtends(type, List.class) || ReflectionUtil.isClassExtends(type, Set.class)) {
            type = ReflectionUtil.getGenericClass(method);
        }
        String s;
        if (value instanceof String ||
                value instanceof Integer ||
                value instanceof Long ||
                value instanceof Boolean ||
                value instanceof Double ||
                value instanceof LocalDateTime)
        {
            s = value.toString();
        }
        else if (value instanceof Map)
        {
            // A map is read as a reference: id wins. A map with a value but no id is rejected. A
            // map with neither means empty.
            Object id = ((Map<?, ?>) value).get("id");
            if (id != null)
                s = id.toString();
            else {
                Object val = ((Map<?, ?>) value).get("value");
                if (val != null) {
                    throw ManagerException.invalidPropertyValue(propertyMetadata.getPropertyName(), value);
                }
                // Empty content
                s = "";
            }
        }
        else
        if (value instanceof ApiIdNameObject)
        {
            s = ((ApiIdNameObject) value).id;
        }
        else
        {
            // A null value also ends here, since instanceof is false for null.
            throw ManagerException.invalidPropertyValue(propertyMetadata.getPropertyName(), value);
        }

        if (type.equals(Integer.class) || type.equals(int.class))
        {
            return UserAwareFormatters.parseInt(s);
        }
        else if (type.equals(Double.class) || type.equals(double.class))
        {
            // These match only when the original value is exactly the String "Infinity" or
            // "-Infinity".
            if (value != null && value.equals("-Infinity"))
                return Double.NEGATIVE_INFINITY;
            if (value != null && value.equals("Infinity"))
                return Double.POSITIVE_INFINITY;
            // Empty latitude or longitude becomes 0.0. Any other empty double becomes null.
            if (s.isEmpty())
            {
                if (propertyMetadata.getPropertyName().equals("latitude"))
                    return 0.0;
                if (propertyMetadata.getPropertyName().equals("longitude"))
                    return 0.0;
                return null;
            }
            else
                try {
                    // The plain Java number format is tried first; the user-aware parser is used
                    // only when that fails.
                    return Double.parseDouble(s);
                }
                catch (NumberFormatException ignored) {
                    return UserAwareFormatters.parseDouble(s);
                }

        }
        else if (type.equals(Long.class) || type.equals(long.class))
        {
            return UserAwareFormatters.parseLong(s);
        }
        else
        if (ReflectionUtil.isClassExtends(type, String.class))
        {
            // For COMBO_SMALL, s is the generated id of one of the field's comboboxValues, and the
            // original value is returned. No match gives null. The field must carry @Parameter.
            if (propertyMetadata.getEditor() == EditorEnum.COMBO_SMALL)
            {
                Field field = ReflectionUtil.getFieldsWithAnnotation(classMetadata.getDataClass(), Parameter.class)
                        .stream()
                        .filter(f -> f.getName().equals(propertyMetadata.getPropertyName()))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Combo small is applicable only to annotated fields"));
                Parameter annotation = field.getAnnotation(Parameter.class);
                return Stream.of(annotation.comboboxValues())
                        .filter(v -> s.equals(StringUtilities.generateId(v)))
                        .findFirst()
                        .orElse(null);
            }
            return s.trim();
        }
        else if (type.equals(Boolean.class) || type.equals(boolean.class))
        {
            // Anything other than "true", ignoring case, gives false, including the empty string.
            return Boolean.valueOf(s);
        }
        else if (type.equals(DistributionValueGenerator.class)) {
            return DistributionValueGenerator.parse(s);
        }
        else
        {
            // The null marker is checked before any type-specific parsing.
            if (s.equals(ValueToApiMapper.NULL_VALUE_ID))
            {
                return null;
            }
            else if (ReflectionUtil.isClassExtends(type, IPersistable.class))
            {
                if (ReflectionUtil.isClassExtends(type, IPossiblyLinearExpression.class))
                {
                    if (s.isEmpty())
                        return null;
                    // Searches all persistables of the scenario, so scenarioId must not be null. A
                    // non-numeric s throws NumberFormatException.
                    return persistableManager.getPersistables(scenarioManager.getScenario(scenarioId.longValue()))
                            .stream()
                            .filter(IPossiblyLinearExpression.class::isInstance)
                            .filter(p -> p.getId().equals(Long.parseLong(s)))
                            .findFirst()
                            .orElseThrow(() -> new ManagerException.ElementNotFoundException("IPossiblyLinearExpression value not found: '" + s + "'"));
                }
                // Facility interfaces are looked up through AFacilityData.
                if (type.isInterface() && ReflectionUtil.isClassExtends(type, IFacilityData.class)) {
                    type = AFacilityData.class;
                }
                return StringUtilities.isEmpty(s) ? null : persistableManager.getPersistable((Class) type, Long.valueOf(s));
            }
            else if (ReflectionUtil.isClassExtends(type, LRWrapper.class))
            {
                // LRWrapper properties are loaded as LinearRange by numeric id.
                type = LinearRange.class;
                return StringUtilities.isEmpty(s) ? null : persistableManager.getPersistable((Class) type, Long.valueOf(s));
            }
            else if (ReflectionUtil.isClassExtends(type, Icon.class))
            {
                return iconManager.get(Long.parseLong(s));
            }
            else if (ReflectionUtil.isClassExtends(type, CustomType.class))
            {
                // Builds a new custom type for the class named s, filled with the scenario's
                // default values.
                CustomType<? extends Class<?>> ct = new CustomType(customTypeManager.getClassByName(s), null);
                var scenario = scenarioManager.getScenario(scenarioId);
                customTypeManager.setDefaultValues(ct, scenario);
                return ct;
            }
            else if (ReflectionUtil.isClassExtends(type, Enum.class))
            {
                return Arrays.stream(type.getEnumConstants())
                        .filter(c -> ((Enum<?>) c).name().equals(s))
                        .findFirst()
                        .orElseThrow(() -> new ManagerException.ElementNotFoundException("Enum value not found: '" + s + "'"));
            }
            else if (ReflectionUtil.isClassExtends(type, LocalDate.class))
            {
                return LocalDate.parse(s);
            }
            else if (ReflectionUtil.isClassExtends(type, LocalDateTime.class))
            {
                return LocalDateTime.parse(s);
            }
            else if (ReflectionUtil.isClassExtends(type, LocalTime.class))
            {
                return LocalTime.parse(s);
            }
            else if (ReflectionUtil.isClassExtends(type, Serializable.class) &&
                    classMetadata.getDataClass().equals(Event.class) &&
                    propertyMetadata.getPropertyName().equals("occurrenceTime"))
            {
                // Event occurrenceTime accepts three forms, tried in order: date-time,
                // distribution, then date pair. A distribution parse that returns null falls
                // through to the date pair.
                try {
                    return LocalDateTime.parse(s);
                }
                catch (Exception ignored) {
                    try {
                        var distributionValueGenerator = DistributionValueGenerator.parse(s);
                        if (distributionValueGenerator != null)
                            return distributionValueGenerator;
                    }
                    catch (Exception e) {/*nop*/}
                    try {
                        return DatePair.parseString(s);
                    }
                    catch (Exception e) {
                        throw new ManagerException.UnprocessableException(s + " cannot be parsed");
                    }
                }
            }
            else
            {
                throw new ManagerException.UnprocessableException(s + " cannot be parsed");
            }
        }
    }

    /**
     * Every key must exist in the custom type's metadata. Values are turned into strings first, so
     * they all take the string path. An unknown key throws after earlier fields are already set.
     */
    public Object createCustomTypeInstanceFromApi(ApiClassData data, CustomType<?> ct, Long scenarioId)
    {
        CustomTypeMetadata meta = CustomTypeMetaProvider.generateMetadata(ct);
        Object newInstance = ct.getNewInstance();
        data.propertiesList.forEach(property -> {
            PropertyMetadata propertyMeta = meta.getProperties()
                    .stream()
                    .filter(p -> p.getPropertyName().equals(property.key))
                    .findFirst()
                    .orElseThrow(() -> new ManagerException.ElementNotFoundException("Property not found '" + property.key + "'"));
            Object value = parseValueFromApiValue(meta, propertyMeta, property.value.toString(), scenarioId);
            ReflectionUtil.setFieldValue(property.key, newInstance, value);
        });
        return newInstance;
    }
}
