/*
 * Builds a CustomTableData in two stages. The headers builder collects column names and types in
 * order, and rows() hands a copy of them to a table builder. That builder collects the rows and
 * the per-row period, factor and product id lists, and create() passes everything to the
 * CustomTableData constructor. The per-row lists are matched to rows by index and stay null when
 * not given.
 */
package com.garlania.data.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fluent construction of a {@link CustomTableData}: {@code headers().header(..).rows().row(..)
 * .name(..).showName().create()}.
 */
public final class CustomTableDsl {

	private CustomTableDsl() {
	}

	public static CustomTableMetaBuilder headers() {
		return new CustomTableMetaBuilder();
	}

	/** Collects the column headers. */
	public static class CustomTableMetaBuilder {

		private final List<CustomTableColumnMeta> columns = new ArrayList<>();

		public CustomTableMetaBuilder header(String name, CustomTableColumnMeta.ColumnType type) {
			columns.add(new CustomTableColumnMeta(name, type));
			return this;
		}

		/** Ends the headers; rows follow. */
		public CustomTableBuilder rows() {
			return new CustomTableBuilder(columns);
		}
	}

	/** Collects rows, their period, product and factor, and the table name. */
	public static class CustomTableBuilder {

		private final List<CustomTableColumnMeta> columns;
		private final List<CustomTableDataRow> rows = new ArrayList<>();
		private List<CustomTableDataRowEntityTimePeriod> timePeriods;
		private List<Double> factors;
		private List<Long> productIds;
		private String name;
		private boolean showName;

		private CustomTableBuilder(List<CustomTableColumnMeta> columns) {
			// Copied, so further header() calls on the headers builder do not change this table's
			// columns.
			this.columns = new ArrayList<>(columns);
		}

		public CustomTableBuilder row(List<?> cells) {
			// The cells are copied into a new row; a null list throws NullPointerException.
			rows.add(new CustomTableDataRow(new ArrayList<>(cells)));
			return this;
		}

		public CustomTableBuilder rowsList(List<Object[]> rowsList) {
			// Each array becomes one row; the fixed-size Arrays.asList view is copied by the row
			// constructor, so the row stays mutable.
			rowsList.forEach(r -> rows.add(new CustomTableDataRow(Arrays.asList(r))));
			return this;
		}

		/** Product unit conversion factor of each row, in row order. */
		public CustomTableBuilder factorsList(List<Double> factors) {
			this.factors = factors;
			return this;
		}

		/** Product id of each row, in row order. */
		public CustomTableBuilder productIdsList(List<Long> productIds) {
			this.productIds = productIds;
			return this;
		}

		/** Period of each row, in row order. */
		public CustomTableBuilder timePeriods(List<CustomTableDataRowEntityTimePeriod> timePeriods) {
			this.timePeriods = timePeriods;
			return this;
		}

		public CustomTableBuilder name(String name) {
			this.name = name;
			return this;
		}

		public CustomTableBuilder showName() {
			// showName stays false unless this is called, and nothing sets it back.
			this.showName = true;
			return this;
		}

		public CustomTableData create() {
			return new CustomTableData(name, columns, rows, timePeriods, factors, productIds, showName);
		}
	}
}
