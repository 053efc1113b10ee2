package com.garlania.data.external_table;

/**
 * The kinds of outside database that scenarios, statistics and external tables can be read from
 * and written to.
 */
public enum DBType {
	sqlite("SQLite", "jdbc:sqlite:", null),
	mysql("MySQL", "jdbc:mariadb://", 3306),
	postgresql("PostgreSQL", "jdbc:postgresql://", 5432),
	sqlserver("SQL Server", "jdbc:sqlserver://", 1433);

	/** The name shown to the user. */
	public final String name;

	/** The start of the JDBC URL. */
	public final String urlPrefix;

	/** The port used when the connection settings give none; null for file databases. */
	public final Integer defaultPort;

	DBType(String name, String urlPrefix, Integer defaultPort) {
		this.name = name;
		this.urlPrefix = urlPrefix;
		this.defaultPort = defaultPort;
	}

	@Override
	public String toString() {
		return name;
	}
}
