/*
 * Stores one custom result table: its column headers and its rows, where each row can carry a
 * period, a unit conversion factor and a product id. The constructors all end in the full one,
 * which turns column names and raw value arrays into column metadata and rows. That constructor
 * then pairs every row with the entry at the same index of each optional list. A period that is
 * already saved is copied once, so the new table owns its own period rows. The accessors read rows
 * back as cell lists, Object arrays, or single cells.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jakarta.persistence.CascadeType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A result table (a custom table statistic) of a run: column headers and rows.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class CustomTableData {

	/**
	 * Null until the table is saved.
	 */
	@Id
	@GeneratedValue
	private Long id;

	/** Name of the custom table statistic. */
	private String name;

	/** Name of the object that produced the table, shown as first column when {@link #showName}. */
	private String ownerName;

	/**
	 * Whether the owner name appears as the first column.
	 */
	private boolean showName;

	/**
	 * Column order is persisted and matches the order of the cells in each row.
	 */
	@ElementCollection
	@OrderColumn
	private List<CustomTableColumnMeta> columnMeta = new ArrayList<>();

	/**
	 * Rows are owned and kept in order; removing a row deletes it.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<CustomTableDataRowEntity> customtabledatarowentity = new ArrayList<>();

	/** An empty table. */
	public CustomTableData(String name) {
		this.name = name;
	}

	public CustomTableData(String name, String[] columns, boolean[] isNumber, List<Object[]> values, boolean showName) {
		// A table without periods, conversion factors or product ids.
		this(name, columns, isNumber, values, null, null, null, showName);
	}

	/**
	 * @param timePeriods                  period of each row, or null
	 * @param productUnitConversionFactors factor of each row, or null
	 * @param productIds                   product id of each row, or null
	 */
	public CustomTableData(String name, String[] columns, boolean[] isNumber, List<Object[]> values,
			List<CustomTableDataRowEntityTimePeriod> timePeriods, List<Double> productUnitConversionFactors,
			List<Long> productIds, boolean showName) {
		// Builds column metadata and rows from the arrays, then shares the full constructor's
		// logic.
		this(name, toColumnMeta(columns, isNumber), toRows(values), timePeriods, productUnitConversionFactors,
				productIds, showName);
	}

	/** A table whose rows all belong to one period. */
	public CustomTableData(String name, List<CustomTableColumnMeta> columnMeta, List<CustomTableDataRow> rows,
			CustomTableDataRowEntityTimePeriod timePeriod, boolean showName) {
		// Every row refers to the same period object. Null rows give null for the period list as
		// well.
		this(name, columnMeta, rows, rows == null ? null : Collections.nCopies(rows.size(), timePeriod), null, null,
				showName);
	}

	public CustomTableData(String name, List<CustomTableColumnMeta> columnMeta, List<CustomTableDataRow> rows,
			List<CustomTableDataRowEntityTimePeriod> timePeriods, List<Double> productUnitConversionFactors,
			List<Long> productIds, boolean showName) {
		this.name = name;
		this.showName = showName;
		// Stores a copy of the caller's list, and null becomes an empty list.
		this.columnMeta = columnMeta == null ? new ArrayList<>() : new ArrayList<>(columnMeta);
		if (rows != null) {
			// A new table stores its own periods: one already stored (another table's, e.g. of the
			// run a result copy is made from) is copied once, else it would be inserted again.
			Map<CustomTableDataRowEntityTimePeriod, CustomTableDataRowEntityTimePeriod> copies = new IdentityHashMap<>();
			for (int i = 0; i < rows.size(); i++) {
				CustomTableDataRowEntityTimePeriod period = elementAt(timePeriods, i);
				// Only periods with an id are copied; a new period is used as is. The identity map
				// gives every row that shares one saved instance the same copy.
				if (period != null && period.getId() != null) {
					period = copies.computeIfAbsent(period,
							p -> new CustomTableDataRowEntityTimePeriod(p.getStartDate(), p.getEndDate()));
				}
				customtabledatarowentity.add(new CustomTableDataRowEntity(this, rows.get(i),
						period, elementAt(productUnitConversionFactors, i), elementAt(productIds, i)));
			}
		}
	}

	private static <T> T elementAt(List<T> list, int index) {
		// Missing or short lists give null for the later rows. Three rows with two factors leave
		// the third row's factor null.
		return list != null && index < list.size() ? list.get(index) : null;
	}

	private static List<CustomTableColumnMeta> toColumnMeta(String[] columns, boolean[] isNumber) {
		List<CustomTableColumnMeta> result = new ArrayList<>();
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				// A column without a matching true flag, including one past the end of isNumber,
				// becomes a STRING column.
				boolean number = isNumber != null && i < isNumber.length && isNumber[i];
				result.add(new CustomTableColumnMeta(columns[i],
						number ? CustomTableColumnMeta.ColumnType.NUMBER : CustomTableColumnMeta.ColumnType.STRING));
			}
		}
		return result;
	}

	private static List<CustomTableDataRow> toRows(List<Object[]> values) {
		List<CustomTableDataRow> rows = new ArrayList<>();
		if (values != null) {
			// Each array is wrapped as a fixed-size list that reads through to the array.
			values.forEach(v -> rows.add(new CustomTableDataRow(Arrays.asList(v))));
		}
		return rows;
	}

	/** The column headers. */
	public List<String> getColumns() {
		// Headings in column order.
		return columnMeta.stream().map(CustomTableColumnMeta::getColumnName).toList();
	}

	/** The rows' cells. */
	public List<CustomTableDataRow> getData() {
		// One cell list per row, in row order.
		return customtabledatarowentity.stream().map(CustomTableDataRowEntity::getData).toList();
	}

	/** The rows as arrays of cells. */
	/** The name of the object that produced the table; the table's own name when none was given. */
	public String getOwnerName() {
		// Falls back to the table's own name when no owner is set.
		return ownerName != null ? ownerName : name;
	}

	public List<Object[]> getValues() {
		return customtabledatarowentity.stream()
				.map(r -> r.getData() == null ? new Object[0] : r.getData().getData().toArray())
				.toList();
	}

	public int getRowCount() {
		// Counts row entities, including any whose data is null.
		return customtabledatarowentity.size();
	}

	/** The cell at the given row and column. */
	public Object get(int row, int column) {
		// No bounds or null check: a row or column out of range throws.
		return customtabledatarowentity.get(row).getData().getData().get(column);
	}
}
