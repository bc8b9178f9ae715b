/*
 * Replacement for greenDAO's QueryBuilder as this app's DataHelper calls it: conditions joined
 * with AND, order, limit; lists the matching rows or deletes them. Values go in as parameters.
 */
package de.greenrobot.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryBuilder<T> {
    private final AbstractDao<T> dao;
    private final List<WhereCondition> conditions = new ArrayList<>();
    private final StringBuilder orderBy = new StringBuilder();
    private Integer limit;

    QueryBuilder(AbstractDao<T> dao) {
        this.dao = dao;
    }

    public QueryBuilder<T> where(WhereCondition condition, WhereCondition... more) {
        conditions.add(condition);
        Collections.addAll(conditions, more);
        return this;
    }

    public QueryBuilder<T> orderAsc(Property... properties) {
        return order(" ASC", properties);
    }

    public QueryBuilder<T> orderDesc(Property... properties) {
        return order(" DESC", properties);
    }

    public QueryBuilder<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public List<T> list() {
        List<String> args = new ArrayList<>();
        String sql = dao.statements.getSelectAll() + where(args) + orderBy;
        if (limit != null) {
            sql += " LIMIT ?";
            args.add(String.valueOf(limit));
        }
        List<T> list = new ArrayList<>();
        Cursor cursor = dao.db.rawQuery(sql, args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                list.add(dao.readEntity(cursor, 0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Deletes the rows the conditions match (order and limit do not apply). */
    public DeleteQuery buildDelete() {
        List<String> args = new ArrayList<>();
        String sql = "DELETE FROM " + dao.statements.table + where(args);
        return new DeleteQuery(dao.db, sql, args.toArray());
    }

    private QueryBuilder<T> order(String direction, Property[] properties) {
        for (Property property : properties) {
            orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ",").append(property.quoted()).append(direction);
        }
        return this;
    }

    private String where(List<String> args) {
        List<String> sql = new ArrayList<>();
        for (WhereCondition condition : conditions) {
            sql.add(condition.sql);
            Collections.addAll(args, condition.values);
        }
        return sql.isEmpty() ? "" : " WHERE " + String.join(" AND ", sql);
    }

    public static class DeleteQuery {
        private final SQLiteDatabase db;
        private final String sql;
        private final Object[] args;

        DeleteQuery(SQLiteDatabase db, String sql, Object[] args) {
            this.db = db;
            this.sql = sql;
            this.args = args;
        }

        public void executeDeleteWithoutDetachingEntities() {
            db.execSQL(sql, args);
        }
    }
}
