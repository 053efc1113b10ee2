/*
 * Stores and reads statistic rows in st_values through plain JDBC, each row belonging to a
 * container id. save writes a list of ValueItem objects as one batch of inserts. The two find
 * methods map rows back into ValueItem objects by reading the dtype column and choosing the
 * matching factory. The dtype text written on insert is the enum name, so it lines up with the
 * case labels used when reading.
 */
package com.garlania.service.repository.statistics;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class StatisticsRepository {
    /**
     * The values column holds either a flat double array for SIMPLE items or a two-level matrix
     * for DETAILED ones, while value holds the scalar for SINGLE items.
     */
    @Language("SQL")
    private static final String INSERT =
            "INSERT INTO st_values (container_id, stat, key_values, dtype, value, values)" +
                    " VALUES (?, ?, ?, ?, ?, ?);";

    @Language("SQL")
    private static final String SELECT_BY_CONTAINER =
            "SELECT stat, key_values, dtype, value, values" +
                    " FROM st_values" +
                    " WHERE container_id = ?";

    @Language("SQL")
    private static final String SELECT_BY_CONTAINER_AND_STATNAME =
            "SELECT stat, key_values, dtype, value, values" +
                    " FROM st_values" +
                    " WHERE container_id = ? AND stat = ?";

    @Language("SQL")
    private static final String DELETE_BY_CONTAINER =
            "DELETE FROM st_values WHERE container_id = ?";

    private final JdbcTemplate jdbc;

    public StatisticsRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }


    /**
     * Runs as one transaction, so if any row fails, the inserts already sent in the batch are
     * rolled back.
     */
    @Transactional
    @SuppressWarnings("SqlResolve")
    public void save(long containerId, List<ValueItem> items) {
        // Spring calls setValues once per index from zero to getBatchSize minus one, so an empty
        // list sends no statements.
        jdbc.batchUpdate(INSERT, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(@NotNull PreparedStatement ps, int i) throws SQLException {
                ValueItem item = items.get(i);
                ps.setLong(1, containerId);
                ps.setString(2, item.getStat());
                ps.setArray(3, new PostgreSQLStringArray(item.getKeyValues()));
                ps.setString(4, item.getType().name());

                // value is null for SIMPLE and DETAILED items, so SQL NULL is written instead of
                // unboxing the Double.
                Double value = item.getValue();
                if (value != null) {
                    ps.setDouble(5, value);
                } else {
                    ps.setNull(5, Types.DOUBLE);
                }

                // A flat values array takes precedence over detailed values, and each factory sets
                // only one of them. For example, a SIMPLE item with values [1.0, 2.0] stores
                // {1.0,2.0} here, NULL in value and SIMPLE in dtype.
                if (item.getValues() == null) {
                    if (item.getDetailedValues() == null) {
                        ps.setNull(6, Types.ARRAY);
                    } else {
                        ps.setArray(6, new PostgreSQLDoubleMatrix(item.getDetailedValues()));
                    }
                } else {
                    ps.setArray(6, new PostgreSQLDoubleArray(item.getValues()));
                }
            }

            @Override
            public int getBatchSize() {
                return items.size();
            }
        });
    }

    @SuppressWarnings("SqlResolve")
    public List<ValueItem> findAllByContainerId(long containerId) {
        // The row mapper reads dtype first because it decides which columns carry data and which
        // factory rebuilds the item.
        return jdbc.query(SELECT_BY_CONTAINER, (rs, i) -> {
            String type = rs.getString("dtype");
            String statisticsName = rs.getString("stat");
            String[] keyValues = (String[]) rs.getArray("key_values").getArray();
            switch (type) {
                case "DETAILED": {
                    // The cast assumes the driver returns the two-dimensional float array as
                    // Double[][], and each inner row is unboxed into a double[].
                    List<double[]> detailedValues =
                            Arrays.stream((Double[][]) rs.getArray("values").getArray())
                                    .map(a -> Arrays.stream(a).mapToDouble(d -> d).toArray())
                                    .collect(Collectors.toList());

                    return ValueItem.detailed(statisticsName, keyValues, detailedValues);
                }
                case "SINGLE": {
                    // getDouble returns 0.0 for SQL NULL, though rows written by save for SINGLE
                    // items always carry a value.
                    double value = rs.getDouble("value");

                    return ValueItem.single(statisticsName, keyValues, value);
                }
                case "SIMPLE": {
                    double[] values =
                            Arrays.stream((Double[]) rs.getArray("values").getArray())
                                    .mapToDouble(Double::doubleValue)
                                    .toArray();
                    return ValueItem.simple(statisticsName, keyValues, values);
                }
            }
            return null;
        }, containerId);
    }

    @SuppressWarnings("SqlResolve")
    public List<ValueItem> findAllByContainerIdAndStatName(long containerId, String statName) {
        // Uses the same row mapping as findAllByContainerId, with the query narrowed to one
        // statistic name; the two lambdas must be kept in step when a type is added.
        return jdbc.query(SELECT_BY_CONTAINER_AND_STATNAME, (rs, i) -> {
            String type = rs.getString("dtype");
            String statisticsName = rs.getString("stat");
            String[] keyValues = (String[]) rs.getArray("key_values").getArray();
            switch (type) {
                case "DETAILED": {
                    List<double[]> detailedValues =
                            Arrays.stream((Double[][]) rs.getArray("values").getArray())
                                    .map(a -> Arrays.stream(a).mapToDouble(d -> d).toArray())
                                    .collect(Collectors.toList());

                    return ValueItem.detailed(statisticsName, keyValues, detailedValues);
                }
                case "SINGLE": {
                    double value = rs.getDouble("value");

                    return ValueItem.single(statisticsName, keyValues, value);
                }
                case "SIMPLE": {
                    double[] values =
                            Arrays.stream((Double[]) rs.getArray("values").getArray())
                                    .mapToDouble(Double::doubleValue)
                                    .toArray();
                    return ValueItem.simple(statisticsName, keyValues, values);
                }
            }
            return null;
        }, containerId,statName);
    }

    @SuppressWarnings("SqlResolve")
    public void deleteByContainerId(long containerId) {
        // Removes every statistic row of the container in one statement, and finding no matching
        // rows is not an error.
        jdbc.update(DELETE_BY_CONTAINER, containerId);
    }
}
