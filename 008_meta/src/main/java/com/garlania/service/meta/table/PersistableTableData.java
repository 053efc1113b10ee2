/*
 * Builds the description of a table over one persistable class: its columns, the scenario types
 * and category it belongs to, its look, and whether it is read-only. Instances come from create
 * and are set up by chained setters. The addColumn methods append or insert columns into the
 * inherited properties list and return each new column for further chaining. isVisible combines
 * scenario type and category to decide whether the table is listed. getButtons derives the button
 * list from the read-only flag, and getId joins class, scenario types and look into a key.
 */
package com.garlania.service.meta.table;

import com.garlania.data.IPersistable;
import com.garlania.data.scenario.ScenarioType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;

public class PersistableTableData<T extends IPersistable> extends ATableData<T, PersistableColumnData<T>, PersistableTableData<T>> {
    
    /**
     * Read by both isVisible and getId; the array is kept as passed, not copied.
     */
    @Getter private ScenarioType[] scenarioTypes;
    @Getter private TableCategory category;
    @Getter private TableLook look;
    /**
     * One-way: readOnly() sets it, and getButtons then returns no buttons at all.
     */
    @Getter private boolean readOnly = false;
    
    /**
     * basic selects category BASIC instead of ALL; passing no scenario types leaves an empty
     * array, so isVisible hides the table for every scenario type.
     */
    public static <T extends IPersistable> PersistableTableData<T> create(Class<T> cls, String name, boolean basic, ScenarioType... scenarioTypes) {
        return new PersistableTableData<T>(cls, name, basic, scenarioTypes);
    }
    
    @Deprecated
    public PersistableTableData(Class<T> cls, String className) {
        super(cls);
        this.className = className;
        // The deprecated path defaults to category ALL, only the SIM scenario type and the FULL
        // look.
        category = TableCategory.ALL;
        scenarioTypes = new ScenarioType[] { ScenarioType.SIM };
        look = TableLook.FULL;
    }
    
    private PersistableTableData(Class<T> cls, String className, boolean basic, ScenarioType... scenarioTypes) {
        super(cls);
        this.className = className;
        category = basic ? TableCategory.BASIC : TableCategory.ALL;
        this.scenarioTypes = scenarioTypes;
        look = TableLook.FULL;
    }
    
    public PersistableTableData<T> readOnly() {
        readOnly = true;
        return this;
    }
    
    public PersistableColumnData<T> addColumn(String propertyName, String columnName, EditorEnum editor) {
        PersistableColumnData<T> columnData = new PersistableColumnData<>(propertyName, columnName, editor);
        properties.add(columnData);
        return columnData;
    }
    
    public PersistableColumnData<T> addColumnAfter(String propertyName, String columnName, EditorEnum editor, String afterPropertyName) {
        PersistableColumnData<T> columnData = new PersistableColumnData<>(propertyName, columnName, editor);
        // Finds the first column whose property name equals afterPropertyName and inserts after
        // it. With columns a, b, c and anchor b, the index is 1 + 1 = 2, giving a, b, new, c. If
        // there is no match, a plain RuntimeException is thrown before anything is added.
        int index = IntStream.range(0, properties.size())
                .filter(i -> properties.get(i).getPropertyName().equals(afterPropertyName))
                .findFirst()
                .orElseThrow(RuntimeException::new) + 1;
        properties.add(index, columnData);
        return columnData;
    }
    
    public PersistableColumnData<T> addColumnBefore(String beforePropertyName, String propertyName, String columnName, EditorEnum editor) {
        PersistableColumnData<T> columnData = new PersistableColumnData<>(propertyName, columnName, editor);
        // Same search without the + 1, so the new column takes the matched index and shifts the
        // anchor right: a, b, c with anchor b gives a, new, b, c. Here the anchor name is the
        // first parameter, unlike in addColumnAfter.
        int index = IntStream.range(0, properties.size())
                .filter(i -> properties.get(i).getPropertyName().equals(beforePropertyName))
                .findFirst()
                .orElseThrow(RuntimeException::new);
        properties.add(index, columnData);
        return columnData;
    }
    
    public boolean isVisible(ScenarioType scenarioType, TableCategory tableCategory) {
        // The scenario type check runs first, so a table with no matching type is hidden whatever
        // the category.
        if (!Arrays.asList(scenarioTypes).contains(scenarioType)) {
            return false;
        }
        // IN_USE never shows a table from this method.
        if (tableCategory == TableCategory.IN_USE) {
            return false;
        }
        // ALL lists both ALL and BASIC tables, while BASIC lists only BASIC tables. INITIAL_STATE
        // tables appear only under INITIAL_STATE, and a null category falls through to false.
        if (tableCategory == TableCategory.ALL) {
            return category == TableCategory.ALL || category == TableCategory.BASIC;
        }
        if (tableCategory == TableCategory.BASIC) {
            return category == TableCategory.BASIC;
        }
        if (tableCategory == TableCategory.INITIAL_STATE) {
            return category == TableCategory.INITIAL_STATE;
        }
        return false;
    }
    
    @Override
    public String getTableDisplayName() {
        // The name is looked up in TableNames by class name, so it depends on the constructor or
        // setClassName having set one.
        return TableNames.getValueByConstant(getClassName());
    }
    
    @Override
    public List<ButtonEnum> getButtons() {
        // Read-only takes precedence over any extra buttons: the immutable empty list is returned
        // and the inherited buttons are ignored.
        if (readOnly) {
            return Collections.emptyList();
        }
        // A fresh list on each call, with ADD and REMOVE always first, then the inherited extra
        // buttons in their own order.
        List<ButtonEnum> l = new ArrayList<>();
        l.add(ButtonEnum.ADD);
        l.add(ButtonEnum.REMOVE);
        l.addAll(buttons);
        return l;
    }
    
    public PersistableTableData<T> setScenarioTypes(ScenarioType... scenarioTypes) {
        this.scenarioTypes = scenarioTypes;
        return this;
    }
    
    public PersistableTableData<T> setCategory(TableCategory category) {
        this.category = category;
        return this;
    }
    
    public PersistableTableData<T> setLook(TableLook look) {
        this.look = look;
        return this;
    }
    
    public PersistableTableData<T> setClassId(String classId) {
        this.classId = classId;
        return this;
    }
    
    /**
     * Sorting state is only whether the inherited comparator is set; setSorted(false) clears it to
     * null.
     */
    public boolean isSorted() {
        return comparator != null;
    }
    
    public PersistableTableData<T> setSorted(boolean sorted) {
        // true installs natural ordering, which compares entries through their Comparable
        // implementation.
        this.comparator = sorted ? Comparator.naturalOrder() : null;
        return this;
    }
    
    public boolean isBasic() {
        // True only for BASIC; an ALL table returns false here.
        return category == TableCategory.BASIC;
    }
    
    @Override public String getId() {
        // Example: data class Foo, scenario types whose toString values are X and Y, and look FULL
        // give Foo_X_Y_FULL. With no scenario types the middle part is empty, giving Foo__FULL.
        return String.format("%s_%s_%s", getDataClass().getSimpleName(), Arrays.stream(scenarioTypes).map(ScenarioType::toString).collect(Collectors.joining("_")), getLook());        
    }
    
    @Override
    public String toString() {
        return getClassName() + ": " + getTableDisplayName();
    }

    public PersistableTableData<T> setClassName(String className) {
        this.className = className;
        return this;
    }

}
