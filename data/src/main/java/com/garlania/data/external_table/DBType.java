/*
 * Lists the supported database kinds, each with a display name and the JDBC URL prefix that a
 * connection address follows.
 */
package com.garlania.data.external_table;

/**
 * The kinds of outside database that scenarios, statistics and external tables can be read from
 * and written to.
 */
public enum DBType {
	sqlite("SQLite", "jdbc:sqlite:"),
	/**
	 * The mysql constant uses the mariadb JDBC scheme.
	 */
	mysql("MySQL", "jdbc:mariadb://"),
	postgresql("PostgreSQL", "jdbc:postgresql://"),
	sqlserver("SQL Server", "jdbc:sqlserver://");

	/** The name shown to the user. */
	public final String name;

	/** The start of the JDBC URL. */
	public final String urlPrefix;

	DBType(String name, String urlPrefix) {
		this.name = name;
		this.urlPrefix = urlPrefix;
	}
}
