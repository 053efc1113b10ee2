/*
 * Looks up the Parameter annotation on a named field of a class given by its fully qualified name.
 */
package com.garlania.service.business;

import com.garlania.data.custom_type.Parameter;
import com.garlania.data.util.ReflectionUtil;

import java.lang.reflect.Field;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class CustomTypeUtils {

    private CustomTypeUtils() {
    }

    @SneakyThrows
    public static Parameter getParameter(String javaClass, String fieldName) {
        // A class that cannot be loaded escapes as a checked exception through SneakyThrows;
        // errors while reading the field are logged and return null, as does a field without the
        // annotation.
        Class<?> cls = Class.forName(javaClass);
        try {
            Field field = ReflectionUtil.getField(fieldName, cls);

            if (!field.isAnnotationPresent(Parameter.class)) {
                return null;
            }
            return field.getAnnotation(Parameter.class);
        } catch (Exception ex) {
            log.warn("Cannot get annotation Parameter.class from object {} for field {}", cls, fieldName);
            return null;
        }
    }
}
