package com.garlania.data.database;

/**
 * The outcome of probing the connection settings of an outside database.
 */
public enum ConnectionStatus {
	/** The server (or file) answers and the database exists. */
	CONNECTION_EXIST_DATABASE,
	/** The server answers, but the database named does not exist. */
	CONNECTION_NO_DATABASE,
	/** The server cannot be reached or refuses the credentials. */
	NO_CONNECTION
}
