package com.garlania.data.external_table;

import com.garlania.data.IPersistable;
import com.garlania.data.auth.AccessRule;
import com.garlania.data.auth.IAccessible;
import com.garlania.data.auth.User;
import com.garlania.data.database.DBHelper;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PostLoad;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * A named table of values a scenario holds: read from an Excel sheet, or linked to a table of an
 * outside database (type, address, database, table, login, password) and read from it on
 * {@link #init()}. Columns and rows are stored as JSON text.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
@Slf4j
public class ExternalTableData implements IPersistable, IAccessible {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Scenario scenario;

	/** The name the scenario knows the table by. */
	private String name;

	@Enumerated(EnumType.STRING)
	private DBType dbType;

	private String address;

	private String databaseName;

	/** The name of the table in the outside database (or of the sheet it was read from). */
	private String tableName;

	private String login;

	private String password;

	@Convert(converter = ColumnDataArrayConverter.class)
	@Column(columnDefinition = "TEXT")
	private ColumnData[] columns = new ColumnData[0];

	@Convert(converter = TableRowsConverter.class)
	@Column(columnDefinition = "TEXT")
	private Object[][] data = new Object[0][0];

	/** Whether columns and data hold the table; a linked table is read on {@link #init()}. */
	private boolean loaded;

	@Enumerated(EnumType.STRING)
	private AccessRule accessRule = AccessRule.Full;

	@ManyToOne
	private User creator;

	/**
	 * A table whose values are given.
	 *
	 * @param loaded whether columns and data are the whole table
	 */
	public ExternalTableData(String name, ColumnData[] columns, Object[][] data, boolean loaded) {
		this.name = name;
		this.tableName = name;
		this.columns = columns;
		this.data = data;
		this.loaded = loaded;
	}

	/**
	 * A table linked to the table of the same name in an outside database, read on {@link #init()}.
	 */
	public ExternalTableData(String name, DBType dbType, String address, String databaseName, String login,
			String password) {
		this.name = name;
		this.tableName = name;
		this.dbType = dbType;
		this.address = address;
		this.databaseName = databaseName;
		this.login = login;
		this.password = password;
	}

	/**
	 * @return a new table with the same settings and values, for no scenario yet
	 */
	public ExternalTableData copy() {
		ExternalTableData copy = new ExternalTableData(name, dbType, address, databaseName, login, password);
		copy.tableName = tableName;
		copy.columns = Arrays.stream(columns)
				.map(c -> new ColumnData(c.getName(), c.getType(), c.getIndex(), c.isPrimaryKey()))
				.toArray(ColumnData[]::new);
		copy.data = Arrays.stream(data).map(Object[]::clone).toArray(Object[][]::new);
		copy.loaded = loaded;
		copy.accessRule = accessRule;
		copy.creator = creator;
		return copy;
	}

	/**
	 * Reads columns and rows from the linked outside table, once. A table that is loaded already or
	 * has no link stays as it is; a failure is logged and leaves the table unloaded.
	 */
	public void init() {
		if (loaded || dbType == null || isBlank(address) || isBlank(tableName)) {
			return;
		}
		DBHelper helper = new DBHelper(dbType, address, null, databaseName, login, password);
		try (Connection connection = helper.getConnectionNotSafe();
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT * FROM " + helper.getQuotedTableName(tableName))) {
			Set<String> keys = primaryKeys(connection, helper);
			ResultSetMetaData meta = rs.getMetaData();
			ColumnData[] readColumns = new ColumnData[meta.getColumnCount()];
			for (int i = 0; i < readColumns.length; i++) {
				String columnName = meta.getColumnName(i + 1);
				readColumns[i] = new ColumnData(columnName, typeOf(meta.getColumnType(i + 1)), i,
						keys.contains(columnName.toLowerCase()));
			}
			List<Object[]> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] row = new Object[readColumns.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = readColumns[i].toColumnValue(readValue(rs, i + 1, readColumns[i]));
				}
				rows.add(row);
			}
			columns = readColumns;
			data = rows.toArray(Object[][]::new);
			loaded = true;
		} catch (SQLException | RuntimeException e) {
			log.warn("Cannot read external table {} from {}: {}", tableName, address, e.getLocalizedMessage());
		}
	}

	private Set<String> primaryKeys(Connection connection, DBHelper helper) throws SQLException {
		Set<String> keys = new HashSet<>();
		try (ResultSet rs = connection.getMetaData().getPrimaryKeys(
				helper.getDbType() == DBType.mysql ? databaseName : null, null, tableName)) {
			while (rs.next()) {
				keys.add(rs.getString("COLUMN_NAME").toLowerCase());
			}
		}
		return keys;
	}

	private static Object readValue(ResultSet rs, int index, ColumnData column) throws SQLException {
		Object value = switch (column.getType()) {
			case "BOOLEAN" -> rs.getBoolean(index);
			case "INTEGER" -> rs.getInt(index);
			case "LONG" -> rs.getLong(index);
			case "DOUBLE" -> rs.getDouble(index);
			case "DATE" -> rs.getObject(index, LocalDate.class);
			case "DATETIME" -> rs.getObject(index) instanceof Timestamp t ? t.toLocalDateTime() : rs.getObject(index, LocalDateTime.class);
			case "TIME" -> Optional.ofNullable(rs.getTime(index)).map(Time::toLocalTime).orElse(null);
			default -> rs.getString(index);
		};
		return rs.wasNull() ? null : value;
	}

	/** The column type of a JDBC type; dates and times are read as LocalDate, LocalDateTime and LocalTime. */
	private static String typeOf(int sqlType) {
		return switch (sqlType) {
			case Types.BOOLEAN, Types.BIT -> "BOOLEAN";
			case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> "INTEGER";
			case Types.BIGINT -> "LONG";
			case Types.FLOAT, Types.REAL, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL -> "DOUBLE";
			case Types.DATE -> "DATE";
			case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "DATETIME";
			case Types.TIME -> "TIME";
			default -> "CHARACTER";
		};
	}

	private static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	/** Turns the values read back from JSON into the types of their columns. */
	@PostLoad
	private void restoreValueTypes() {
		if (columns == null || data == null) {
			return;
		}
		for (Object[] row : data) {
			for (int col = 0; col < row.length && col < columns.length; col++) {
				row[col] = columns[col].toColumnValue(row[col]);
			}
		}
	}

	public int columnsNumber() {
		return columns == null ? 0 : columns.length;
	}

	public int rowsNumber() {
		return data == null ? 0 : data.length;
	}

	public ColumnData getColumnData(int index) {
		return columns[index];
	}

	public Object getValue(int row, int column) {
		return data[row][column];
	}

	/**
	 * @return the value as text (null for no value)
	 */
	public String getStringValue(int row, int column) {
		Object value = getValue(row, column);
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		return name;
	}
}
