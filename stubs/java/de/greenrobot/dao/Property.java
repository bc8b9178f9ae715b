/*
 * Replacement for greenDAO's Property as this app's DAOs declare it (six arguments: ordinal, type,
 * name, primary-key and auto-increment flags, column): one column of a table, and the query
 * conditions on it. Condition values are bound as parameters.
 */
package de.greenrobot.dao;

import java.util.Collection;

public class Property {
    /** Position of the column in the table and in every row the DAOs read. */
    public final int ordinal;
    public final boolean primaryKey;
    public final boolean autoIncrement;
    public final String columnName;

    public Property(int ordinal, Class<?> type, String name, boolean primaryKey, boolean autoIncrement,
            String columnName) {
        this.ordinal = ordinal;
        this.primaryKey = primaryKey;
        this.autoIncrement = autoIncrement;
        this.columnName = columnName;
    }

    public WhereCondition eq(Object value) {
        return new WhereCondition(quoted() + "=?", value);
    }

    public WhereCondition notEq(Object value) {
        return new WhereCondition(quoted() + "<>?", value);
    }

    public WhereCondition le(Object value) {
        return new WhereCondition(quoted() + "<=?", value);
    }

    public WhereCondition ge(Object value) {
        return new WhereCondition(quoted() + ">=?", value);
    }

    public WhereCondition in(Collection<?> values) {
        StringBuilder sql = new StringBuilder(quoted()).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        return new WhereCondition(sql.append(')').toString(), values.toArray());
    }

    String quoted() {
        return '"' + columnName + '"';
    }
}
