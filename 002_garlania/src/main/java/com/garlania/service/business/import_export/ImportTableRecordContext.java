/*
 * Holds, per thread, the table being imported and either the current parsed record or the current
 * spreadsheet row, so that code deeper in the import can name, shorten or identify the item in
 * progress without passing it along. Each setter replaces the whole state, so setting a row drops
 * any record and the reverse. Call clear when processing ends, or a later task on the same pooled
 * thread will see stale context.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.import_export.metadata.ImportExportPropertyMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadata;
import com.garlania.service.business.util.StreamUtil;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;

@Slf4j
public final class ImportTableRecordContext {

    private record TableRecord(Table table, Record record, Row row) {
    }

    /**
     * Each thread starts with no context, so every getter first checks for null.
     */
    private static ThreadLocal<TableRecord> currentTableRecord = ThreadLocal.withInitial(() -> null);
    /**
     * StringUtils.abbreviate caps the text at this width, so a 60-character text becomes its first
     * 47 characters plus "...".
     */
    private static int MAX_ABBREVIATED_STRING_LENGTH = 50;

    public static void setTableRecord(Table table, Record record) {
        currentTableRecord.set(new TableRecord(table, record, null));
    }

    public static void setTableRow(Table table, Row row) {
        currentTableRecord.set(new TableRecord(table, null, row));
    }

    public static String getTableName() {
        // Null when no context is set or it has no table.
        return Optional.ofNullable(currentTableRecord.get()).map(tr -> null != tr.table ? tr.table.getName() : null).orElse(null);
    }

    /**
     * Проверка наличие записи для которой производится обработка.
     */
    public static boolean hasRecord() {
        return Optional.ofNullable(currentTableRecord.get()).map(tr -> null != tr.record).orElse(false);
    }

    /**
     * Проверка наличие строки для которой производится обработка.
     */
    public static boolean hasRow() {
        return Optional.ofNullable(currentTableRecord.get()).map(tr -> null != tr.row).orElse(false);
    }

    /**
     * Joins the table's additional keys, the record's additional keys, then each record value's
     * text, with blank parts turned empty. For example, table key "A", record key "B" and one
     * value 1 give "A, B, 1". Returns null unless both table and record are set.
     */
    public static String getRecordAbbreviate() {
        var tableRecord = currentTableRecord.get();
        if (null == tableRecord) {
            return null;
        }
        Record record = tableRecord.record;
        if (null == record) {
            return null;
        }
        Table table = tableRecord.table;
        if (null == table) {
            return null;
        }
        return StringUtils.abbreviate(StreamUtil
                .concatStreams(table.getAdditionalKeys().stream(), record.getAdditionalKeys().stream(), record.getValues().values().stream().map(Object::toString))
                .map(s -> StringUtils.defaultIfBlank(s, ""))
                .collect(Collectors.joining(", ")), MAX_ABBREVIATED_STRING_LENGTH);
    }

    /**
     * Формирует краткое представление строки из значений всех её ячеек.
     *
     * @return значения ячеек через запятую, сокращённые до максимальной длины.
     */
    public static String getRowAbbreviate() {
        var tableRecord = currentTableRecord.get();
        if (null == tableRecord) {
            return null;
        }
        Row row = tableRecord.row;
        if (null == row) {
            return null;
        }

        DataFormatter formatter = new DataFormatter();
        // getLastCellNum is one past the last cell index and is -1 for a row with no cells, which
        // yields an empty string. Missing cells count as blank, so cells "a" and "c" with a gap
        // between them give "a, , c".
        return StringUtils.abbreviate(IntStream.range(0, row.getLastCellNum())
                .mapToObj(i -> formatter.formatCellValue(row.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)))
                .collect(Collectors.joining(", ")), MAX_ABBREVIATED_STRING_LENGTH);
    }

    public static String getRecordId() {
        var tableRecord = currentTableRecord.get();
        if (null == tableRecord) {
            return null;
        }
        Record record = tableRecord.record;
        if (null == record) {
            return null;
        }
        Table table = tableRecord.table;
        if (null == table) {
            return null;
        }

        // Finds the column mapped to the property named "id" and reads that column's value from
        // the record.
        ImportExportTableMetadata<?> metaData = table.getSingleMetadata();
        ImportExportPropertyMetadata<?> idProperty = metaData.getPropertyByPropertyName("id");
        if (null != idProperty) {
            IValue value = record.getValueByKey(idProperty.getColumnName());
            return null != value ? value.toString() : null;
        }
        // Null when the metadata has no "id" property.
        return null;
    }

    public static void clear() {
        // Removes the thread's entry rather than setting it to null.
        currentTableRecord.remove();
    }
}
