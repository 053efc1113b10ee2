/*
 * Read-only settings for connecting to an outside database, giving its kind, address, database
 * name and credentials, or Windows authentication for SQL Server. The interface declares only
 * getters, so implementations decide where these values come from.
 */
package com.garlania.data;

import com.garlania.data.external_table.DBType;

/**
 * Settings to connect to an outside database: its kind, the server address (or the file path
 * for SQLite), the database name and the credentials.
 */
public interface IDBConnectionProperties {

	/**
	 * The kind of database decides how address is read: a server address, or a file path for
	 * SQLite.
	 */
	DBType getDbType();

	/** Server address, optionally with ":port"; the file path for SQLite. */
	String getAddress();

	/** Name of the database on the server. */
	String getName();

	String getLogin();

	String getPassword();

	/** SQL Server only: log in with the Windows account instead of login and password. */
	boolean isWindowsAuthentication();
}
