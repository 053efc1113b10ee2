/*
 * Implements java.sql.Array for values that are only bound as statement parameters. Subclasses
 * supply the element type and the literal; this base returns the Java array, slices it and refuses
 * result sets. The array field is shared state: free clears it, after which getArray throws and
 * toString returns null.
 */
package com.garlania.service.repository.statistics;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * Base of the java.sql.Array values bound to PostgreSQL array columns. pgJDBC's setArray binds a
 * foreign Array by its base type name and its toString(), which must give the PostgreSQL array
 * literal (e.g. {@code {1.0,2.5}}).
 */
abstract class PostgreSQLArray implements Array {

    private final String baseTypeName;
    /**
     * A java.sql.Types code matching baseTypeName.
     */
    private final int baseType;
    private Object array;

    protected PostgreSQLArray(String baseTypeName, int baseType, Object array) {
        this.baseTypeName = baseTypeName;
        this.baseType = baseType;
        this.array = array;
    }

    /**
     * The PostgreSQL array literal of the values.
     */
    protected abstract String toLiteral();

    /**
     * Elements index (1-based) to index + count - 1 of the Java array.
     */
    protected abstract Object slice(int from, int to);

    @Override
    public String getBaseTypeName() {
        return baseTypeName;
    }

    @Override
    public int getBaseType() {
        return baseType;
    }

    @Override
    public Object getArray() throws SQLException {
        return checkNotFreed();
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        // The type map is ignored, since the elements are already Java values.
        return getArray();
    }

    @Override
    public Object getArray(long index, int count) throws SQLException {
        checkNotFreed();
        // JDBC indexes from 1, while slice takes a 0-based start and an exclusive end. So index 2
        // with count 3 gives slice(1, 4), the 2nd to 4th elements.
        int from = (int) index - 1;
        return slice(from, from + count);
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getArray(index, count);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        // Every getResultSet overload ends here, so none of them returns a result set.
        throw new SQLFeatureNotSupportedException("A bind-only array has no result set");
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        return getResultSet();
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        return getResultSet();
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        return getResultSet();
    }

    @Override
    public void free() {
        array = null;
    }

    @Override
    public String toString() {
        return array == null ? null : toLiteral();
    }

    private Object checkNotFreed() throws SQLException {
        if (array == null) {
            throw new SQLException("The array has been freed");
        }
        return array;
    }

    /**
     * A float8 element: Java's forms of NaN and the infinities are accepted by PostgreSQL.
     */
    protected static void appendDouble(StringBuilder sb, double value) {
        sb.append(Double.toString(value));
    }

    protected static void appendDoubles(StringBuilder sb, double[] values) {
        // Example: the values 1.0 and 2.5 give {1.0,2.5}, and an empty array gives {}.
        sb.append('{');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            appendDouble(sb, values[i]);
        }
        sb.append('}');
    }
}
