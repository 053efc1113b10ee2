/*
 * Describes one import/export table: its id, name, part of the document, data class, columns, list
 * columns and key-value options. The importer creates a row object with createObject, fills it
 * through the column setters, then stores it with saveObject. Key-value tables add a table key
 * from tableAdditionalKeyProperty and record keys from the record keys function;
 * recordsAdditionalKeySize must match the number of keys that function returns. Callbacks that are
 * not set fall back to defaults: a no-argument constructor, no storing, allowed for import and no
 * record keys.
 */
package com.garlania.data.import_export.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import com.garlania.data.import_export.dom.ImportAdditionalData;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.scenario.Scenario;

import lombok.Getter;

/**
 * Describes one import/export table. The same metadata drives the exporter, which writes a column
 * per property metadata, and the importer, which maps the read columns back by column name.
 *
 * <p>Key-value tables write one row per property; every row starts with the table key (from the
 * table additional key property, e.g. the experiment type) and the record keys (from the record
 * additional keys function, e.g. the statistic name).
 *
 * @param <T> class of the row objects
 */
public class ImportExportTableMetadata<T> {

	@Getter
	private final ImportExportTableMetadataID id;
	@Getter
	private final String tableName;
	@Getter
	private final ImportExportTableMetadataType type;
	/** Class of the objects the rows describe; the original class of the id unless changed. */
	@Getter
	private Class<?> dataClass;
	@Getter
	private List<ImportExportPropertyMetadata<T>> propertyMetadatas = new ArrayList<>();
	/** Properties holding lists; each of them is exported as a table of its own. */
	@Getter
	private List<ImportExportPropertyMetadata<T>> listPropertyMetadatas = new ArrayList<>();
	@Getter
	private boolean keyValue;
	@Getter
	private ImportExportPropertyMetadata<Object> tableAdditionalKeyProperty;
	private Function<Object, List<String>> recordAdditionalKeysFunction;
	@Getter
	private int recordsAdditionalKeySize;
	private BooleanSupplier allowedForImport;
	private BiFunction<Scenario, Table, ?> objectCreator;
	private BiConsumer<ImportAdditionalData, T> objectSaver;

	public ImportExportTableMetadata(ImportExportTableMetadataID id, String tableName, ImportExportTableMetadataType type) {
		this.id = id;
		this.tableName = tableName;
		this.type = type;
		// The id's original class is the owner class for list tables, so setDataClass is needed
		// when rows are of another class.
		this.dataClass = id.getOriginalClass();
	}

	public static <T> ImportExportTableMetadata<T> create(Class<T> dataClass, String tableName, ImportExportTableMetadataType type) {
		return new ImportExportTableMetadata<>(new ImportExportTableMetadataID(dataClass), tableName, type);
	}

	public static <T> ImportExportTableMetadata<T> create(ImportExportTableMetadataID id, String tableName, ImportExportTableMetadataType type) {
		return new ImportExportTableMetadata<>(id, tableName, type);
	}

	/**
	 * @return the key the metadata is registered under, see {@link ImportExportTableMetadataID#getStringID()}
	 */
	public String getStringId() {
		return id.getStringID();
	}

	public void setDataClass(Class<?> dataClass) {
		this.dataClass = dataClass;
	}

	/**
	 * A table of whole objects, one per row, as opposed to a table filling a list property of
	 * other objects.
	 */
	public boolean isSimpleObjectsTable() {
		// A table counts as a list table exactly when its id names a list property.
		return id.getPropertyName() == null;
	}

	public ImportExportTableMetadata<T> setKeyValue(boolean keyValue) {
		this.keyValue = keyValue;
		return this;
	}

	/**
	 * Replaces the columns; the list is copied so columns can be added or removed afterwards.
	 */
	public ImportExportTableMetadata<T> setPropertyMetadatas(List<ImportExportPropertyMetadata<T>> propertyMetadatas) {
		// Copying also turns an immutable list, such as one from List.of, into one that
		// addProperty can change.
		this.propertyMetadatas = new ArrayList<>(propertyMetadatas);
		return this;
	}

	public void setListPropertyMetadatas(List<ImportExportPropertyMetadata<T>> listPropertyMetadatas) {
		// Copied for the same reason as setPropertyMetadatas; this setter returns nothing, so it
		// cannot be chained.
		this.listPropertyMetadatas = new ArrayList<>(listPropertyMetadatas);
	}

	public ImportExportTableMetadata<T> withPropertyMetadata(ImportExportPropertyMetadata<T> propertyMetadata) {
		// Returns the table for chaining, while addProperty returns the new column so it can be
		// configured further.
		propertyMetadatas.add(propertyMetadata);
		return this;
	}

	public ImportExportPropertyMetadata<T> addProperty(ImportExportPropertyMetadata<T> propertyMetadata) {
		propertyMetadatas.add(propertyMetadata);
		return propertyMetadata;
	}

	/**
	 * Adds a column not bound to a property (e.g. the owner reference of a list table).
	 */
	public ImportExportPropertyMetadata<T> addProperty(String columnName) {
		return addProperty(new ImportExportPropertyMetadata<>(columnName));
	}

	public ImportExportPropertyMetadata<T> addProperty(String columnName, String propertyName) {
		return addProperty(new ImportExportPropertyMetadata<>(columnName, propertyName));
	}

