/*
 * Turns one DOM table into database work that is appended to the query list held by the shared
 * writer. convertTableToQueries resolves the export table name and makes sure the table exists,
 * creating it under a lock if needed. It then reads the column map registered with the writer and
 * opens a batch insert. For each record, a subclass estimates how many parameters the record
 * needs, and a fresh batch is opened when the current one would pass 99% of its parameter limit.
 * The subclass then fills in the record's row. Queries, table headers, the helper, settings and
 * results all live in the writer, so every converter built on the same writer shares them.
 */
package com.garlania.service.business.import_export.database;

import com.garlania.data.database.BatchInsertQuery;
import com.garlania.data.database.ColumnType;
import com.garlania.data.database.CreateTableQuery;
import com.garlania.data.database.DBHelper;
import com.garlania.data.database.IQuery;
import com.garlania.data.import_export.ExportResult;
import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.MultiValue;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.SimpleValue;
import com.garlania.data.import_export.dom.Table;
import com.garlania.service.business.import_export.ExportDatabaseSettings;
import com.garlania.service.business.import_export.ExportUtil;
import com.garlania.service.localization.LocalizedMessages;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public abstract class ATableToQueriesConverter {

	private final static Logger LOGGER = LoggerFactory.getLogger(ATableToQueriesConverter.class);

	// Need for thread-safe table creation query generation
	private static final Object LOCK = new Object();

	/**
	 * Single source of shared state; every getter below delegates to it, so converters built on
	 * one writer append to the same query lists and header registry.
	 */
	private final ExportDomToDatabaseWriter domToDatabaseWriter;

	public ATableToQueriesConverter(ExportDomToDatabaseWriter domToDatabaseWriter) {
		this.domToDatabaseWriter = domToDatabaseWriter;
	}

	/** Generates and adds queries into the database query list. */
	public void convertTableToQueries(Table table, LocalizedMessages localizedMessages) {

		String tableName = ExportUtil.getExportableDatabaseTableName(table.getSingleMetadata(),
				table.getDocument().getScenarioType(), localizedMessages);

		/* Check if table was not created before and were no additional headers added */
		this.createTableIfNeeded(table, tableName);

		// Each branch of createTableIfNeeded that finds no known headers registers a map with the
		// writer, so this lookup reads back the column set the inserts must follow.
		LinkedHashMap<String, ColumnType> tableHeaderTypeMap = this.domToDatabaseWriter
				.getTableHeaderByTableName(tableName);
		List<String> tableHeadersList = new ArrayList<String>(tableHeaderTypeMap.keySet());

		// The first batch is opened with the explicit column list; overflow batches opened in the
		// loop use the overload that takes only the table name.
		BatchInsertQuery queryObject = this.getHelper().batchInsertInto(tableName, tableHeadersList);
		this.getQueries().add(queryObject);

		for (int recordIndex = 0; recordIndex < table.getRecords().size(); recordIndex++) {
			Record record = table.getRecords().get(recordIndex);
			int queryObjectsToAddAmount = this.estimateQueryObjectsAmountFromRecord(tableHeadersList, record, table);

			// A new batch is opened before a record rather than splitting it, so a record's
			// parameters stay in one statement. For example, with a limit of 1000 the threshold is
			// (int) 990, and a batch holding 985 values plus a 10-column record (995) triggers a
			// new batch.
			if (queryObject.getSize() + queryObjectsToAddAmount > (int) (queryObject.getMaxParameters() * 0.99)) {
				queryObject = this.getHelper().batchInsertInto(tableName);
				this.getQueries().add(queryObject);
			}

			this.fillQueryFromRecordFromTable(queryObject, record, table, tableName, tableHeaderTypeMap);
		}
	}

	protected LinkedHashMap<String, ColumnType> createTableIfNeeded(Table table, String tableName) {
		// The lock is static, so the existence check and the creation step are serialized across
		// all converter instances; without it, two threads could both see the table missing and
		// both try to create it.
		synchronized (LOCK) {
			LOGGER.info("Check if table exists: " + tableName);
			if (this.getHelper().tableExists(tableName)) {
				LOGGER.info(". Table exists: " + tableName);
				LinkedHashMap<String, ColumnType> headers = this.domToDatabaseWriter
						.getTableHeaderByTableName(tableName);
				// The table may already exist in the database while this writer knows no headers
				// for it. In that case the headers are regenerated from the table metadata and
				// registered; headers the writer already knows are kept unchanged.
				if (headers == null || headers.isEmpty()) {
					headers = ExportUtil.generateDatabaseTableHeadersMap(table.getSingleMetadata());
					this.domToDatabaseWriter.addTableHeader(tableName, headers);
				}
				return headers;
			}
			LOGGER.info("Table not exists, create " + tableName);
			CreateTableQuery query = this.getHelper().createTable(tableName);
			LOGGER.info("Fill table headers for " + tableName);
			fillTableHeadersQuery(table, query);

			return executeTableCreation(tableName, query);
		}
	}

	/**
	 * The returned map keeps the creation query's column order, because LinkedHashMap preserves
	 * insertion order. Constraints are disabled right after creation, before any batch is filled.
	 */
	public LinkedHashMap<String, ColumnType> executeTableCreation(String tableName, CreateTableQuery query) {
		LOGGER.info("Execute creation query: " + query.toString());
		this.getHelper().execute(query);
		this.getHelper().disableConstraints(tableName);
		LinkedHashMap<String, ColumnType> headers = new LinkedHashMap<>();
		query.getColumns().forEach(column -> headers.put(column.getName(), column.getType()));
		this.domToDatabaseWriter.addTableHeader(tableName, headers);
		LOGGER.info("Table '" + tableName + "' created:  " + query);
		return headers;
	}

	protected void addCustomPropertyEntry(String objectID, Property property, IValue propertyValue, Table table) {
		this.domToDatabaseWriter.addCustomPropertyEntry(objectID, property, propertyValue, table);
	}

	/**
	 * Writes the first value, skips the second, and puts the single object values of the rest in
	 * parentheses. For four values [a, b, 0.5, 2] the result is a's string form followed by "(0.5,
	 * 2)". With exactly two values the parentheses are empty, and with fewer than two subList
	 * throws IndexOutOfBoundsException.
	 */
	protected String convertDistributionValueGeneratorToString(MultiValue propertyValue) {

		StringBuilder dvgFormat = new StringBuilder(propertyValue.getValues().get(0) + "(");

		List<String> stringParameterValues = propertyValue.getValues().subList(2, propertyValue.getValues().size())
				.stream().map(o -> o.getSingleObjectValue().toString()).collect(Collectors.toList());

		dvgFormat.append(String.join(", ", stringParameterValues));
		dvgFormat.append(")");

		return dvgFormat.toString();
	}

	protected void addSimpleValueToQuery(BatchInsertQuery query, SimpleValue propertyValue, ColumnType columnType) {
		query.add(formatSimpleValueObject(propertyValue, columnType));
	}

	/**
	 * A null value or a null wrapped object yields null. Booleans and numbers are turned into
	 * strings only for BigText columns; a null columnType keeps the raw object. Any other cell
	 * type leaves the initial empty string as the result.
	 */
	protected Object formatSimpleValueObject(SimpleValue value, ColumnType columnType) {
		Object result = "";
		if (value == null || value.getObject() == null) {
			return null;
		}
		switch (value.getCellType()) {
		case STRING:
			result = value.getObject().toString();
			break;
		case BOOLEAN:
		case DOUBLE:
		case INTEGER:
		case LONG:
			result = columnType == ColumnType.BigText ? value.getObject().toString() : value.getObject();
			break;
		case DATE:
			result = formatDateValue(value);
			break;
		default:
		}
		return result;
	}

	/**
	 * LocalDate is widened to midnight and shares the date-time formatter with LocalDateTime.
	 * LocalTime uses the time formatter and OffsetDateTime uses its ISO toString. Any other object
	 * type throws a RuntimeException naming the value.
	 */
	private @NotNull Object formatDateValue(SimpleValue value) {
		Object result;
		if (value.getObject() instanceof LocalDate localDate) {
			result = ExportUtil.DATE_TIME_FORMATTER.format(localDate.atStartOfDay());
		} else if (value.getObject() instanceof LocalDateTime) {
			result = ExportUtil.DATE_TIME_FORMATTER.format((LocalDateTime) value.getObject());
		} else if (value.getObject() instanceof LocalTime) {
			LocalTime localTime = (LocalTime) value.getObject();
			result = localTime.format(ExportUtil.LOCAL_TIME_FORMATTER);
		} else if (value.getObject() instanceof OffsetDateTime) {
			OffsetDateTime offsetDateTime = (OffsetDateTime) value.getObject();
			result = offsetDateTime.toString();
		} else {
			throw new RuntimeException(
					MessageFormat.format("Unsupported format for value: ''{0}''.", value.getObject().toString()));
		}
		return result;
	}

	/* Generates queries for empty database table creation. */
	protected void fillTableHeadersQuery(Table table, CreateTableQuery query) {

		// Columns come only from the table metadata, not from the records, so record content
		// cannot add columns at creation time.
		Map<String, ColumnType> headerTypeMap = ExportUtil.generateDatabaseTableHeadersMap(table.getSingleMetadata());

		headerTypeMap.forEach(query::addColumn);
	}

	/**
	 * Implementations must append exactly one row for the record to the given batch, using headers
	 * to look up each column's type.
	 */
	protected abstract void fillQueryFromRecordFromTable(BatchInsertQuery query, Record record, Table table,
			String tableName, LinkedHashMap<String, ColumnType> headers);

	/** Returns the ordered properties used as table headers. */
	protected abstract List<Property> getTableHeaders(Table table, String tableName);

	/** Estimates single record parameter amount. */
	protected abstract int estimateQueryObjectsAmountFromRecord(List<String> headers, Record record, Table table);

	/**
	 * Returns the writer's live list, so adding to it here adds to the export's queries.
	 */
	public List<IQuery> getQueries() {
		return this.domToDatabaseWriter.getQueries();
	}

	public List<IQuery> getCustomParametersQueries() {
		return this.domToDatabaseWriter.getCustomParametersQueries();
	}

	public DBHelper getHelper() {
		return this.domToDatabaseWriter.getHelper();
	}

	public ExportDatabaseSettings getExportSettings() {
		return this.domToDatabaseWriter.getExportSettings();
	}

	public ExportResult getExportResult() {
		return this.domToDatabaseWriter.getExportResult();
	}

}
