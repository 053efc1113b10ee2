/*
 * Collects column definitions and renders them as one CREATE TABLE statement in the helper's
 * dialect, quoting names and choosing SQL types through the helper's DBType. It runs either alone
 * through execute, which commits, or inside the helper's transaction through executeOn. Afterwards
 * it drops the helper's cached columns for the table.
 */
package com.garlania.data.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Creates a table of an outside database. Columns keep the order in which they are added.
 */
@Getter
public class CreateTableQuery implements IQuery {

	/**
	 * A column of the table to create.
	 */
	@Getter
	@AllArgsConstructor
	public static class Column {
		private final String name;
		private final ColumnType type;
		private final boolean primaryKey;
		/** The referenced column as "TABLE(column)", or null. */
		private final String references;
		private final boolean notNull;
		private final boolean unique;
	}

	private final String tableName;
	private final DBHelper helper;
	private final List<Column> columns = new ArrayList<>();

	public CreateTableQuery(String tableName, DBHelper helper) {
		this.tableName = tableName;
		this.helper = helper;
	}

	/**
	 * Adds a nullable column without key or reference.
	 */
	public CreateTableQuery addColumn(String name, ColumnType type) {
		return addColumn(name, type, false, null, false, false);
	}

	/**
	 * Adds a column.
	 *
	 * @param references the referenced column as "TABLE(column)", or null
	 */
	public CreateTableQuery addColumn(String name, ColumnType type, boolean primaryKey, String references,
			boolean notNull, boolean unique) {
		columns.add(new Column(name, type, primaryKey, references, notNull, unique));
		return this;
	}

	public String getSql() {
		String columnsSql = columns.stream().map(this::columnSql).collect(Collectors.joining(", "));
		return "CREATE TABLE " + helper.getQuotedTableName(tableName) + " (" + columnsSql + ")";
	}

	private String columnSql(Column column) {
		StringBuilder sb = new StringBuilder(helper.getQuotedColumnName(column.getName())).append(' ')
				.append(column.getType().getSqlType(helper.getDbType()));
		// A primary key is always written NOT NULL, and UNIQUE is left out for it; e.g. a primary
		// Integer column ID on PostgreSQL becomes "ID" BIGINT NOT NULL PRIMARY KEY.
		if (column.isNotNull() || column.isPrimaryKey()) {
			sb.append(" NOT NULL");
		}
		if (column.isPrimaryKey()) {
			sb.append(" PRIMARY KEY");
		} else if (column.isUnique()) {
			sb.append(" UNIQUE");
		}
		// An empty reference string is treated like null.
		if (column.getReferences() != null && !column.getReferences().isEmpty()) {
			sb.append(" REFERENCES ").append(quoteReference(column.getReferences()));
		}
		return sb.toString();
	}

	/** Turns "TABLE(column)" into the quoted form of the database. */
	private String quoteReference(String reference) {
		int open = reference.indexOf('(');
		int close = reference.lastIndexOf(')');
		// Without a well-formed pair of parentheses the whole text is quoted as a table name; with
		// them, ITEM(id) on MySQL becomes `ITEM`(`id`).
		if (open < 0 || close < open) {
			return helper.getQuotedTableName(reference.trim());
		}
		return helper.getQuotedTableName(reference.substring(0, open).trim()) + "("
				+ helper.getQuotedColumnName(reference.substring(open + 1, close).trim()) + ")";
	}

	@Override
	public void executeOn(Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(getSql());
		}
		// Any cached column list under this name is dropped, so the next lookup reads the new
		// table's columns from the database.
		helper.forgetTable(tableName);
	}

	@Override
	public void execute() {
		helper.execute(this);
	}

	@Override
	public String toString() {
		return getSql();
	}
}
