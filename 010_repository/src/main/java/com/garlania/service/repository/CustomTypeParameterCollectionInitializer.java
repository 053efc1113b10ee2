/*
 * enrichCollectionParameters drives the work: collectListParameters picks the list-valued
 * parameters out of the results, loadParameterValues runs one query per concrete parameter class,
 * and replaceIndirectList writes each loaded list into the parameter and its backup. The value
 * field is written by reflection, so no setter logic runs. When a parameter already holds an
 * IndirectList, that list is reused and only its contents are swapped. The per-class order-column
 * lookup is kept in a static map shared by every instance, and the session and unit of work are
 * unwrapped from the injected EntityManager inside the method's transaction.
 */
package com.garlania.service.repository;

import com.garlania.data.IPersistable;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;

import jakarta.persistence.EntityManager;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.indirection.IndirectList;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.internal.sessions.UnitOfWorkImpl;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loads the entity-list parameters of custom types with one query per parameter class
 * and installs the loaded values into the parameters' indirect lists and their
 * unit-of-work backup clones.
 */
@Component
@RequiredArgsConstructor
public class CustomTypeParameterCollectionInitializer {
    private final EntityManager entityManager;
    /**
     * Caches, per parameter class, the OrderColumn name or the empty-string sentinel
     * NO_ORDER_COLUMN when there is none, because ConcurrentHashMap cannot hold null values.
     */
    private static final Map<Class<? extends ParameterEntity<?>>, String> ORDER_COLUMN_CACHE = new ConcurrentHashMap<>();
    private static final String NO_ORDER_COLUMN = "";

    @Transactional
    public <T extends IPersistable> void enrichCollectionParameters(List<T> result) {
        List<ParameterEntity<?>> parameters = collectListParameters(result);
        // Returns before unwrapping the session when no result carries a list parameter, for
        // example when the result list is empty.
        if (parameters.isEmpty()) {
            return;
        }

        Session session = entityManager.unwrap(Session.class);
        // The cast assumes EclipseLink's UnitOfWork implementation, which supplies the backup
        // clones updated in replaceIndirectList.
        UnitOfWorkImpl uow = (UnitOfWorkImpl) entityManager.unwrap(UnitOfWork.class);

        // Grouping by runtime class gives one query per entity type, so five parameters of two
        // classes cost two queries instead of five.
        Map<? extends Class<? extends ParameterEntity<?>>, List<ParameterEntity<?>>> groupedByClass = parameters.stream()
                .collect(Collectors.groupingBy(p -> (Class<? extends ParameterEntity<?>>) p.getClass()));

        for (Map.Entry<? extends Class<? extends ParameterEntity<?>>, List<ParameterEntity<?>>> entry : groupedByClass.entrySet()) {
            Class<? extends ParameterEntity<?>> parameterClass = entry.getKey();
            List<ParameterEntity<?>> params = entry.getValue();
            List<Long> ids = params.stream().map(ParameterEntity::getId).toList();

            Map<Long, List<Object>> loadedValues = loadParameterValues(parameterClass, ids);

            for (ParameterEntity<?> parameter : params) {
                // A parameter whose collection is empty has no entry in loadedValues and gets an
                // empty list, so its value is still replaced.
                List<Object> loadedList = loadedValues.getOrDefault(parameter.getId(), List.of());
                replaceIndirectList(parameter, loadedList, uow, session);
            }
        }
    }

    private void replaceIndirectList(ParameterEntity<?> parameter, List<?> loadedList, UnitOfWorkImpl uow, Session session) {
        Object currentValue = parameter.getValue();
        IndirectList indirectList;
        // Reusing an existing IndirectList keeps the object that other code may already reference,
        // and only its value holder is swapped.
        if (currentValue instanceof IndirectList il) {
            indirectList = il;
        } else {
            indirectList = new IndirectList();
            setValueDirectly(parameter, indirectList);
        }

        // An instantiated ValueHolder over a Vector copy marks the list as already loaded, so
        // EclipseLink does not fetch it lazily again.
        indirectList.setValueHolder(new ValueHolder(new Vector<>(loadedList)));

        // Without a unit of work, a descriptor or a mapping named value, there is no backup to
        // align, and only the working list is updated.
        if (uow == null) {
            return;
        }
        ClassDescriptor descriptor = session.getDescriptor(parameter);
        if (descriptor == null) {
            return;
        }
        DatabaseMapping mapping = descriptor.getMappingForAttributeName("value");
        if (null == mapping) {
            return;
        }
        // The unit of work finds changes by comparing working objects with their backups. Giving
        // the backup a list with the same elements keeps the installed values from counting as
        // edits, and a separate Vector keeps later edits to one list out of the other.
        Object backupClone = uow.getBackupClone(parameter, descriptor);
        if (backupClone instanceof ParameterEntity<?> backupRaw) {
            IndirectList backupList = new IndirectList();
            backupList.setValueHolder(new ValueHolder(new Vector<>(loadedList)));
            setValueDirectly(backupRaw, backupList);
        }
    }

