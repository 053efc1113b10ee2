/*
 * Maps each column kind to its SQL type per database. The constructor takes the types in the order
 * SQLite, MySQL, PostgreSQL, SQL Server, and getSqlType picks one by DBType; e.g. Text on SQL
 * Server gives NVARCHAR(500).
 */
package com.garlania.data.database;

import com.garlania.data.external_table.DBType;

/**
 * Column types of the tables written to outside databases, with their SQL type in each database.
 * Text is short enough to be a key; BigText holds text of any length.
 */
public enum ColumnType {
	Text("TEXT", "VARCHAR(500)", "TEXT", "NVARCHAR(500)"),
	BigText("TEXT", "LONGTEXT", "TEXT", "NVARCHAR(MAX)"),
	Integer("INTEGER", "BIGINT", "BIGINT", "BIGINT"),
	Numeric("REAL", "DOUBLE", "DOUBLE PRECISION", "FLOAT"),
	Boolean("BOOLEAN", "BOOLEAN", "BOOLEAN", "BIT");

	private final String sqlite;
	private final String mysql;
	private final String postgresql;
	private final String sqlserver;

	ColumnType(String sqlite, String mysql, String postgresql, String sqlserver) {
		this.sqlite = sqlite;
		this.mysql = mysql;
		this.postgresql = postgresql;
		this.sqlserver = sqlserver;
	}

	/**
	 * @return the SQL type of this column type in the database given
	 */
	public String getSqlType(DBType dbType) {
		// The switch has no default, so every DBType constant must be listed here or the code no
		// longer compiles.
		return switch (dbType) {
			case sqlite -> sqlite;
			case mysql -> mysql;
			case postgresql -> postgresql;
			case sqlserver -> sqlserver;
		};
	}
}
