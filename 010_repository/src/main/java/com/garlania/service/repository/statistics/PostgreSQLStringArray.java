/*
 * Writes a text[] literal in which every non-null element is double-quoted and null elements are
 * the bare word NULL. The array is held both in the base, for getArray, and here, for toLiteral
 * and slice.
 */
package com.garlania.service.repository.statistics;

import java.sql.Types;
import java.util.Arrays;

/**
 * A String[] bound to a PostgreSQL {@code text[]} column. Null elements become SQL NULL.
 */
public class PostgreSQLStringArray extends PostgreSQLArray {

    private final String[] values;

    public PostgreSQLStringArray(String[] values) {
        super("text", Types.VARCHAR, values);
        this.values = values;
    }

    @Override
    protected String toLiteral() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            String value = values[i];
            if (value == null) {
                sb.append("NULL");
            } else {
                // Quoted, so commas, braces, blanks and the word NULL stay literal text.
                sb.append('"');
                for (int c = 0; c < value.length(); c++) {
                    char ch = value.charAt(c);
                    // Quotes and backslashes get a backslash in front, so the value a"b is written
                    // as "a\"b", and an empty string is written as "".
                    if (ch == '"' || ch == '\\') {
                        sb.append('\\');
                    }
                    sb.append(ch);
                }
                sb.append('"');
            }
        }
        return sb.append('}').toString();
    }

    @Override
    protected Object slice(int from, int to) {
        return Arrays.copyOfRange(values, from, to);
    }
}
