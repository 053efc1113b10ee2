/*
 * Holds one sheet as built from import/export metadata: its columns, the cell width of each
 * column, its records and the table keys of key-value rows. The name, data class and table kind
 * all come from the first metadata. The total row width is the sum of the column widths, and a
 * column counts as one cell unless a width was set for it.
 */
package com.garlania.data.import_export.dom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garlania.data.import_export.metadata.ImportExportTableMetadata;

import lombok.Getter;

/**
 * A table (sheet) of a document: its columns with their widths in cells, its records, and the
 * table keys written before every row of a key-value table (e.g. the experiment type). The
 * metadata it was built from gives its name and data class; a sheet shared by several metadata
 * (e.g. all experiment types) keeps all of them.
 */
@Getter
public class Table {

	private final Document document;
	private final List<ImportExportTableMetadata<?>> metadatas;
	private List<Property> properties = new ArrayList<>();
	/** Column widths in cells, keyed by property identity. */
	private final Map<Property, Integer> propertiesWidthMap = new HashMap<>();
	private List<Record> records = new ArrayList<>();
	private List<String> additionalKeys = new ArrayList<>();

	public Table(Document document, ImportExportTableMetadata<?> metadata) {
		this(document, List.of(metadata));
	}

	public Table(Document document, List<? extends ImportExportTableMetadata<?>> metadatas) {
		this.document = document;
		// The metadata list is copied, so later changes to the caller's list do not reach the
		// table.
		this.metadatas = new ArrayList<>(metadatas);
	}

	/**
	 * @return the first (usually the only) metadata of the table
	 */
	@SuppressWarnings("unchecked")
	public ImportExportTableMetadata<Object> getSingleMetadata() {
		// Returns null with no metadata, so getName, getDataClass, isKeyValue and
		// isSimpleObjectsTable then throw NullPointerException.
		return metadatas.isEmpty() ? null : (ImportExportTableMetadata<Object>) metadatas.get(0);
	}

	public String getName() {
		return getSingleMetadata().getTableName();
	}

	@SuppressWarnings("rawtypes")
	public Class getDataClass() {
		return getSingleMetadata().getDataClass();
	}

	public boolean isKeyValue() {
		return getSingleMetadata().isKeyValue();
	}

	public boolean isSimpleObjectsTable() {
		return getSingleMetadata().isSimpleObjectsTable();
	}

	public void setProperties(List<Property> properties) {
		this.properties = properties == null ? new ArrayList<>() : new ArrayList<>(properties);
	}

	public void setRecords(List<Record> records) {
		// Unlike the other setters, this keeps the given list itself rather than a copy.
		this.records = records == null ? new ArrayList<>() : records;
	}

	public void setAdditionalKeys(List<String> additionalKeys) {
		this.additionalKeys = additionalKeys == null ? new ArrayList<>() : new ArrayList<>(additionalKeys);
	}

	/**
	 * @return the first property whose id equals the name, or null
	 */
	public Property getPropertyByName(String name) {
		// A property with a null id never matches, not even a null name.
		return properties.stream().filter(p -> p.getId() != null && p.getId().equals(name)).findFirst().orElse(null);
	}

	public void setPropertyWidth(Property property, int width) {
		propertiesWidthMap.put(property, width);
	}

	/**
	 * @return the width set for the property; a property without one takes a single cell
	 */
	public int getPropertyWidth(Property property) {
		return propertiesWidthMap.getOrDefault(property, 1);
	}

	/**
	 * @return the number of cells of a row: the sum of all property widths
	 */
	public int getTableWidth() {
		// Example: widths 1 and 3 set and a third property left unset give 1 + 3 + 1 = 5 cells.
		return properties.stream().mapToInt(this::getPropertyWidth).sum();
	}

	@Override
	public String toString() {
		return getName() + (additionalKeys.isEmpty() ? "" : " " + additionalKeys);
	}
}
