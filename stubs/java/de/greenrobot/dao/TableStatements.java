/*
 * Replacement for greenDAO's TableStatements: the SQL of one table, built from its DAO's
 * Properties (columns in ordinal order, key columns in ordinal order). Statements are compiled
 * once and shared; callers bind and execute them while holding the statement's lock.
 */
package de.greenrobot.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableStatements {
    private final SQLiteDatabase db;
    final String table;
    private final List<String> allColumns = new ArrayList<>();
    private final List<String> noAutoIncColumns = new ArrayList<>();
    private final List<String> keyColumns = new ArrayList<>();
    private final Map<String, SQLiteStatement> compiled = new HashMap<>();

    TableStatements(SQLiteDatabase db, String tablename, Property[] properties) {
        this.db = db;
        table = '"' + tablename + '"';
        for (Property property : properties) {
            allColumns.add(property.quoted());
            if (!property.autoIncrement) {
                noAutoIncColumns.add(property.quoted());
            }
            if (property.primaryKey) {
                keyColumns.add(property.quoted() + "=?");
            }
        }
    }

    String getSelectAll() {
        return "SELECT " + String.join(",", allColumns) + " FROM " + table;
    }

    /** Every column, for the row whose key columns equal the parameters (in key order). */
    public String getSelectByKey() {
        return getSelectAll() + " WHERE " + String.join(" AND ", keyColumns);
    }

    public SQLiteStatement getDeleteStatement() {
        return compile("DELETE FROM " + table + " WHERE " + String.join(" AND ", keyColumns));
    }

    /** verb is INSERT, INSERT OR REPLACE or INSERT OR IGNORE. */
    SQLiteStatement getInsertStatement(String verb, boolean withoutAutoIncCols) {
        List<String> columns = withoutAutoIncCols ? noAutoIncColumns : allColumns;
        return compile(verb + " INTO " + table + " (" + String.join(",", columns) + ") VALUES ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")");
    }

    private synchronized SQLiteStatement compile(String sql) {
        SQLiteStatement statement = compiled.get(sql);
        if (statement == null) {
            statement = db.compileStatement(sql);
            compiled.put(sql, statement);
        }
        return statement;
    }
}