	/**
	 * Inserts a column at the given position.
	 */
	public ImportExportPropertyMetadata<T> addProperty(String columnName, String propertyName, int index) {
		ImportExportPropertyMetadata<T> propertyMetadata = new ImportExportPropertyMetadata<>(columnName, propertyName);
		// The columns from index onward shift one place right; an index below 0 or above the
		// column count throws IndexOutOfBoundsException.
		propertyMetadatas.add(index, propertyMetadata);
		return propertyMetadata;
	}

	/**
	 * @return the first column bound to the property, or null
	 */
	public ImportExportPropertyMetadata<T> getPropertyByPropertyName(String propertyName) {
		// Columns with a null property name never match, even for a null argument.
		return propertyMetadatas.stream()
				.filter(p -> p.getPropertyName() != null && p.getPropertyName().equals(propertyName))
				.findFirst().orElse(null);
	}

	/**
	 * @return the column with this header, or null
	 */
	public ImportExportPropertyMetadata<T> getPropertyByColumnName(String columnName) {
		// Matches the header exactly and case-sensitively, as read from the imported sheet.
		return propertyMetadatas.stream()
				.filter(p -> p.getColumnName() != null && p.getColumnName().equals(columnName))
				.findFirst().orElse(null);
	}

	public void removePropertyMetadataByPropertyName(String propertyName) {
		// Unlike the lookups, this removes every column bound to the property, not just the first.
		propertyMetadatas.removeIf(p -> p.getPropertyName() != null && p.getPropertyName().equals(propertyName));
	}

	/**
	 * Sets the property whose getter gives the table key written before each row.
	 */
	@SuppressWarnings("unchecked")
	public void setTableAdditionalKeyProperty(ImportExportPropertyMetadata<?> tableAdditionalKeyProperty) {
		this.tableAdditionalKeyProperty = (ImportExportPropertyMetadata<Object>) tableAdditionalKeyProperty;
	}

	/**
	 * @return the number of table key columns: 1 with a table additional key property, else 0
	 */
	public int getTableAdditionalKeySize() {
		// Only one table key column is supported, so the size is either 0 or 1.
		return tableAdditionalKeyProperty != null ? 1 : 0;
	}

	/**
	 * Sets the function giving the record keys of a row object; it must return as many keys as set
	 * by {@link #setRecordsAdditionalKeySize(int)}.
	 */
	public void setRecordAdditionalKeysFunction(Function<Object, List<String>> recordAdditionalKeysFunction) {
		this.recordAdditionalKeysFunction = recordAdditionalKeysFunction;
	}

	public void setRecordsAdditionalKeySize(int recordsAdditionalKeySize) {
		this.recordsAdditionalKeySize = recordsAdditionalKeySize;
	}

	/**
	 * @param object a row object, or its position for tables keyed by position
	 * @return the record keys of the row, empty without a record keys function
	 */
	public List<String> getRecordAdditionalKeys(Object object) {
		// Each call without a function returns a new mutable empty list, so callers may add to it.
		return recordAdditionalKeysFunction == null ? new ArrayList<>() : recordAdditionalKeysFunction.apply(object);
	}

	public void setIsAllowedForImport(BooleanSupplier allowedForImport) {
		this.allowedForImport = allowedForImport;
	}

	/**
	 * @return whether the table may be imported under the current configuration; true when no
	 *         condition is set
	 */
	public boolean isAllowedForImport() {
		// The supplier is asked on every call, so the answer follows the configuration at the time
		// of the call.
		return allowedForImport == null || allowedForImport.getAsBoolean();
	}

	/**
	 * Sets how a row object is created on import from the scenario and the table being read.
	 */
	public ImportExportTableMetadata<T> withObjectCreator(BiFunction<Scenario, Table, ?> objectCreator) {
		this.objectCreator = objectCreator;
		return this;
	}

	/**
	 * Sets how an imported row object is stored once all objects exist.
	 */
	public ImportExportTableMetadata<T> withObjectSaver(BiConsumer<ImportAdditionalData, T> objectSaver) {
		this.objectSaver = objectSaver;
		return this;
	}

	/**
	 * Creates the object of an imported row with the object creator, or with the data class's
	 * no-argument constructor when none is set.
	 */
	@SuppressWarnings("unchecked")
	public T createObject(Scenario scenario, Table table) {
		if (objectCreator != null) {
			// The creator's result is cast without a check; a wrong type shows up as
			// ClassCastException where the caller uses it as T.
			return (T) objectCreator.apply(scenario, table);
		}
		try {
			// Requires a no-argument constructor on the data class, which for list tables must
			// first be set with setDataClass.
			return (T) dataClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// Wraps any reflection failure, such as a missing constructor or an abstract class,
			// with the class and table name.
			throw new IllegalStateException("Cannot create an object of " + dataClass.getName() + " for table " + tableName, e);
		}
	}

	/**
	 * Stores an imported row object with the object saver; without one there is nothing to store.
	 */
	@SuppressWarnings("unchecked")
	public void saveObject(Object object, ImportAdditionalData data) {
		if (objectSaver != null) {
			// The unchecked cast fails only when the saver uses the object, if it is not a T.
			objectSaver.accept(data, (T) object);
		}
	}

	@Override
	public String toString() {
		// Example: a table named "Products" for Product gives "Products [Product]".
		return tableName + " [" + getStringId() + "]";
	}
}
