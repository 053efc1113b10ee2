/*
 * Describes a table whose rows an optional generator builds from a scenario and a list of data
 * sources, with a name and id fixed at creation. An optional extractor maps a row back to a data
 * source. generateFrom falls back to an empty list when no generator is set, and extract returns
 * null when no extractor is set. createInstance builds a blank row by reflection and fills it from
 * the columns' default value builders.
 */
package com.garlania.service.meta.table;

import com.garlania.data.property.PropertyUtil;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.ITableDataSource;

import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TableData<T extends ITableDataSource> extends ATableData<T, ColumnData<T>, TableData<T>> {
    
    private BiFunction<Scenario, List<ITableDataSource>, List<T>> generator;
    private Function<T, ITableDataSource> persistableExtractor;

    public static <T extends ITableDataSource> TableData<T> create(Class<T> dataClass, String name, String id) {
        return new TableData<T>(dataClass, name, id);
    }
    
    protected TableData(Class<T> dataClass, String name, String id) {
        super(dataClass);
        this.className = name;
        this.classId = id;
    }
    
    public ColumnData<T> addColumn(String propertyName, String columnName, EditorEnum editor) {
        ColumnData<T> columnData = new ColumnData<T>(propertyName, columnName, editor);
        properties.add(columnData);
        return columnData;
    }
    
    @Override
    public String getTableDisplayName() {
        return className;
    }
    
    public TableData<T> setGenerator(BiFunction<Scenario, List<ITableDataSource>, List<T>> generator) {
        this.generator = generator;
        return this;
    }
    
    public TableData<T> setPersistableExtractor(Function<T, ITableDataSource> persistableExtractor) {
        this.persistableExtractor = persistableExtractor;
        return this;
    }

    @Override
    public String getId() {
        // Always null here, whereas PersistableTableData builds an id from class, scenario types
        // and look.
        return null;
    }
    
    public T createInstance(Scenario scenario) {
        T newEntry = null;
        try {
            // Requires an accessible no-argument constructor on the data class; a failure is only
            // logged.
            newEntry = getDataClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.error("Error creating TableFata instance", e);
        }
        // Columns are visited in list order, so if two columns set the same property the later one
        // wins. A builder that returns null leaves the property as the constructor set it.
        for (int i = 0; i < getProperties().size(); i++) {
            ColumnData<T> column = getProperties().get(i);
            if (column.getDefaultValueBuilder() != null) {
                Object value = column.getDefaultValueBuilder().getDefaultValue(scenario, newEntry);
                if (value != null) {
                    PropertyUtil.setPropertyValue(newEntry, column.getPropertyName(), value);
                }
            }
        }
        return newEntry;
    }
    
    public ITableDataSource extract(T value) {
        return persistableExtractor == null ? null : persistableExtractor.apply(value);
    }
    
    public List<T> generateFrom(Scenario scenario, List<ITableDataSource> persistables) {
        // The fallback list is immutable, so callers must not add to it.
        return generator == null ? Collections.emptyList() : generator.apply(scenario, persistables);
    }
}
