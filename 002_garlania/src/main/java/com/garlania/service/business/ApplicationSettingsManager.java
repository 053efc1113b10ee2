/*
 * Maps plain objects to and from one properties file whose location comes from the
 * alx.settings.app-configuration property. Each field is stored under a dotted key built from the
 * class's simple name and the field names, so a field port inside a field smtp of class Mail lives
 * at Mail.smtp.port. init must run first to create and load the file. get then reads the in-memory
 * configuration into a fresh instance, and put writes an object's fields into it and rewrites the
 * whole file.
 */
package com.garlania.service.business;

import com.garlania.data.util.ReflectionUtil;

import jakarta.annotation.PostConstruct;
import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApplicationSettingsManager {
    /**
     * Joins key components, and is also appended to a key before prefix matching, so Mail.smtp
     * matches Mail.smtp.port but not Mail.smtpHost.
     */
    private static final String separator = ".";

    @Value("${alx.settings.app-configuration}")
    private String appConfigurationPropertiesFilePath;

    private PropertiesConfiguration propertiesConfiguration;

    @PostConstruct
    private void init() {
        File propertiesFile = new File(appConfigurationPropertiesFilePath);
        // A missing file is created empty so the reader below does not fail; any I/O error here
        // aborts bean creation.
        if (!propertiesFile.exists()) {
            //create a new file if it is not exist
            try {
                FileUtils.touch(propertiesFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        propertiesConfiguration = new PropertiesConfiguration();
        try (FileReader fileReader = new FileReader(appConfigurationPropertiesFilePath)) {
            propertiesConfiguration.read(fileReader);
        } catch (ConfigurationException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void save() {
        // Writes every loaded and changed property back, replacing the file's previous contents.
        try (FileWriter fileWriter = new FileWriter(appConfigurationPropertiesFilePath)) {
            propertiesConfiguration.write(fileWriter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @NotNull
    public <T> T get(Class<T> clazz) {
        // The class's simple name becomes the root of every key, and the class needs a constructor
        // with no arguments.
        return get(clazz, clazz.getSimpleName());
    }

    private <T> T get(Class<T> clazz, String prefix) {
        T object;
        try {
            object = ConstructorUtils.invokeConstructor(clazz);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        // Keys are listed once so that every field lookup below scans the same snapshot.
        String[] keys = getKeys(propertiesConfiguration);
        ReflectionUtil.getFields(clazz).forEach(field -> {
            String path = fieldPath(prefix, field.getName());

            // A field with no key at its path or beneath it keeps the value the constructor gave
            // it; a nested object field is matched by any key under its path.
            if (hasKey(keys, path)) {
                Object propertyValue;
                if (ReflectionUtil.isClassExtends(field.getType(), String.class)) {
                    propertyValue = propertiesConfiguration.getString(path);
                } else if (ReflectionUtil.isClassExtends(field.getType(), Integer.class) || ReflectionUtil.isClassExtends(field.getType(), int.class)) {
                    propertyValue = propertiesConfiguration.getInt(path);
                } else if (ReflectionUtil.isClassExtends(field.getType(), Boolean.class) || ReflectionUtil.isClassExtends(field.getType(), boolean.class)) {
                    propertyValue = propertiesConfiguration.getBoolean(path);
                } else {
                    // Any other field type is treated as a nested object and filled recursively,
                    // with the field's path (for example Mail.smtp) as the new prefix.
                    propertyValue = get(field.getType(), path);
                }


                try {
                    FieldUtils.writeField(field, object, propertyValue, true);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        return object;
    }

    /**
     * Synchronized so that concurrent callers do not interleave changes to the shared
     * configuration and the file writes.
     */
    public synchronized <T> void put(T object) {
        put(object, object.getClass().getSimpleName());
    }


    private <T> void put(T object, String prefix) {
        Class<?> clazz = object.getClass();

        // Snapshot of the keys taken before any change, used only to find the entries to clear for
        // null fields.
        String[] keys = getKeys(propertiesConfiguration);

        ReflectionUtil.getFields(clazz).forEach(field -> {
            try {
                Object propertyValue = FieldUtils.readField(field, object, true);

                String path = fieldPath(prefix, field.getName());
                // Strings, integers and booleans are stored directly; other non-null values
                // recurse as nested objects under this field's path.
                if (null != propertyValue) {
                    if (ReflectionUtil.isClassExtends(propertyValue.getClass(), String.class)) {
                        propertiesConfiguration.setProperty(path, propertyValue);
                    } else if (ReflectionUtil.isClassExtends(propertyValue.getClass(), Integer.class)) {
                        propertiesConfiguration.setProperty(path, propertyValue);
                    } else if (ReflectionUtil.isClassExtends(propertyValue.getClass(), Boolean.class)) {
                        propertiesConfiguration.setProperty(path, propertyValue);
                    } else {
                        put(propertyValue, path);
                    }
                } else {
                    // A null field removes its own key and every key below it, so a null smtp
                    // clears Mail.smtp.port.
                    Arrays.stream(keys)
                            .filter(k -> k.equals(path) || k.startsWith(path + separator))
                            .forEach(propertiesConfiguration::clearProperty);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        // Also runs at the end of each recursive call, so a nested object causes an extra file
        // write before its parent's write.
        save();
    }

    private String fieldPath(String... components) {
        return String.join(separator, components);
    }

    private boolean hasKey(String[] keys, String key) {
        return Arrays.stream(keys).anyMatch(k -> k.equals(key) || k.startsWith(key + separator));
    }

    private String[] getKeys(PropertiesConfiguration configuration) {
        return IteratorUtils.toArray(configuration.getKeys(), String.class);
    }



}
