/*
 * Builds a DROP TABLE for one table with the helper's quoting and runs it, either committed on its
 * own through execute or inside the helper's transaction through executeOn.
 */
package com.garlania.data.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.Getter;

/**
 * Drops a table of an outside database.
 */
@Getter
public class DropTableQuery implements IQuery {

	private final String tableName;
	private final DBHelper helper;

	public DropTableQuery(String tableName, DBHelper helper) {
		this.tableName = tableName;
		this.helper = helper;
	}

	public String getSql() {
		return "DROP TABLE " + helper.getQuotedTableName(tableName);
	}

	@Override
	public void executeOn(Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(getSql());
		}
		// Drops the cached columns, so tableExists reports false afterwards.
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
