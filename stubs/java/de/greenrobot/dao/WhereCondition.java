/*
 * Replacement for greenDAO's WhereCondition: an SQL condition on one column with its values, which
 * go in as parameters. A boolean is stored as 1 / 0 by the DAOs, so it is compared as such.
 */
package de.greenrobot.dao;

public class WhereCondition {
    final String sql;
    final String[] values;

    WhereCondition(String sql, Object... values) {
        this.sql = sql;
        this.values = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            this.values[i] = String.valueOf(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
        }
    }
}
