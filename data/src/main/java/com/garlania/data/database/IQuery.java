package com.garlania.data.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A statement for an outside database, built through a {@link DBHelper}.
 */
public interface IQuery {

	/**
	 * Runs the statement on the connection given, without committing.
	 */
	void executeOn(Connection connection) throws SQLException;

	/**
	 * Runs the statement at once on the helper's connection and commits it.
	 */
	void execute();
}
