/*
 * Builds a rectangular float8[][] literal from rows of differing length. The public constructor
 * pads every row to the longest one. The private constructor then keeps the padded rows both as
 * the base array and as a list view of that array.
 */
package com.garlania.service.repository.statistics;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of doubles bound to a two-dimensional PostgreSQL {@code float8[]} column. PostgreSQL needs
 * all rows to have the same length, so shorter rows are padded with NaN (detailed values are
 * [time, value] pairs, all of one length).
 */
public class PostgreSQLDoubleMatrix extends PostgreSQLArray {

    private final List<double[]> rows;

    public PostgreSQLDoubleMatrix(List<double[]> rows) {
        this(pad(rows));
    }

    private PostgreSQLDoubleMatrix(double[][] rows) {
        super("float8", Types.DOUBLE, rows);
        this.rows = Arrays.asList(rows);
    }

    private static double[][] pad(List<double[]> rows) {
        // Example: rows [1,2] and [3] give width 2 and the literal {{1.0,2.0},{3.0,NaN}}; an empty
        // list gives width 0 and {}.
        int width = rows.stream().mapToInt(r -> r.length).max().orElse(0);
        return rows.stream().map(r -> {
            double[] padded = Arrays.copyOf(r, width);
            Arrays.fill(padded, r.length, width, Double.NaN);
            return padded;
        }).toArray(double[][]::new);
    }

    @Override
    protected String toLiteral() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            appendDoubles(sb, rows.get(i));
        }
        return sb.append('}').toString();
    }

    @Override
    protected Object slice(int from, int to) {
        // Returns whole rows from index from up to, but not including, index to.
        return rows.subList(from, to).toArray(new double[0][]);
    }
}