    private static void setValueDirectly(ParameterEntity<?> target, Object value) {
        try {
            // forceAccess true lets FieldUtils write the field, which it finds by name through the
            // class hierarchy, even when the field is private.
            FieldUtils.writeField(target, "value", value, true);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot set value field on ParameterEntity", e);
        }
    }

    /**
     * Only results implementing IGenericReducedCustomizedObject with a non-null custom type
     * contribute, and of their parameters only ParameterEntity instances with a
     * relationship-annotated getValue are kept.
     */
    private List<ParameterEntity<?>> collectListParameters(List<?> result) {
        List<ParameterEntity<?>> parameters = new ArrayList<>();
        for (Object obj : result) {
            if (!(obj instanceof IGenericReducedCustomizedObject gro)) {
                continue;
            }
            CustomType customType = gro.getCustomType();
            if (null == customType) {
                continue;
            }
            for (Object parameter : customType.getParameters()) {
                if (!(parameter instanceof ParameterEntity<?> pe)) {
                    continue;
                }
                if (isEntityListParameter(pe)) {
                    parameters.add(pe);
                }
            }
        }
        return parameters;
    }

    private boolean isEntityListParameter(ParameterEntity<?> parameter) {
        try {
            // Reads the JPA annotation from the concrete class's public getValue. A class without
            // that public method counts as not being a list.
            Method method = parameter.getClass().getMethod("getValue");
            return method.isAnnotationPresent(OneToMany.class)
                    || method.isAnnotationPresent(ManyToMany.class);
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private static String getOrderColumnName(Class<? extends ParameterEntity<?>> parameterClass) {
        String cached = ORDER_COLUMN_CACHE.get(parameterClass);
        if (null != cached) {
            // A cached sentinel maps back to null, so callers get null for no order column on both
            // the first and the cached path.
            return NO_ORDER_COLUMN.equals(cached) ? null : cached;
        }

        try {
            Method method = parameterClass.getMethod("getValue");
            OrderColumn orderColumn = method.getAnnotation(OrderColumn.class);
            // An OrderColumn with an empty name stores the same sentinel as a missing annotation,
            // so both cases return null.
            String name = null != orderColumn ? orderColumn.name() : NO_ORDER_COLUMN;
            ORDER_COLUMN_CACHE.put(parameterClass, name);
            return NO_ORDER_COLUMN.equals(name) ? null : name;
        } catch (NoSuchMethodException e) {
            ORDER_COLUMN_CACHE.put(parameterClass, NO_ORDER_COLUMN);
            return null;
        }
    }

    private Map<Long, List<Object>> loadParameterValues(Class<? extends ParameterEntity<?>> parameterClass, List<Long> ids) {
        String orderColumnName = getOrderColumnName(parameterClass);
        // Only the presence of a name matters here: index(v) orders by the list's position column,
        // so each parameter's elements arrive in stored order.
        String orderByClause = orderColumnName != null ? "order by index(v)" : "";
        // The entity name is taken from getSimpleName, so this relies on the entity name matching
        // the simple class name. The left join yields one row per element, plus a single row with
        // a null v for each parameter whose collection is empty.
        List<Object[]> rows = entityManager.createQuery("""
                select p.id, v
                from %s p
                left join fetch p.value v
                where p.id in :ids
                %s
                """.formatted(parameterClass.getSimpleName(), orderByClause), Object[].class).setParameter("ids", ids).getResultList();

        HashMap<Long, List<Object>> result = new HashMap<>();
        for (Object[] row : rows) {
            Long paramId = (Long) row[0];
            Object value = row[1];
            // Nulls come from the left join on empty collections. For example, rows (7,a), (7,b)
            // and (9,null) give {7=[a,b]} and no entry for 9.
            if (null == value) {
                continue;
            }
            // Rows for one id are appended in result order, so when there is an order by clause
            // each list keeps its stored index order.
            result.computeIfAbsent(paramId, l -> new ArrayList<>()).add(value);
        }
        return result;
    }
}
