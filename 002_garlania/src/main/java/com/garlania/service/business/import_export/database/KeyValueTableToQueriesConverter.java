/*
 * Converts a key/value Table from the import/export DOM into rows of a BatchInsertQuery, with one
 * or more rows per property of each record. Each row starts with a key prefix: the target scenario
 * name, the table's additional keys, the record's additional keys and the property id. The
 * property's cells follow, and nulls pad the row out to the header count. A multi-value wider than
 * the property's width in getPropertiesWidthMap wraps into further rows that repeat the prefix. A
 * custom-type value is first flattened into one multi-value and then written the same way.
 */
package com.garlania.service.business.import_export.database;

import com.garlania.data.database.BatchInsertQuery;
import com.garlania.data.database.ColumnType;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.import_export.dom.CellType;
import com.garlania.data.import_export.dom.CustomTypeValue;
import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.MultiValue;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.SimpleValue;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.util.Pair;
import com.garlania.data.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;

public class KeyValueTableToQueriesConverter extends ATableToQueriesConverter {

    public KeyValueTableToQueriesConverter(ExportDomToDatabaseWriter domToDatabaseWriter) {
        super(domToDatabaseWriter);
    }

    @Override
    protected List<Property> getTableHeaders(Table table, String tableName) {
        return null;
    }

    /**
     * Example: with no table keys, one record key and a widest property of 3 columns, the width is
     * 1+0+1+1+3 = 6. Record values that total 4 actual columns then give 6*4 = 24 objects.
     */
    @Override
    protected int estimateQueryObjectsAmountFromRecord(List<String> headers, Record record, Table table) {
        // Cannot see a simpler way to get row size, because there can be empty values in middle of record
        // (like an empty multi-value)
        int maxPropertyWidth = 1;// for scenario name
        maxPropertyWidth += table.getAdditionalKeys().size();
        maxPropertyWidth += record.getAdditionalKeys().size();
        maxPropertyWidth += 1;// for property id
        // orElse(1) keeps the estimate positive when the width map is empty.
        maxPropertyWidth += table.getPropertiesWidthMap().values().stream().mapToInt(v -> v).max().orElse(1);
        int recordSize = record.getValues().values().stream().mapToInt(IValue::getActualColumnsSize).sum();
        return maxPropertyWidth * recordSize;
    }

    @Override
    protected void fillQueryFromRecordFromTable(BatchInsertQuery query, Record record, Table table, String tableName, LinkedHashMap<String, ColumnType> headers) {
        if (record.isEmpty()) {
            return;
        }

        // The header count is the target row length. Rows shorter than it get null padding, and
        // longer rows are left as they are.
        int maxPropertyWidth = headers.size();
        for (int propertyIndex = 0; propertyIndex < table.getProperties().size(); propertyIndex++) {
            Property property = table.getProperties().get(propertyIndex);
            IValue propertyValue = record.getValues().get(property.getId());
            if (propertyValue == null || propertyValue.isEmpty()) {
                if (record.getAdditionalKeys().size() == 0) {// means no values for this key and no default values - no sense to add anything to table
                    continue;
                }
                // An empty value of the property's own kind is substituted so that the row is
                // still written, with its key columns and blank cells. For CUSTOM_TYPE a non-null
                // empty value keeps its class, and only a missing one becomes an empty
                // SimpleValue.
                switch (property.getValueType()) {
                    case SIMPLE_VALUE:
                        propertyValue = new SimpleValue();
                        break;
                    case MULTI_VALUE:
                        propertyValue = new MultiValue();
                        break;
                    case CUSTOM_TYPE:
                        if (propertyValue == null) {
                            propertyValue = new SimpleValue();
                        }
                        break;
                }
            }
            // A new row starts only when the last row already has content, so a row that was
            // started but left empty is reused instead of leaving an empty row in the batch.
            if (query.getObjects().isEmpty() || query.getObjects().get(query.getObjects().size() - 1).size() > 0) {
                query.start();
            }
            query.add(getExportSettings().getTargetScenarioName());
            MutableInt curCol = new MutableInt(0);
            table.getAdditionalKeys().forEach(key -> {
                query.add(key);
                curCol.increment();
            });
            record.getAdditionalKeys().forEach(key -> {
                query.add(key);
                curCol.increment();
            });
            // A property with an empty id gets no id column, so its cells start one column further
            // left. The trailing padding still brings the row to full length.
            if (!property.getId().isEmpty()) {
                query.add(property.getId());
                curCol.increment();
            }
            // Every property needs an entry in the width map; a missing one unboxes null and
            // throws NullPointerException.
            int columnsPerRow = table.getPropertiesWidthMap().get(property);
            addPropertyValueToQuery(query, maxPropertyWidth, property, propertyValue, columnsPerRow, ColumnType.BigText);
        }
    }

