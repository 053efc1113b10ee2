/*
 * Wraps JDBC access to one outside database described by a DBType, address, database name and
 * login. It builds the dialect's connection URL, its identifier and text quoting, and keeps one
 * shared connection with auto-commit off. It caches table columns read from metadata and runs
 * IQuery objects, committing on success and rolling back on failure. The query classes call back
 * into it for quoting, column lookups, batch limits and cache removal. A flag set by
 * disableConstraints is reapplied to each connection it opens.
 */
package com.garlania.data.database;

import com.garlania.data.IDBConnectionProperties;
import com.garlania.data.external_table.DBType;
import com.garlania.data.util.Pair;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Access to an outside database (SQLite file, MySQL/MariaDB, PostgreSQL or SQL Server) through
 * JDBC: used to export and import scenarios, to save statistics and to read external tables.
 * <p>
 * The helper keeps one connection open: {@link #getConnection()} hands it out and opens a new one
 * when it was closed. Connections do not commit on their own.
 */
@Slf4j
public class DBHelper {

	/** A column of a table: its name and its size (characters for text, 0 when unknown). */
	public record ColumnInfo(String name, int size) {
	}

	@Getter
	private final DBType dbType;
	private final String host;
	private final Integer port;
	@Getter
	private final String databaseName;
	private final String userName;
	private final String password;

	/**
	 * The shared connection, handed out by getConnection and reopened when closed; the public
	 * methods that use it are synchronized on the helper.
	 */
	private Connection connection;
	/**
	 * Checked each time a connection is opened, because the SQLite, MySQL and PostgreSQL switches
	 * belong to the session.
	 */
	private boolean constraintsDisabled;
	/**
	 * Column lists per table name, kept until forgetTable; only non-empty lists are stored, so a
	 * missing table is looked up again each time.
	 */
	private final Map<String, List<ColumnInfo>> columnsByTable = new ConcurrentHashMap<>();

	/**
	 * @param dbType the kind of database; SQLite when null
	 * @param host the server address, or the file path for SQLite; may end with ":port"
	 * @param port the server port, or null for the address as given (or the driver's default)
	 */
	public DBHelper(DBType dbType, String host, Integer port, String databaseName, String userName,
			String password) {
		this.dbType = dbType == null ? DBType.sqlite : dbType;
		this.host = host;
		this.port = port;
		this.databaseName = databaseName;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * A helper for the settings; SQL Server with Windows authentication connects without login,
	 * so the driver uses the integrated security.
	 */
	public static DBHelper from(IDBConnectionProperties properties) {
		// With Windows authentication the login and password are passed as null, which makes
		// getUrl add integratedSecurity=true and getConnectionProperties send no credentials; the
		// port is always null here, so any port must be part of the address.
		boolean integrated = properties.getDbType() == DBType.sqlserver && properties.isWindowsAuthentication();
		return new DBHelper(properties.getDbType(), properties.getAddress(), null, properties.getName(),
				integrated ? null : properties.getLogin(), integrated ? null : properties.getPassword());
	}

	/**
	 * Probes the settings: whether the server (or file) answers and the database exists.
	 */
	public static ConnectionStatus checkConnection(IDBConnectionProperties properties) {
		DBHelper helper = from(properties);
		if (helper.dbType == DBType.sqlite) {
			// opening a missing SQLite file would create it
			return helper.host != null && new File(helper.host).isFile() ? ConnectionStatus.CONNECTION_EXIST_DATABASE
					: ConnectionStatus.CONNECTION_NO_DATABASE;
		}
		// First tries the full URL. When that fails, a connection without the database tells a
		// reachable server with a missing database apart from an unreachable one. Both connections
		// are closed at once.
		try (Connection c = helper.getConnectionNotSafe()) {
			return ConnectionStatus.CONNECTION_EXIST_DATABASE;
		} catch (SQLException e) {
			log.debug("Cannot connect to database {}", helper.databaseName, e);
		}
		try (Connection c = DriverManager.getConnection(helper.getUrl(false), helper.getConnectionProperties())) {
			return ConnectionStatus.CONNECTION_NO_DATABASE;
		} catch (SQLException e) {
			log.debug("Cannot connect to server {}", helper.host, e);
			return ConnectionStatus.NO_CONNECTION;
		}
	}

	/**
	 * @return the JDBC URL, with the database when withDatabase is set
	 */
	private String getUrl(boolean withDatabase) {
		String address = host == null ? "" : host.trim();
		if (dbType == DBType.sqlite) {
			// For SQLite the address is the file path, put after the type's urlPrefix with no port
			// or options.
			return dbType.urlPrefix + address;
		}
		if (port != null) {
			address = address + ":" + port;
		}
		String database = databaseName == null ? "" : databaseName.trim();
		return switch (dbType) {
			// Without a database, MySQL gets an empty path and PostgreSQL its postgres database;
			// e.g. PostgreSQL host srv, port 5432, withDatabase false gives the prefix followed by
			// srv:5432/postgres?connectTimeout=10. MySQL's driver counts this timeout in
			// milliseconds and PostgreSQL's in seconds.
			case mysql -> dbType.urlPrefix + address + "/" + (withDatabase ? database : "") + "?connectTimeout=10000";
			case postgresql -> dbType.urlPrefix + address + "/" + (withDatabase ? database : "postgres")
					+ "?connectTimeout=10";
			// SQL Server names the database as a property and switches to integrated security when
			// no user name is set.
			case sqlserver -> dbType.urlPrefix + address + (withDatabase ? ";databaseName=" + database : "")
					+ ";encrypt=false;loginTimeout=10" + (isBlank(userName) ? ";integratedSecurity=true" : "");
			default -> dbType.urlPrefix + address;
		};
	}

	private Properties getConnectionProperties() {
		Properties properties = new Properties();
		if (!isBlank(userName)) {
			properties.setProperty("user", userName);
		}
		// The password is sent only together with a non-blank user name.
		if (password != null && !isBlank(userName)) {
			properties.setProperty("password", password);
		}
		return properties;
	}

	private static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	/**
	 * Opens a new connection, which the caller closes.
	 *
	 * @throws SQLException when the database cannot be reached
	 */
	public Connection getConnectionNotSafe() throws SQLException {
		Connection c = DriverManager.getConnection(getUrl(true), getConnectionProperties());
		// Auto-commit is off for every connection, so each caller must commit or roll back; the
		// helper does this through execute, endTransaction and runQuietly.
		c.setAutoCommit(false);
		if (constraintsDisabled) {
			applySessionConstraints(c, false);
		}
		return c;
	}

	/**
	 * @return the helper's open connection, opened anew when there is none or it was closed
	 * @throws IllegalStateException when the database cannot be reached
	 */
	public synchronized Connection getConnection() {
		try {
			if (connection == null || connection.isClosed()) {
				connection = getConnectionNotSafe();
			}
			return connection;
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot connect to database: " + e.getLocalizedMessage(), e);
		}
	}

	public String getQuotedTableName(String tableName) {
		return quoteIdentifier(tableName);
	}

	public String getQuotedColumnName(String columnName) {
		return quoteIdentifier(columnName);
	}

	private String quoteIdentifier(String name) {
		return switch (dbType) {
			// Closing quote characters inside a name are doubled, e.g. a`b on MySQL becomes `a``b`
			// and x]y on SQL Server becomes [x]]y]; other databases use double quotes.
			case mysql -> "`" + name.replace("`", "``") + "`";
			case sqlserver -> "[" + name.replace("]", "]]") + "]";
			default -> "\"" + name.replace("\"", "\"\"") + "\"";
		};
	}

	/**
	 * @return the text as an SQL string literal of this database ("NULL" for null)
	 */
	public String getQuotedText(String text) {
		if (text == null) {
			return "NULL";
		}
		// Single quotes are doubled everywhere, e.g. it's becomes 'it''s'. MySQL also doubles
		// backslashes, which it reads as escapes by default, and SQL Server gets the N prefix of a
		// Unicode literal.
		String escaped = text.replace("'", "''");
		return switch (dbType) {
			case mysql -> "'" + escaped.replace("\\", "\\\\") + "'";
			case sqlserver -> "N'" + escaped + "'";
			default -> "'" + escaped + "'";
		};
	}

	/**
	 * @return how many values one insert batch should hold at most in this database
	 */
	public int getMaxParameters() {
		return switch (dbType) {
			case sqlite -> 999;
			case mysql -> 65535;
			case postgresql -> 32767;
			case sqlserver -> 2000;
		};
	}

	public boolean tableExists(String tableName) {
		return !getColumns(tableName).isEmpty();
	}

	/**
	 * @return the columns of the table in their order, empty when the table does not exist
	 */
	public synchronized List<ColumnInfo> getColumns(String tableName) {
		List<ColumnInfo> cached = columnsByTable.get(tableName);
		if (cached != null) {
			return cached;
		}
		Connection c = getConnection();
		try {
			List<ColumnInfo> columns = getColumns(c, tableName);
			// The metadata read is committed so no transaction stays open on the shared
			// connection; on failure it is rolled back and wrapped.
			endTransaction(c, true);
			return columns;
		} catch (SQLException e) {
			endTransaction(c, false);
			throw new IllegalStateException("Cannot read columns of table " + tableName, e);
		}
	}

	/**
	 * @return the columns of the table in their order, read on the connection given (which is left
	 *         as it is), empty when the table does not exist
	 */
	List<ColumnInfo> getColumns(Connection c, String tableName) throws SQLException {
		List<ColumnInfo> cached = columnsByTable.get(tableName);
		if (cached != null) {
			return cached;
		}
		List<Pair<Integer, ColumnInfo>> found = new ArrayList<>();
		DatabaseMetaData metaData = c.getMetaData();
		// MySQL is searched in the helper's database as catalog; the other databases search every
		// catalog and schema.
		try (ResultSet rs = metaData.getColumns(dbType == DBType.mysql ? databaseName : null, null, tableName, null)) {
			while (rs.next()) {
				// the name is a pattern: '_' and '%' may match other tables
				if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
					found.add(Pair.of(rs.getInt("ORDINAL_POSITION"),
							new ColumnInfo(rs.getString("COLUMN_NAME"), rs.getInt("COLUMN_SIZE"))));
				}
			}
		}
		// Metadata order is not relied on: columns are sorted by ORDINAL_POSITION.
		List<ColumnInfo> columns = found.stream().sorted(Comparator.comparing(Pair::getFirst)).map(Pair::getSecond)
				.toList();
		if (!columns.isEmpty()) {
			columnsByTable.put(tableName, columns);
		}
		return columns;
	}

	/** Drops what is known about the table, after it was created or dropped. */
	void forgetTable(String tableName) {
		columnsByTable.remove(tableName);
	}

	public CreateTableQuery createTable(String tableName) {
		return new CreateTableQuery(tableName, this);
	}

	public BatchInsertQuery batchInsertInto(String tableName) {
		return new BatchInsertQuery(tableName, this);
	}

	public BatchInsertQuery batchInsertInto(String tableName, List<String> columnNames) {
		return new BatchInsertQuery(tableName, this, columnNames);
	}

	/**
	 * @return a one-row insert: its values are added in the table's column order, then it is
	 *         executed
	 */
	public BatchInsertQuery insertInto(String tableName) {
		// start opens the single row, so the add calls fill it in column order.
		return new BatchInsertQuery(tableName, this).start();
	}

	/**
	 * Runs the query at once and commits it.
	 *
	 * @throws IllegalStateException when the query fails (it is rolled back)
	 */
	public synchronized void execute(IQuery query) {
		Connection c = getConnection();
		try {
			query.executeOn(c);
			// The commit also covers any earlier uncommitted work on the shared connection.
			c.commit();
		} catch (SQLException e) {
			endTransaction(c, false);
			throw new IllegalStateException("Query failed: " + query + ": " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Runs the queries in order in one transaction. Text values longer than their column allows are
	 * cut; the cut values are handed to shortenedConsumer as (table, value) pairs when it is given.
	 *
	 * @throws SQLException when a query fails; nothing is committed then
	 */
	public synchronized void execute(List<IQuery> queries,
			Function<List<Pair<String, Object>>, Void> shortenedConsumer) throws SQLException {
		Connection c = getConnection();
		List<Pair<String, Object>> shortened = new ArrayList<>();
		try {
			for (IQuery query : queries) {
				// Batch inserts collect their cut text values into one list for the whole
				// transaction.
				if (query instanceof BatchInsertQuery insert) {
					insert.executeOn(c, shortened);
				} else {
					query.executeOn(c);
				}
			}
			c.commit();
		} catch (SQLException e) {
			endTransaction(c, false);
			throw e;
		}
		// The consumer sees the cut values only after the commit succeeded; after a failure they
		// are dropped with the rolled-back work.
		if (shortenedConsumer != null && !shortened.isEmpty()) {
			shortenedConsumer.apply(shortened);
		}
	}

	/**
	 * Runs the query and returns the integer in the first column of the first row.
	 *
	 * @return the value, or -1 when there is no row or the value is null
	 * @throws IllegalStateException when the query fails
	 */
	public synchronized int selectInt(String sql) {
		Connection c = getConnection();
		try (Statement statement = c.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			int result = -1;
			if (rs.next()) {
				int value = rs.getInt(1);
				// getInt returns 0 for SQL NULL, so wasNull is needed to report null as -1; e.g. a
				// COUNT query on an empty table gives 0, not -1.
				result = rs.wasNull() ? -1 : value;
			}
			// Commits to end the read transaction on the shared connection.
			endTransaction(c, true);
			return result;
		} catch (SQLException e) {
			endTransaction(c, false);
			throw new IllegalStateException("Query failed: " + sql, e);
		}
	}

	/**
	 * Switches foreign key checks off for the helper's connections (for SQL Server: for all tables),
	 * until {@link #enableConstraints()}.
	 */
	public synchronized void disableConstraints() {
		constraintsDisabled = true;
		// Applied to the current connection now; the flag makes getConnectionNotSafe apply it to
		// later connections too.
		applySessionConstraints(getConnection(), false);
	}

	/**
	 * Switches foreign key checks back on.
	 */
	public synchronized void enableConstraints() {
		constraintsDisabled = false;
		applySessionConstraints(getConnection(), true);
	}

	/**
	 * Switches the foreign key checks of one table off. Where the database knows no per-table
	 * switch (SQLite, MySQL), the checks of the helper's connections are switched off.
	 */
	public synchronized void disableConstraints(String tableName) {
		String quoted = getQuotedTableName(tableName);
		switch (dbType) {
			// PostgreSQL enforces foreign keys through triggers, so disabling all triggers of the
			// table skips the checks; SQL Server turns off that table's constraint checks.
			case postgresql -> runQuietly(getConnection(), "ALTER TABLE " + quoted + " DISABLE TRIGGER ALL");
			case sqlserver -> runQuietly(getConnection(), "ALTER TABLE " + quoted + " NOCHECK CONSTRAINT ALL");
			default -> disableConstraints();
		}
	}

	private void applySessionConstraints(Connection c, boolean enabled) {
		switch (dbType) {
			case sqlite -> runQuietly(c, "PRAGMA foreign_keys = " + (enabled ? "ON" : "OFF"));
			case mysql -> runQuietly(c, "SET FOREIGN_KEY_CHECKS = " + (enabled ? "1" : "0"));
			// replica makes PostgreSQL skip ordinary triggers, including the foreign key checks.
			// SQL Server has no session switch, so sp_MSforeachtable alters every table, and
			// enabling uses WITH CHECK so existing rows are checked again.
			case postgresql -> runQuietly(c, "SET session_replication_role = " + (enabled ? "DEFAULT" : "replica"));
			case sqlserver -> runQuietly(c, enabled
					? "EXEC sp_MSforeachtable 'ALTER TABLE ? WITH CHECK CHECK CONSTRAINT ALL'"
					: "EXEC sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'");
		}
	}

	/** Runs a statement and commits; a failure is logged and rolled back. */
	private void runQuietly(Connection c, String sql) {
		try (Statement statement = c.createStatement()) {
			// The commit also commits any pending work on the connection; failures are only
			// logged, so a caller cannot tell whether the switch took effect.
			statement.execute(sql);
			c.commit();
		} catch (SQLException e) {
			log.debug("Statement failed: {}", sql, e);
			endTransaction(c, false);
		}
	}

	private static void endTransaction(Connection c, boolean commit) {
		try {
			// commit and rollback throw on a closed or auto-commit connection, so both cases are
			// skipped; any other failure is only logged.
			if (!c.isClosed() && !c.getAutoCommit()) {
				if (commit) {
					c.commit();
				} else {
					c.rollback();
				}
			}
		} catch (SQLException e) {
			log.debug("Cannot end transaction", e);
		}
	}
}
