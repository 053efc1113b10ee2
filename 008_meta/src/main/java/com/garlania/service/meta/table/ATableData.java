/*
 * Base for table descriptions of a row type. It holds the column list, button set, sort
 * comparator, row limit, enablement check and row label function, and exposes them as
 * ClassMetadata. Subclasses pass themselves as P, so each fluent setter returns the concrete
 * subclass type and calls can be chained.
 */
package com.garlania.service.meta.table;

import com.garlania.data.util.ITableDataSource;
import com.garlania.service.meta.ClassMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Lombok generates getters for every field. The unchecked cast to P in the setters is sound only
 * when a subclass names itself as P.
 */
@Getter
@SuppressWarnings("unchecked")
public abstract class ATableData<T extends ITableDataSource, C extends ColumnData<T>, P extends ATableData<T, C, P>> implements ClassMetadata {

    protected String className;
    protected String classId;
    private Class<T> dataClass;
    /**
     * Starts as a mutable empty list but becomes an unmodifiable view once setProperties or
     * setColumns is called.
     */
    protected List<C> properties = new ArrayList<C>();
    protected Comparator<T> comparator;
    /**
     * Starts at -1; no code in this class reads it.
     */
    private int maxObjects = -1;
    private Supplier<Boolean> enablementPredicate = () -> true;
    protected final List<ButtonEnum> buttons = new ArrayList<>();
    private Function<T, String> labelSupplier;
    private boolean columnPercentageSizing = false;

    protected ATableData(Class<T> dataClass) {
        this.dataClass = dataClass;
    }
    
    public P addButtons(ButtonEnum... buttons){
        this.buttons.addAll(Arrays.asList(buttons));
        return (P) this;
    }

    public P setDataClass(Class<T> dataClass) {
        this.dataClass = dataClass;
        return (P) this;
    }

    public P setProperties(List<C> properties) {
        // Wraps rather than copies, so later changes to the caller's list show through. Changes
        // made through this field throw UnsupportedOperationException.
        this.properties = Collections.unmodifiableList(properties);
        return (P) this;
    }
    
    public P setColumns(C... columns) {
        return setProperties(Arrays.asList(columns));
    }

    public boolean isRemovable() {
        return buttons.contains(ButtonEnum.REMOVE) || buttons.contains(ButtonEnum.EXPAND);
    }

    /**
     * ADD, EXPAND or any of the five generate buttons counts as adding rows. EXPAND also counts as
     * removing in isRemovable.
     */
    public boolean isAddable() {
        return buttons.contains(ButtonEnum.ADD) || buttons.contains(ButtonEnum.EXPAND) || buttons.contains(ButtonEnum.GENERATE_DEMAND) || buttons.contains(ButtonEnum.GENERATE_DCS) || buttons.contains(ButtonEnum.GENERATE_CUSTOMERS) || buttons.contains(ButtonEnum.GENERATE_FACTORIES) || buttons.contains(ButtonEnum.MILK_RUN_GENERATE);
    }
    
    public List<String> getPropertiesNames() {
        return properties.stream().map(ColumnData::getPropertyName).collect(Collectors.toList());
    }

    public P setComparator(Comparator<T> comparator) {
        this.comparator = comparator;
        return (P) this;
    }

    public P setMaxObjects(int maxObjects) {
        this.maxObjects = maxObjects;
        return (P) this;
    } 
    
    public P setEnablementPredicate(Supplier<Boolean> enablementPredicate) {
        this.enablementPredicate = enablementPredicate;
        return (P) this;
    }

    public P setLabelSupplier(Function<T, String> labelSupplier) {
        this.labelSupplier = labelSupplier;
        return (P) this;
    }

    public abstract String getTableDisplayName();

    public abstract String getId();

    /**
     * Same lookup as ClassMetadata.getPropertyMetadata (NoSuchElementException when no column
     * matches), typed as this table's column class.
     */
    @Override
    public C getPropertyMetadata(String name) {
        return properties.stream()
                .filter(c -> c.getPropertyName().equals(name))
                .findFirst()
                .orElseThrow();
    }

    /**
     * Unlike getPropertyMetadata, returns null instead of throwing when no column has that name.
     */
    public C getColumn(String columnId) {
        return properties.stream().filter(c -> c.getPropertyName().equals(columnId)).findFirst().orElse(null);
    }

    public boolean isColumnPercentageSizing() {
        return columnPercentageSizing;
    }

    public P setColumnPercentageSizing(boolean columnPercentageSizing) {
        this.columnPercentageSizing = columnPercentageSizing;
        return (P) this;
    }
    
}
