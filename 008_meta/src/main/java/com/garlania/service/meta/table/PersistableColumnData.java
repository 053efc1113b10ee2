/*
 * Describes one column of a table over persistable entries. It adds flags for name columns,
 * expandability, export exclusion and list-valued properties to the generic column description.
 * Every inherited setter is overridden only to call the superclass and return this typed as
 * PersistableColumnData, so a fluent chain can mix inherited and local setters without casts.
 * PersistableTableData creates instances through the protected constructor and passes the editor
 * explicitly, while the deprecated public constructors fall back to fixed editors. All state lives
 * in plain mutable fields that chained calls set after construction.
 */
package com.garlania.service.meta.table;

import com.garlania.data.IPersistable;
import com.garlania.data.util.Pair;
import com.garlania.service.meta.IContext;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class PersistableColumnData<T extends IPersistable> extends ColumnData<T> {  
    
    /**
     * Marks the column as the one holding the entry's name; it is only stored and reported here.
     */
    private boolean nameColumn;
    private boolean expandability;
    /**
     * Name of a property tied to expandability; it is null until set and is not checked against
     * the table's other columns.
     */
    private String expandabilityRestrictionPropertyName;

    /**
     * One-way flag: excludeFromExport() sets it to true and nothing here clears it.
     */
    private boolean excludeFromExport = false;
    
    /**
     * Like the export flag, listProperty() only ever sets this to true.
     */
    private boolean listProperty = false;
    
    /**
     * Protected, so code outside the package and subclasses gets columns through
     * PersistableTableData's addColumn methods or the deprecated constructors.
     */
    protected PersistableColumnData(String propertyName, String columnName, EditorEnum editor) {
        super(propertyName, columnName, editor);
    }
    
    /**
     * Use {@link PersistableColumnData#PersistableColumnData(String propertyName, String columnName, EditorEnum editor)},
     * which forces the user to choose an editor 
     */
    @Deprecated
    public PersistableColumnData(String propertyName, String columnName) {
        // Delegates with TEXT_EDITOR, so every column built this way gets a text editor.
        this(propertyName, columnName, EditorEnum.TEXT_EDITOR);
    }
    
    /**
     * Use {@link PersistableColumnData#PersistableColumnData(String propertyName, String columnName, EditorEnum editor)},
     * which forces the user to choose an editor, if 'editable' = true; otherwise, use 
     * NONE editor
     * @param editable
     */
    @Deprecated
    public PersistableColumnData(String propertyName, String columnName, boolean editable) {
        // editable true maps to TEXT_EDITOR and false to NONE; no other editor can be chosen
        // through this constructor.
        this(propertyName, columnName, editable ? EditorEnum.TEXT_EDITOR : EditorEnum.NONE);
    }
    
    @Deprecated
    public PersistableColumnData<T> setUpdateMap(boolean updateMap) {
        // Ignores updateMap and stores nothing; it only returns this so an existing chain keeps
        // its type.
        return this;
    }

    public boolean isNameColumn() {
        return nameColumn;
    }
    
    public PersistableColumnData<T> setNameColumn(boolean nameColumn) {
        this.nameColumn = nameColumn;
        return this;
    }

    public boolean isExpandability() {
        return expandability;
    }

    public PersistableColumnData<T> setExpandability(boolean expandability) {
        this.expandability = expandability;
        return this;
    }

    public String getExpandabilityRestrictionPropertyName() {
        return expandabilityRestrictionPropertyName;
    }

    public PersistableColumnData<T> setExpandabilityRestrictionPropertyName(String expandabilityRestrictionPropertyName) {
        this.expandabilityRestrictionPropertyName = expandabilityRestrictionPropertyName;
        return this;
    }

    /**
     * Covariant return: after super stores the supplier, returning this as PersistableColumnData
     * lets a chain go on with setNameColumn and the other local setters.
     */
    @Override
    public PersistableColumnData<T> setCustomEditorSupplier(Function<T, EditorEnum> customEditorSupplier) {
        super.setCustomEditorSupplier(customEditorSupplier);
        return this;
    }
    
    @Override
    public PersistableColumnData<T> setCustomLabelSupplier(Function<T, String> customLabelSupplier) {
        super.setCustomLabelSupplier(customLabelSupplier);
        return this;
    }
    
    @Override
    public PersistableColumnData<T> setPropertyName(String fieldName) {
        super.setPropertyName(fieldName);
        return this;
    }

    @Override
    public PersistableColumnData<T> setPropertyText(String propertyText) {
        super.setPropertyText(propertyText);
        return this;
    }

    @Override
    public PersistableColumnData<T> setEditor(EditorEnum editor) {
        super.setEditor(editor);
        return this;
    }

    @Override
    public PersistableColumnData<T> setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        return this;
    }

    @Override
    public PersistableColumnData<T> setDefaultValueBuilder(IDefaultValueBuilder<T, Object> defaultValueBuilder) {
        super.setDefaultValueBuilder(defaultValueBuilder);
        return this;
    }

    @Override
    public PersistableColumnData<T> setDefaultWidth(int defaultWidth) {
        super.setDefaultWidth(defaultWidth);
        return this;
    }

    @Override
    public PersistableColumnData<T> setGetter(Function<T, Object> getter) {
        super.setGetter(getter);
        return this;
    }

    @Override
    public PersistableColumnData<T> setSetter(BiConsumer<T, Object> setter) {
        super.setSetter(setter);
        return this;
    }

    @Override
    public PersistableColumnData<T> setTooltipProvider(Function<T, String> tooltipProvider) {
        super.setTooltipProvider(tooltipProvider);
        return this;
    }

    @Override
    public PersistableColumnData<T> setComboOptionsSupplier(Function<IContext, Pair<List<?>, Long>> comboOptionsSupplier) {
        super.setComboOptionsSupplier(comboOptionsSupplier);
        return this;
    }

    @Override
    public PersistableColumnData<T> setComboOptions(Object... comboOptions) {
        super.setComboOptions(comboOptions);
        return this;
    }

    @Override
    public PersistableColumnData<T> setComboOptionsCollection(Collection<?> comboOptions) {
        super.setComboOptionsCollection(comboOptions);
        return this;
    }

    @Override
    public PersistableColumnData<T> setNullValue(String nullValue) {
        super.setNullValue(nullValue);
        return this;
    }

    public boolean isExcludeFromExport() {
        return excludeFromExport;
    }

    /**
     * Takes no argument; once it is called, no method here includes the column in export again.
     */
    public PersistableColumnData<T> excludeFromExport() {
        excludeFromExport = true;
        return this;
    }

    public boolean isListProperty() {
        return listProperty;
    }

    public PersistableColumnData<T> listProperty() {
        listProperty = true;
        return this;
    }
    
    @Override
    public PersistableColumnData<T> disableSort() {
        super.disableSort();
        return this;
    }
    
    @Override
    public PersistableColumnData<T> disableFilter() {
        super.disableFilter();
        return this;
    }
    
}
