/*
 * Caches grouped table rows in one SQLite file. Each cache is one table per key and object class,
 * plus a shared statistics table with one row per key. The usual order is prepareCache to create
 * or empty a table, insertRows to fill it, and updateStatistics to record total, shown and
 * collapsed counts. The collapse and expand methods then flip the hide and collapsed flags.
 * getSqliteRowsLimitOffset pages through rows whose hide is 0. Every method opens its own
 * connection. Apart from connect, each method catches SQLException and logs it, so callers get
 * false, 0 or an empty result instead of an exception.
 */
package com.garlania.service.business;

import com.garlania.data.util.Pair;
import com.garlania.service.api.charts.ApiTableChartData;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GroupingTableManagerHelper {
    /**
     * Shared by every key: rows here are keyed by table_id, not split into one table per cache.
     */
    private static final String STATISTICS_TABLE_NAME = "cache_statistics";
    private static final String CACHE_PREFIX = "cache_";

    /**
     * Rows per JDBC batch in insertRows. It must be positive, because insertRows computes i %
     * batchSize.
     */
    private final int batchSize;
    private final String dbUrl;

    /**
     * Only builds the JDBC URL; nothing is opened here. For example, cacheDir "cache" becomes
     * "jdbc:sqlite:" plus the absolute path of cache/groupingTables.db, resolved against the
     * working directory.
     */
    public GroupingTableManagerHelper(String cacheDir, int batchSize) {
        Path cacheFilePath = Paths.get(cacheDir).resolve("groupingTables.db");
        this.dbUrl = "jdbc:sqlite:" + cacheFilePath.toAbsolutePath();
        this.batchSize = batchSize;
    }


    // Метод для создания подключения к базе данных
    public Connection connect() throws SQLException {
        // Returns a new connection on each call. Every caller in this class closes it through
        // try-with-resources.
        return DriverManager.getConnection(dbUrl);
    }

    public boolean tableExists(Long key, Class<?> objectClass) {
        // Looks up the derived table name in sqlite_master. The EXISTS wrapper yields exactly one
        // row with is_exists set to 1 or 0.
        String query = "SELECT EXISTS(SELECT name FROM sqlite_master WHERE type = 'table' AND name = '" + cacheName(key, objectClass) + "') AS is_exists";
        return executeCheckExistsQuery(query);
    }

    public boolean statisticsExists() {
        String query = "SELECT EXISTS(SELECT name FROM sqlite_master WHERE type = 'table' AND name = '" + STATISTICS_TABLE_NAME + "') AS is_exists";
        return executeCheckExistsQuery(query);
    }

    public boolean rowsExistsByTableId(Long key, Class<?> objectClass) {
        // Checks the table first, so a missing cache gives false without running a query against a
        // table that does not exist.
        if (tableExists(key, objectClass)) {
            String query = "SELECT EXISTS(SELECT 1 FROM " + cacheName(key, objectClass) + " e WHERE e.table_id = " + key + ") as is_exists";
            return executeCheckExistsQuery(query);
        }
        return false;
    }

    /**
     * Reads is_exists from the last returned row. It stays false when no row comes back or the
     * query fails.
     */
    private boolean executeCheckExistsQuery(String query) {
        boolean exists = false;
        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery(query);
            while (rs.next()) {
                exists = rs.getInt("is_exists") > 0;
            }
        } catch (SQLException e) {
            log.error(e.getMessage());
        }
        return exists;
    }


    /**
     * Counts every row stored for the key, hidden or not. Returns 0 if the table is missing,
     * because the error is logged and swallowed.
     */
    public int countCachedRows(Long key, Class<?> objectClass) {
        String tableName = cacheName(key, objectClass);
        String query = "SELECT count(*) AS recordCount FROM " + tableName + " WHERE table_id = " + key;
        int result = 0;
        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {

            ResultSet rs = stmt.executeQuery(query);

            while (rs.next()) {
                result = rs.getInt("recordCount");
            }

        } catch (SQLException e) {
            log.error(e.getMessage());
        }
        return result;
    }

    /**
     * Reads the shown count saved by updateStatistics, not a live count. If several rows match,
     * the last one wins. Returns 0 when no statistics row exists.
     */
    public int countShownCachedRows(Long key) {
        String query = "SELECT * FROM " + STATISTICS_TABLE_NAME + " WHERE table_id = " + key;
        int result = 0;
        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {

            ResultSet rs = stmt.executeQuery(query);

            while (rs.next()) {
                result = rs.getInt("shown");
            }

        } catch (SQLException e) {
            log.error(e.getMessage());
        }

        return result;
    }

    /**
     * Same lookup as countShownCachedRows, but reads the collapsed column.
     */
    public int countCollapsedCachedRows(Long key) {
        String query = "SELECT * FROM " + STATISTICS_TABLE_NAME + " WHERE table_id = " + key;
        int result = 0;
        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {

            ResultSet rs = stmt.executeQuery(query);

            while (rs.next()) {
                result = rs.getInt("collapsed");
            }

        } catch (SQLException e) {
            log.error(e.getMessage());
        }

        return result;
    }

    /**
     * Returns one page of visible rows in insertion order. For example, offset 20 and limit 10
     * gives the 21st to 30th rows with hide = 0. The second value of the pair comes from the
     * statistics table, so it reflects the last updateStatistics call. Any SQL, IO or class error
     * yields an empty list and 0.
     */
    public Pair<List<ApiTableChartData.Row>, Integer> getSqliteRowsLimitOffset(Long key, Class<?> objectClass, GroupingTableManager.CacheRowConverter converter, int offset, int limit, int collapsed) {
        int totalRows = 0;
        String query = "SELECT * FROM " + cacheName(key, objectClass) + " where table_id = " + key + " and hide = 0 order by index_in_table limit " + limit + " offset " + offset;
        List<ApiTableChartData.Row> rows = new ArrayList<>();

        try (Connection conn = connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            while (rs.next()) {
                // The blob holds the whole row as written by insertRows through the same
                // converter.
                ApiTableChartData.Row desRow = (ApiTableChartData.Row) converter.deserializeObject(rs.getBytes("table_row"));
                // The collapse and expand methods change only the collapsed column, never the
                // blob, so the column value overrides the flag stored inside the blob.
                desRow.collapsed = rs.getBoolean("collapsed");
                rows.add(desRow);
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            log.error(e.getMessage());
            rows.clear();
            return Pair.of(new ArrayList<>(), 0);
        }
        totalRows = countShownCachedRows(key);

        return Pair.of(rows, totalRows);
    }

    /**
     * For example, class simple name Foo and key 42 give cache_Foo_42. The key is part of the
     * name, so each key gets its own table.
     */
    private static String cacheName(Long key, Class<?> objectClass) {
        return CACHE_PREFIX + objectClass.getSimpleName() + "_" + key;
    }

    /**
     * Removes the rows but keeps the table and its statistics row.
     */
    public void clearCache(Long key, Class<?> objectClass) {
        String tableName = cacheName(key, objectClass);

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {

            stmt.executeUpdate("DELETE FROM " + tableName + " WHERE table_id = " + key);

        } catch (SQLException e) {
            log.error("Error while clearing cache {}: {}", tableName, e.getMessage());
        }
    }

    /**
     * Drops the table, then removes the key's statistics row if that table exists.
     * statisticsExists opens a second connection while this one is still open.
     */
    public void dropCache(Long key, Class<?> objectClass) {
        String cacheName = cacheName(key, objectClass);

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {

            stmt.executeUpdate("DROP TABLE IF EXISTS " + cacheName);
            if (statisticsExists())
                stmt.executeUpdate("DELETE FROM " + STATISTICS_TABLE_NAME + " WHERE table_id = " + key);

        } catch (SQLException e) {
            log.error("Error while dropping cache {}: {}", cacheName, e.getMessage());
        }

    }

    /**
     * Errors here are logged only at debug level. The column defaults leave technical, collapsed
     * and hide at 0 for rows that do not set them.
     */
    public void prepareCache(Long key, Class<?> objectClass) {
        String table = cacheName(key, objectClass);

        try (Connection connection = connect();
             Statement statement = connection.createStatement()) {
            String query = "CREATE TABLE IF NOT EXISTS " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "table_id INTEGER NULL, table_row BLOB null, index_in_table INTEGER NULL, group_name TEXT null,"
                    + "technical INTEGER not null default false,collapsed INTEGER not null default false,"
                    + "hide INTEGER not null default false,level INTEGER null,total INTEGER)";
            statement.executeUpdate(query);
            // insertRows only appends, so this delete stops a refill from duplicating rows and
            // index_in_table values.
            statement.executeUpdate("DELETE FROM " + table + " WHERE table_id = " + key + ";");
            log.debug("Prepare cache {}", table);
        } catch (SQLException e) {
            log.debug("Error while preparing cache {}: {}", table, e.getMessage());
        }
    }

    /**
     * Only creates the statistics table if it is absent. Rows are written by updateStatistics.
     */
    public void prepareStatistics(Long key, Class<?> objectClass) {

        try (Connection connection = connect();
             Statement statement = connection.createStatement()) {
            String query = "CREATE TABLE IF NOT EXISTS " + STATISTICS_TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "table_id INTEGER, total INTEGER NULL, shown INTEGER NULL, collapsed INTEGER NULL)";
            statement.execute(query);

        } catch (SQLException e) {
            log.error("Error while preparing cache statistics table {}: {}", STATISTICS_TABLE_NAME, e.getMessage());
        }
    }

    /**
     * Writes rows in list order within one transaction. group_name and level carry forward from
     * the most recent technical row. For example, rows T("A", level 1), r, T("A_B", level 2), r
     * get group names A, A, A_B, A_B and levels 1, 1, 2, 2. Rows before the first technical row
     * get "" and 0. A serialization failure is rethrown as RuntimeException; SQL errors are only
     * logged.
     */
    public void insertRows(Long key, Class<?> objectClass, List<ApiTableChartData.Row> rows, GroupingTableManager.CacheRowConverter converter) {
        // Подготавливаем параметризованный запрос с правильными столбцами
        String sql = "INSERT INTO " + cacheName(key, objectClass) + " (table_id, table_row, index_in_table, group_name, technical, hide, level, total) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        int size = rows.size();
        log.info("Insert rows into cache for table {}, rows: {}, batches: {}", key, size, batchSize);

        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // Отключить автокоммит

            connection.setAutoCommit(false);


            // Default group for any rows that come before the first technical row.
            String name = "";
            int level = 0;

            for (int i = 0; i < rows.size(); i++) {
                // A technical row starts a new group, and the rows after it inherit its id and
                // level.
                if (rows.get(i).technical) {
                    name = rows.get(i).id;
                    level = rows.get(i).groupLevel;
                }

                // Установка значений параметров
                statement.setLong(1, key); // table_id
                statement.setBytes(2, converter.serializeObject(rows.get(i))); // table_row (конвертируем объект в массив байт)
                // Position in the list; getSqliteRowsLimitOffset orders pages by it.
                statement.setInt(3, i); // index_in_table
                statement.setString(4, name); // group_name

                statement.setBoolean(5, rows.get(i).technical); // technical (true/false)
                statement.setBoolean(6, false); // hide (true/false)
                statement.setInt(7, level); // level (уровень вложенности)
                // Every row stores the full list size. updateStatistics reads it back from a
                // single row.
                statement.setInt(8, size); // total (общее количество строк)

                statement.addBatch(); // Добавляем в пакет

                // Выполняем пакет при достижении batchSize
                if (i != 0 && i % batchSize == 0) {
                    // With batchSize 100, the first flush comes at i = 100 and holds 101 rows;
                    // later flushes come every 100 rows. The executeBatch after the loop sends the
                    // remainder.
                    statement.executeBatch();
                }
            }

            // Выполняем оставшиеся элементы в пакете, что бы закрыть целиком
            statement.executeBatch();

            // Auto-commit was turned off above, so no inserted row is saved until this commit.
            connection.commit(); // Ручной коммит
        } catch (SQLException e) {
            log.error("Database error while insert rows into cache for table {}: {}", key, e.getMessage());
        } catch (IOException e) {
            log.error("Serialization error while insert rows into cache for table {}: {}", key, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Upserts the key's statistics row. total comes from one cache row; shown counts rows with
     * hide = 0 and collapsed counts rows with collapsed = 1, both across the whole cache table.
     * The insert runs only when no row exists for the key; otherwise the update below rewrites it.
     */
    public void updateStatistics(Long key, Class<?> objectClass) {
        String table = cacheName(key, objectClass);

        prepareStatistics(key, objectClass);
        try (Connection connection = connect();
             Statement statement = connection.createStatement()
        ) {

            String sql = "INSERT INTO " + STATISTICS_TABLE_NAME + " (table_id, total, shown, collapsed) " +
                    "SELECT " + key + ", (SELECT total FROM " + table + " WHERE table_id = " + key + " LIMIT 1), " +
                    "(SELECT count(*) FROM " + table + " WHERE hide = 0), " +
                    "(SELECT count(*) FROM " + table + " WHERE collapsed = 1) " +
                    "WHERE NOT EXISTS (" +
                    " SELECT 1 FROM " + STATISTICS_TABLE_NAME + " WHERE table_id = " + key + " " +
                    ");";

            // Returns 0 when NOT EXISTS blocked the insert because a row for this key already
            // exists. That result triggers the update.
            int result = statement.executeUpdate(sql);

            if (result < 1) {
                sql = "UPDATE " + STATISTICS_TABLE_NAME + " set total = (SELECT total FROM " + table + " WHERE table_id = " + key + " LIMIT 1), " +
                        "shown = (SELECT count(*) FROM " + table + " WHERE hide = 0), collapsed = (SELECT count(*) FROM " + table + " WHERE collapsed = 1) WHERE table_id = " + key + ";";
                statement.executeUpdate(sql);
            }

        } catch (SQLException e) {
            log.error("Update statistics error {}", e.getMessage());
        }

    }


    /**
     * Collapses one group. tech_row is the group's technical head row. Deeper rows whose
     * group_name contains the head's name plus '_' (as tested by CHARINDEX) are hidden, along with
     * the head's own non-technical rows. The head stays visible and is then marked collapsed. For
     * example, collapsing "A" hides A's data rows, the head "A_B" and everything under it. The two
     * updates run in auto-commit mode, so each is saved on its own.
     */
    public void collapseGroup(Long key, Class<?> objectClass, String groupName) {
        //collapse = true
        String tableName = cacheName(key, objectClass);
        String sqlHide = "UPDATE " + tableName + " " +
                "SET hide = ? " +
                "FROM (SELECT * FROM " + tableName + " r WHERE r.table_id = ? and r.group_name = ? AND r.technical = 1) AS tech_row " +
                "WHERE " + tableName + ".table_id = tech_row.table_id " +
                "and " +
                "(CASE WHEN " + tableName + ".level > tech_row.level THEN " +
                "(CHARINDEX((tech_row.group_name || '_'), " + tableName + ".group_name, 0) > 0) " +
                "ELSE tech_row.group_name = " + tableName + ".group_name AND " + tableName + ".technical != 1 END)";

        String sqlCollapsed = "UPDATE " + tableName + " " +
                "SET collapsed = ? " +
                "where " + tableName + ".table_id = ? and " + tableName + ".group_name = ? and " + tableName + ".technical = 1";

        try (Connection connection = connect();
             PreparedStatement statementHide = connection.prepareStatement(sqlHide);
             PreparedStatement statementCollapsed = connection.prepareStatement(sqlCollapsed)
        ) {

            statementHide.setBoolean(1, true);
            statementHide.setLong(2, key);
            statementHide.setString(3, groupName);

            statementHide.executeUpdate();


            statementCollapsed.setBoolean(1, true);
            statementCollapsed.setLong(2, key);
            statementCollapsed.setString(3, groupName);

            statementCollapsed.executeUpdate();

        } catch (SQLException e) {
            log.error("Error while collapse group into cache for table {}: {}", key, e.getMessage());
        }
    }

    /**
     * Expands one group by a single level. The head and its own rows are made visible, and so are
     * technical rows exactly one level deeper whose group_name contains the head name plus '_'.
     * Deeper content stays hidden. For example, expanding "A" shows A's rows and the head "A_B",
     * but not A_B's rows.
     */
    public void expandGroup(Long key, Class<?> objectClass, String groupName) {
        String tableName = cacheName(key, objectClass);
        String sqlHide = "UPDATE " + tableName + " " +
                "SET hide = ? " +
                "FROM (SELECT * FROM " + tableName + " r WHERE r.table_id = ? AND r.group_name = ? AND r.technical = 1) AS tech_row " +
                "WHERE " + tableName + ".table_id = tech_row.table_id AND " +
                "(CASE WHEN " + tableName + ".level > tech_row.level THEN " +
                "((" + tableName + ".level <= tech_row.LEVEL + 1) AND (CHARINDEX((tech_row.group_name || '_'), " + tableName + ".group_name, 0) > 0) " +
                "AND " + tableName + ".technical = 1 ) " +
                "ELSE (tech_row.group_name = " + tableName + ".group_name ) END);";

        String sqlCollapseHead = "UPDATE " + tableName + " " +
                "SET collapsed = ? " +
                "WHERE " + tableName + ".table_id = ? AND " + tableName + ".group_name = ? AND " + tableName + ".technical = 1;";


        String sqlCollapseInner = "UPDATE " + tableName + " " +
                "SET collapsed = ? " +
                "WHERE " + tableName + ".table_id = ? AND (CHARINDEX((? || '_'), " + tableName + ".group_name, 0) > 0) " +
                "AND " + tableName + ".technical = 1;";

        try (Connection connection = connect();
             PreparedStatement statementHide = connection.prepareStatement(sqlHide);
             PreparedStatement statementCollapsedHead = connection.prepareStatement(sqlCollapseHead);
             PreparedStatement statementCollapsedInner = connection.prepareStatement(sqlCollapseInner)
        ) {
            // Prepare the update statement for hide
            statementHide.setBoolean(1, false);
            statementHide.setLong(2, key);
            statementHide.setString(3, groupName);
            statementHide.executeUpdate();

            statementCollapsedHead.setBoolean(1, false);
            statementCollapsedHead.setLong(2, key);
            statementCollapsedHead.setString(3, groupName);
            statementCollapsedHead.executeUpdate();

            // Child heads are shown while their contents stay hidden, so they are marked collapsed
            // to match. The head itself was set to expanded by the statement above.
            statementCollapsedInner.setBoolean(1, true);
            statementCollapsedInner.setLong(2, key);
            statementCollapsedInner.setString(3, groupName);
            statementCollapsedInner.executeUpdate();
        } catch (SQLException e) {
            log.error("Error while expand group into cache for table {}: {}", key, e.getMessage());
        }
    }

    /**
     * Hides the group's own data rows and everything more than one level below it. Only the direct
     * child heads stay visible, and every descendant head is marked collapsed. The head's own
     * collapsed flag is left unchanged. For example, on "A", only "A_B"-level heads stay visible
     * under A, each shown collapsed.
     */
    public void collapseAllSubGroups(Long key, Class<?> objectClass, String groupName) {
        String tableName = cacheName(key, objectClass);

        String sqlHide = "UPDATE " + tableName + " " +
                "SET hide = ? " +
                "FROM (SELECT * FROM " + tableName + " r WHERE r.table_id = ? and r.group_name = ? AND r.technical = 1) AS tech_row " +
                "WHERE " + tableName + ".table_id = tech_row.table_id AND " +
                "(CASE WHEN " + tableName + ".level > tech_row.level THEN " +
                "(CHARINDEX((tech_row.group_name || '_'), " + tableName + ".group_name, 0) > 0) and " +
                "((" + tableName + ".level > tech_row.LEVEL + 1 ) or " + tableName + ".technical != 1 ) " +
                "ELSE tech_row.group_name = " + tableName + ".group_name AND " + tableName + ".technical != 1 END);";

        String sqlCollapsed = "UPDATE " + tableName + " " +
                "SET collapsed = ? " +
                "where " + tableName + ".table_id = ? and (" +
                "(CHARINDEX((? || '_'), " + tableName + ".group_name, 0) > 0)) and " + tableName + ".technical = 1;";

        try (Connection connection = connect();
             PreparedStatement statementHide = connection.prepareStatement(sqlHide);
             PreparedStatement statementCollapsed = connection.prepareStatement(sqlCollapsed)
        ) {

            statementHide.setBoolean(1, true);
            statementHide.setLong(2, key);
            statementHide.setString(3, groupName);
            statementHide.executeUpdate();

            statementCollapsed.setBoolean(1, true);
            statementCollapsed.setLong(2, key);
            statementCollapsed.setString(3, groupName);
            statementCollapsed.executeUpdate();
        } catch (SQLException e) {
            log.error("Error while collapse all subgroup into cache for table {}: {}", key, e.getMessage());
        }
    }

    /**
     * Unhides every descendant of the group and its own data rows. It then clears collapsed on the
     * head and on all descendant heads, so the whole subtree shows as fully expanded.
     */
    public void expandAllSubGroups(Long key, Class<?> objectClass, String groupName) {
        String tableName = cacheName(key, objectClass);
        log.debug("Collapse rows into cache for table {}, name {}, collapse {}", key, groupName, false);
        String sqlHide = "UPDATE " + tableName + " " +
                "SET hide = ? " +
                "FROM (SELECT * FROM " + tableName + " r WHERE r.table_id = ? and r.group_name = ? AND r.technical = 1) AS tech_row " +
                "WHERE " + tableName + ".table_id = tech_row.table_id AND " +
                "(CASE WHEN " + tableName + ".level > tech_row.level THEN " +
                "(CHARINDEX((tech_row.group_name || '_'), " + tableName + ".group_name, 0) > 0) " +
                "ELSE tech_row.group_name = " + tableName + ".group_name AND " + tableName + ".technical != 1 END);";

        String sqlCollapsed = "UPDATE " + tableName + " " +
                "SET collapsed = ? where " + tableName + ".table_id = ? and (" +
                "CHARINDEX((? || '_'), " + tableName + ".group_name, 0) > 0 or " + tableName + ".group_name = ?) and " + tableName + ".technical = 1;";

        try (Connection connection = connect();
             PreparedStatement statementHide = connection.prepareStatement(sqlHide);
             PreparedStatement statementCollapsed = connection.prepareStatement(sqlCollapsed)
        ) {
            // Prepare the update statement for hide
            statementHide.setBoolean(1, false);
            statementHide.setLong(2, key);
            statementHide.setString(3, groupName);
            statementHide.executeUpdate();

            // Prepare the update statement for collapse
            statementCollapsed.setBoolean(1, false);
            statementCollapsed.setLong(2, key);
            statementCollapsed.setString(3, groupName);
            // The fourth parameter matches the head itself; the third matches its descendants
            // through the name plus '_'.
            statementCollapsed.setString(4, groupName);
            statementCollapsed.executeUpdate();
        } catch (SQLException e) {
            log.error("Error while expand all subgroup into cache for table {}: {}", key, e.getMessage());
        }
    }

    /**
     * Leaves only technical rows with level 1 or less visible, and marks every technical row
     * collapsed, so only top-level group heads remain.
     */
    public void collapseAllGroups(Long key, Class<?> objectClass, String groupName) {
        String tableName = cacheName(key, objectClass);

        String sqlHide = "UPDATE " + tableName + " " +
                "set hide = ? where table_id = ? and (level > 1 OR technical = 0)";

        String sqlCollapse = "UPDATE " + tableName + " " +
                "set collapsed = ? where table_id = ? and technical = 1";

        try (Connection connection = connect();
             PreparedStatement statementHide = connection.prepareStatement(sqlHide);
             PreparedStatement statementCollapsed = connection.prepareStatement(sqlCollapse)
        ) {
            // Prepare the update statement for hide
            statementHide.setBoolean(1, true);
            statementHide.setLong(2, key);
            statementHide.executeUpdate();

            // Prepare the update statement for collapse
            statementCollapsed.setBoolean(1, true);
            statementCollapsed.setLong(2, key);
            statementCollapsed.executeUpdate();
        } catch (SQLException e) {
            log.error("Error while collapse all groups into cache for table {}: {}", key, e.getMessage());
        }
    }

    /**
     * Clears collapsed on every head, then unhides every row for the key.
     */
    public void expandAllGroups(Long key, Class<?> objectClass, String groupName) {
        String tableName = cacheName(key, objectClass);
        String sqlHide = "UPDATE " + tableName + " set hide = ? where table_id = ?";
        String sqlCollapse = "UPDATE " + tableName + " set collapsed = ? where table_id = ? and technical = 1";

        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sqlHide);
             PreparedStatement statementCollapse = connection.prepareStatement(sqlCollapse)
        ) {
            // Prepare the update statement for collapse
            statementCollapse.setBoolean(1, false);
            statementCollapse.setLong(2, key);
            statementCollapse.executeUpdate();

            // Prepare the update statement for hide
            statement.setBoolean(1, false);
            statement.setLong(2, key);
            statement.executeUpdate();
        } catch (SQLException e) {
            log.error("Error while expand all groups into cache for table {}: {}", key, e.getMessage());
        }
    }

    /**
     * Drops every table in the file except sqlite_sequence, including the statistics table. Any
     * failure is logged and does not propagate.
     */
    public void clearAllCache() {
        log.info("Clear all grouping cache");
        // Извлекаем информацию о существующих таблицах
        try (Connection connection = connect();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT name FROM sqlite_master WHERE type='table';")) {

            log.info("Deleting all grouping cache tables.");

            // Names are collected before any drop, because running executeUpdate on the same
            // Statement closes the ResultSet still being read.
            List<String> cacheTableNames = new ArrayList<>();
            while (rs.next()) {
                String tableName = rs.getString("name");
                if (!tableName.equals("sqlite_sequence"))
                    cacheTableNames.add(tableName); // Собираем имена таблиц
            }

            // Удаляем все найденные таблицы
            for (String tableName : cacheTableNames) {
                log.info("Deleting grouping cache table: {}", tableName);
                statement.executeUpdate("DROP TABLE IF EXISTS " + tableName + ";");
            }

            log.info("All grouping cache tables have been deleted.");

        } catch (Exception e) {
            log.error("Error while drop all grouping cache: {}", e.getMessage());
        }
    }
}
