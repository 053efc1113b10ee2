/*
 * Describes one table column for row type T. It holds how to read and write the value, which
 * editor and label to show, its width, combo options, a default value builder, and the sortable,
 * filterable, editable, nullable and group-editing flags. Setters return the same instance, so a
 * column is configured by chaining calls after construction. Per-row overrides for editor and
 * editability are optional functions; when they are absent, the row queries yield null.
 */
package com.garlania.service.meta.table;

import com.garlania.data.util.ITableDataSource;
import com.garlania.data.util.Pair;
import com.garlania.service.meta.IContext;
import com.garlania.service.meta.PropertyMetadata;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class ColumnData<T extends ITableDataSource> implements PropertyMetadata {

    private String propertyName;
    private Function<T, Object> getter;
    private BiConsumer<T, Object> setter;
    private String propertyText;
    private EditorEnum editor;
    protected Function<T, EditorEnum> customEditorSupplier;
    protected Function<T, Boolean> isValueEditablePredicate;
    private Function<T, String> customLabelSupplier;
    private int defaultWidth = 150;

    private IDefaultValueBuilder<T, Object> defaultValueBuilder;

    private Function<T, String> tooltipProvider;
    private List<?> comboOptions;
    private Function<IContext, Pair<List<?>, Long>> comboOptionsSupplier;
    /**
     * Placeholder returned by getNullValue; empty unless setNullValue changes it.
     */
    private String nullValue = "";
    private boolean sortable = true;
    private boolean filterable = true;
    private boolean editable = true;
    private boolean nullable = false;
    private boolean disabledGroupEditing = false;

    /**
     * Protected, so outside code creates columns through subclasses or the deprecated public
     * constructor.
     */
    protected ColumnData(String propertyName, String propertyText, EditorEnum editor) {
        this.propertyName = propertyName;
        this.propertyText = propertyText;
        this.editor = editor;
    }

    @Deprecated
    public ColumnData(String propertyName, String propertyText, boolean editable) {
        this(propertyName, propertyText, editable ? EditorEnum.TEXT_EDITOR : EditorEnum.NONE);
    }

    public ColumnData<T> readOnly() {
        editable = false;
        return this;
    }

    /**
     * A column counts as editable only when readOnly has not been called and its editor is not
     * NONE. A column built with editable true but later given NONE through setEditor also reports
     * false.
     */
    public boolean isEditable() {
        return editable && editor != EditorEnum.NONE;
    }

    public Function<T, String> getCustomLabelSupplier() {
        return customLabelSupplier;
    }

    public ColumnData<T> setCustomLabelSupplier(Function<T, String> customLabelSupplier) {
        this.customLabelSupplier = customLabelSupplier;
        return this;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    public ColumnData<T> setPropertyName(String fieldName) {
        this.propertyName = fieldName;
        return this;
    }

    @Override
    public String getPropertyText() {
        return propertyText;
    }

    public ColumnData<T> setPropertyText(String propertyText) {
        this.propertyText = propertyText;
        return this;
    }

    @Override
    public EditorEnum getEditor() {
        return editor;
    }

    public ColumnData<T> setEditor(EditorEnum editor) {
        this.editor = editor;
        return this;
    }

    public ColumnData<T> setDefaultValue(Object defaultValue) {
        // Wraps the constant in a builder that ignores the scenario and the object, so every call
        // yields the same instance and a mutable default is shared between rows.
        this.defaultValueBuilder = (scenario, customizedObject) -> defaultValue;
        return this;
    }

    public ColumnData<T> setDefaultValueBuilder(IDefaultValueBuilder<T, Object> defaultValueBuilder) {
        this.defaultValueBuilder = defaultValueBuilder;
        return this;
    }

    public IDefaultValueBuilder<T, Object> getDefaultValueBuilder() {
        return defaultValueBuilder;
    }

    public Function<T, Object> getGetter() {
        return getter;
    }

    public ColumnData<T> setGetter(Function<T, Object> getter) {
        this.getter = getter;
        return this;
    }

    public BiConsumer<T, Object> getSetter() {
        return setter;
    }

    public ColumnData<T> setSetter(BiConsumer<T, Object> setter) {
        this.setter = setter;
        return this;
    }

    public Function<T, String> getTooltipProvider() {
        return tooltipProvider;
    }

    public ColumnData<T> setTooltipProvider(Function<T, String> tooltipProvider) {
        this.tooltipProvider = tooltipProvider;
        return this;
    }

    public ColumnData<T> setCustomEditorSupplier(Function<T, EditorEnum> customEditorSupplier) {
        this.customEditorSupplier = customEditorSupplier;
        return this;
    }

    public ColumnData<T> setIsValueEditablePredicate(Function<T, Boolean> isValueEditablePredicate) {
        this.isValueEditablePredicate = isValueEditablePredicate;
        return this;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public ColumnData<T> setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
        return this;
    }

    public Function<IContext, Pair<List<?>, Long>> getComboOptionsSupplier() {
        return comboOptionsSupplier;
    }

    public ColumnData<T> setComboOptionsSupplier(Function<IContext, Pair<List<?>, Long>> comboOptionsSupplier) {
        this.comboOptionsSupplier = comboOptionsSupplier;
        return this;
    }

    public List<?> getComboOptions() {
        return comboOptions;
    }

    /**
     * Arrays.asList is fixed-size, is backed by the varargs array, and keeps null elements.
     */
    public ColumnData<T> setComboOptions(Object... comboOptions) {
        this.comboOptions = Arrays.asList(comboOptions);
        return this;
    }

    public ColumnData<T> setComboOptionsCollection(Collection<?> comboOptions) {
        // List.copyOf makes an unmodifiable copy. Unlike setComboOptions, it throws
        // NullPointerException if the collection or any element is null.
        this.comboOptions = List.copyOf(comboOptions);
        return this;
    }

    public String getNullValue() {
        return nullValue;
    }

    public ColumnData<T> setNullValue(String nullValue) {
        this.nullValue = nullValue;
        return this;
    }

    public boolean isSortable() {
        return sortable;
    }

    public ColumnData<T> disableSort() {
        sortable = false;
        return this;
    }

    public boolean isFilterable() {
        return filterable;
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * The cast to T is unchecked; null means no per-row editor supplier was set.
     */
    public EditorEnum getCustomEditor(Object persistable) {
        return customEditorSupplier == null ? null : customEditorSupplier.apply((T) persistable);
    }

    /**
     * Returns a Boolean so three states are possible: null when no predicate is set, otherwise the
     * predicate's answer for that row.
     */
    public Boolean isValueEditable(Object persistable) {
        return isValueEditablePredicate == null ? null : isValueEditablePredicate.apply((T) persistable);
    }

    public ColumnData<T> disableFilter() {
        filterable = false;
        return this;
    }

    /**
     * Nullable starts false, and this is the only way to turn it on.
     */
    public ColumnData<T> enableNullable() {
        nullable = true;
        return this;
    }

    public String getPropertyDescription() {
        return "";
    }

    /**
     * Only sets the flag read by isDisabledGroupEditing. As with readOnly, disableSort and
     * disableFilter, nothing clears it again.
     */
    public ColumnData<T> disableGroupEditing() {
        disabledGroupEditing = true;
        return this;
    }

    public boolean isDisabledGroupEditing() {
        return disabledGroupEditing;
    }
}
