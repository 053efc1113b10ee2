/*
 * Builds a multi-row INSERT for one table and runs it through a DBHelper. Callers fill rows with
 * start and add. They then either call execute, which has the helper run and commit it, or let the
 * helper's list execute call executeOn inside its own transaction. executeOn reads the table's
 * columns from the helper's cached metadata, binds every row to one prepared statement and sends
 * the rows in batches sized from the helper's parameter limit.
 */
package com.garlania.data.database;

import com.garlania.data.util.Pair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Inserts rows into a table of an outside database in one batch. Values are added row by row:
 * {@link #start()} opens a row and {@link #add(Object)} appends a value to the last row. Rows
 * shorter than the others are padded with nulls; the values fill the table's columns from the
 * first one on, unless column names were given.
 */
@Getter
public class BatchInsertQuery implements IQuery {

	private final String tableName;
	private final DBHelper helper;
	/** The columns the values go to, in order; empty means the table's own column order. */
	private final List<String> columnNames;
	/** The rows, each a list of values. */
	private final List<List<Object>> objects = new ArrayList<>();
	/** The number of values added so far. */
	private int size;

	public BatchInsertQuery(String tableName, DBHelper helper) {
		this(tableName, helper, Collections.emptyList());
	}

	public BatchInsertQuery(String tableName, DBHelper helper, List<String> columnNames) {
		this.tableName = tableName;
		this.helper = helper;
		// The given names are copied, so later changes to the caller's list do not change the
		// target columns; null counts as no names.
		this.columnNames = columnNames == null ? Collections.emptyList() : new ArrayList<>(columnNames);
	}

	/**
	 * Opens a new row.
	 */
	public BatchInsertQuery start() {
		objects.add(new ArrayList<>());
		return this;
	}

	/**
	 * Appends a value to the last row, opening one when there is none.
	 */
	public BatchInsertQuery add(Object value) {
		if (objects.isEmpty()) {
			start();
		}
		objects.get(objects.size() - 1).add(value);
		size++;
		return this;
	}

	/**
	 * @return how many values one batch of this database should hold at most
	 */
	public int getMaxParameters() {
		return helper.getMaxParameters();
	}

	@Override
	public void executeOn(Connection connection) throws SQLException {
		executeOn(connection, null);
	}

	/**
	 * Inserts the rows on the connection given, without committing. Text longer than its column
	 * allows is cut to the column size; each cut is reported to shortened as (table, value) when
	 * that list is given.
	 */
	public void executeOn(Connection connection, List<Pair<String, Object>> shortened) throws SQLException {
		// Rows may differ in length; the longest row sets how many columns are written, and a
		// query with no values returns before any metadata is read.
		int width = objects.stream().mapToInt(List::size).max().orElse(0);
		if (width == 0) {
			return;
		}
		List<DBHelper.ColumnInfo> tableColumns = helper.getColumns(connection, tableName);
		List<String> names = columnNames.isEmpty()
				? tableColumns.stream().map(DBHelper.ColumnInfo::name).collect(Collectors.toList())
				: columnNames;
		// Fails when the table is missing (no columns found), or when the table or the given names
		// offer fewer columns than the longest row needs.
		if (names.size() < width) {
			throw new SQLException("Table " + tableName + " has " + names.size() + " columns, but a row holds "
					+ width + " values");
		}
		List<String> targetColumns = names.subList(0, width);
		// A size of 0, for a column not found in the table or of unknown size, means its text is
		// never cut.
		List<Integer> sizes = targetColumns.stream().map(name -> tableColumns.stream()
				.filter(c -> c.name().equalsIgnoreCase(name)).map(DBHelper.ColumnInfo::size).findFirst().orElse(0))
				.collect(Collectors.toList());

		String sql = "INSERT INTO " + helper.getQuotedTableName(tableName) + " ("
				+ targetColumns.stream().map(helper::getQuotedColumnName).collect(Collectors.joining(", "))
				+ ") VALUES (" + String.join(", ", Collections.nCopies(width, "?")) + ")";
		// Keeps each batch within the database's parameter limit: on SQLite (999) a width of 4
		// gives 249 rows per batch, and a width above the limit still sends one row at a time.
		int rowsPerBatch = Math.max(1, getMaxParameters() / width);
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			int pending = 0;
			for (List<Object> row : objects) {
				// A row opened by start but never filled is skipped rather than inserted as all
				// nulls.
				if (row.isEmpty()) {
					continue;
				}
				for (int i = 0; i < width; i++) {
					Object value = i < row.size() ? toSqlValue(row.get(i)) : null;
					// The check runs after conversion, so a value bound as its text can be cut
					// too; e.g. 620 characters for a column of size 500 keep the first 500, and
					// the full text is reported.
					if (value instanceof String text && sizes.get(i) > 0 && text.length() > sizes.get(i)) {
						if (shortened != null) {
							shortened.add(Pair.of(tableName, text));
						}
						value = text.substring(0, sizes.get(i));
					}
					statement.setObject(i + 1, value);
				}
				statement.addBatch();
				if (++pending >= rowsPerBatch) {
					statement.executeBatch();
					pending = 0;
				}
			}
			// Sends the last, partial batch; nothing is committed here.
			if (pending > 0) {
				statement.executeBatch();
			}
		}
	}

	/** Text, numbers and booleans are bound as they are; other values (dates, keys ...) as their text. */
	private static Object toSqlValue(Object value) {
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		return value.toString();
	}

	@Override
	public void execute() {
		helper.execute(this);
	}

	@Override
	public String toString() {
		return "INSERT INTO " + tableName + " (" + objects.size() + " rows, " + size + " values)";
	}
}
