package com.garlania.service.repository.statistics;

import java.sql.Types;
import java.util.List;

/**
 * Rows of doubles bound to a two-dimensional PostgreSQL {@code float8[]} column. PostgreSQL needs
 * all rows to have the same length.
 */
public class PostgreSQLDoubleMatrix extends PostgreSQLArray {

    private final List<double[]> rows;

    public PostgreSQLDoubleMatrix(List<double[]> rows) {
        super("float8", Types.DOUBLE, rows.toArray(new double[0][]));
        this.rows = rows;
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
        return rows.subList(from, to).toArray(new double[0][]);
    }
}
