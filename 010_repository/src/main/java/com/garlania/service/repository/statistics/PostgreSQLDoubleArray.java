/*
 * Keeps the double[] in two places: in the base, for getArray, and in its own typed field.
 * toLiteral writes a literal such as {1.0,2.5} from that field, and slice copies a range of it.
 */
package com.garlania.service.repository.statistics;

import java.sql.Types;
import java.util.Arrays;

/**
 * A double[] bound to a one-dimensional PostgreSQL {@code float8[]} column.
 */
public class PostgreSQLDoubleArray extends PostgreSQLArray {

    private final double[] values;

    public PostgreSQLDoubleArray(double[] values) {
        super("float8", Types.DOUBLE, values);
        this.values = values;
    }

    @Override
    protected String toLiteral() {
        StringBuilder sb = new StringBuilder();
        appendDoubles(sb, values);
        return sb.toString();
    }

    @Override
    protected Object slice(int from, int to) {
        return Arrays.copyOfRange(values, from, to);
    }
}