    /**
     * Picks the writer by the property's declared value type, and the value must be of the
     * matching class for the casts to succeed. CUSTOM_TYPE also checks the runtime class, because
     * an empty custom value can arrive as a SimpleValue or a MultiValue.
     */
    public void addPropertyValueToQuery(BatchInsertQuery query, int maxPropertyWidth, Property property, IValue propertyValue, int columnsPerRow, ColumnType columnType) {
        switch (property.getValueType()) {
            case SIMPLE_VALUE:
                addSimpleValueToQuery(query, (SimpleValue) propertyValue, columnType);
                fillQueryObjectToTableWidth(query, maxPropertyWidth);
                break;
            case MULTI_VALUE:
                addMultiValueToQuery(query, (MultiValue) propertyValue, columnsPerRow, maxPropertyWidth, columnType);
                break;
            case CUSTOM_TYPE:
                if (propertyValue instanceof SimpleValue) {
                    addSimpleValueToQuery(query, (SimpleValue) propertyValue, columnType);
                    fillQueryObjectToTableWidth(query, maxPropertyWidth);
                } else if (propertyValue instanceof MultiValue) {
                    addMultiValueToQuery(query, (MultiValue) propertyValue, columnsPerRow, maxPropertyWidth, columnType);
                } else {
                    addCustomTypeValueToQuery(query, (CustomTypeValue) propertyValue, columnsPerRow, columnType);
                }
                break;
        }
    }

    /**
     * At least one row must already be started. A row at or beyond maxPropertyWidth is left
     * unchanged.
     */
    private void fillQueryObjectToTableWidth(BatchInsertQuery query, int maxPropertyWidth) {
        int lastQuerySize = query.getObjects().get(query.getObjects().size() - 1).size();
        for (int i = lastQuerySize; i < maxPropertyWidth; i++) {
            query.add(null);
        }
    }

    private void addMultiValueToQuery(BatchInsertQuery query, MultiValue propertyValue, int columnsPerRow, int maxPropertyWidth, ColumnType columnType) {
        // This copy of the current row, taken before any value is added, is the key prefix that
        // each wrapped row repeats.
        List<Object> subListToCopy = query.getObjects().isEmpty() ? new ArrayList<>()
                : new ArrayList<>((Collection) query.getObjects().get(query.getObjects().size() - 1));
        for (int i = 0; i < propertyValue.getValues().size(); i++) {
            // Example: with columnsPerRow 3 and 7 values, indices 0-2 fill the first row. At 3 the
            // row is padded and a new one starts with the prefix, and 3-5 fill it. At 6 a third
            // row starts, takes value 6, and is padded at the end. columnsPerRow must be positive,
            // because i % 0 throws ArithmeticException.
            if (i > columnsPerRow - 1) {
                if (i % columnsPerRow == 0) {
                    fillQueryObjectToTableWidth(query, maxPropertyWidth);
                    query.start();
                    subListToCopy.forEach(query::add);
                }
            }
            addSimpleValueToQuery(query, (SimpleValue) propertyValue.getValues().get(i), columnType);
        }
        fillQueryObjectToTableWidth(query, maxPropertyWidth);
    }

    /**
     * Flattens the custom value into one multi-value laid out as: class value, blank column, then
     * a name and a value for each parameter. That multi-value is written with the usual wrapping.
     */
    public void addCustomTypeValueToQuery(BatchInsertQuery query, CustomTypeValue customTypeValue, int columnsPerRow, ColumnType columnType) {
        // This stays 2 unless a parameter is spread into several cells. In that case it becomes
        // the parameter's count plus one, so a 4-entry parameter sets 5. The value is passed on as
        // the padding target instead of the header count.
        MutableInt colSize = new MutableInt(2);
        MultiValue multiValue = new MultiValue();
        multiValue.addValue(customTypeValue.getClsValue());
        multiValue.addValue(new SimpleValue(CellType.STRING, null));// empty column
        for (Pair<SimpleValue, IValue> pairValue : customTypeValue.getParameterValues()) {
            multiValue.addValue(pairValue.getFirst());
            if (pairValue.getSecond() instanceof SimpleValue) {
                multiValue.addValue((SimpleValue) pairValue.getSecond());
            }
            else if (ReflectionUtil.isClassExtends(pairValue.getSecond().getObjectType(), DistributionValueGenerator.class)) {
                String stringValue = this.convertDistributionValueGeneratorToString((MultiValue) pairValue.getSecond());
                multiValue.addValue(new SimpleValue(CellType.STRING, stringValue));
            } else {
                ((MultiValue) pairValue.getSecond()).getValues().forEach(multiValue::addValue);
                colSize.setValue(((MultiValue) pairValue.getSecond()).getValues().size() + 1);
            }
        }
        addMultiValueToQuery(query, multiValue, columnsPerRow, colSize.getValue(), columnType);
    }
}
