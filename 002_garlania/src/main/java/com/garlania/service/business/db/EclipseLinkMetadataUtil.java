/*
 * Reads table and column names for entity classes from JPA metadata and lower-cases every name it
 * returns. The column lookup goes through the active EclipseLink session's descriptor for the
 * class, so it needs the injected EntityManager to unwrap to EclipseLink's implementation.
 */
package com.garlania.service.business.db;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Table;

import java.lang.reflect.Field;

import lombok.AllArgsConstructor;

import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.DirectToFieldMapping;
import org.eclipse.persistence.mappings.ForeignReferenceMapping;
import org.eclipse.persistence.sessions.Session;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class EclipseLinkMetadataUtil {
    private final EntityManager entityManager;

    public String getTableName(Class<?> entityClass) {
        return entityClass.isAnnotationPresent(Table.class) ? entityClass.getAnnotation(Table.class).name().toLowerCase() : entityManager.getMetamodel().entity(entityClass).getName().toLowerCase();
    }

    @Nullable
    public String getTableColumnName(Class<?> entityClass, Field field) {
        Session session = entityManager.unwrap(EntityManagerImpl.class).getActiveSession();
        DatabaseMapping mapping = session.getDescriptor(entityClass).getMappingForAttributeName(field.getName());
        if (mapping instanceof DirectToFieldMapping) {
            return mapping.getField().getName().toLowerCase();
        } else if (mapping instanceof ForeignReferenceMapping) {
            return ((DatabaseField) mapping.getFields().get(0)).getName().toLowerCase();
        }
        // Any other mapping kind, or no mapping for the field name, gives null.
        return null;
    }
}
