/*
 * Replacement for greenDAO's AbstractDao in the form this app's DAOs are written for (one type
 * parameter; each DAO binds its own insert / update / delete values, reads its rows and writes
 * its key lookups): does the inserts and queries on android.database.sqlite.
 */
package de.greenrobot.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.internal.DaoConfig;

import java.util.Collections;

public abstract class AbstractDao<T> {
    protected final SQLiteDatabase db;
    protected final TableStatements statements;

    public AbstractDao(DaoConfig config) {
        db = config.db;
        statements = new TableStatements(db, config.tablename, config.properties);
    }

    public AbstractDao(DaoConfig config, AbstractDaoSession daoSession) {
        this(config);
    }

    /** Binds every column, in ordinal order. */
    protected abstract void bindInsertValues(SQLiteStatement stmt, T entity);

    /** Binds every column but the auto-increment key, in ordinal order. */
    protected abstract void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, T entity);

    /** Binds every column, then the backed-up key values. */
    protected abstract void bindUpdateValues(SQLiteStatement stmt, T entity);

    protected abstract void bindDeleteValues(SQLiteStatement stmt, T entity);

    /** Makes an entity from the row's columns starting at offset, in ordinal order. */
    public abstract T readEntity(Cursor cursor, int offset);

    public abstract void readEntity(Cursor cursor, T entity, int offset);

    protected abstract boolean isEntityUpdateable();

    /** The first row of the cursor as an entity, or null when it has none; closes the cursor. */
    protected T loadUniqueAndCloseCursor(Cursor cursor) {
        try {
            return cursor.moveToFirst() ? readEntity(cursor, 0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Writes the row, replacing the one with the same key. Returns its row id. */
    public long insertOrReplace(T entity) {
        return insertInTx("INSERT OR REPLACE", false, Collections.singleton(entity));
    }

    /** Writes the row with a new auto-increment key; fails on a key that exists. */
    public long insertWithoutAutoIncCols(T entity) {
        return insertInTx("INSERT", true, Collections.singleton(entity));
    }

    public long insertOrReplaceWithoutAutoIncCols(T entity) {
        return insertInTx("INSERT OR REPLACE", true, Collections.singleton(entity));
    }

    public void insertOrReplaceInTx(Iterable<T> entities) {
        insertInTx("INSERT OR REPLACE", false, entities);
    }

    /** Writes the rows whose key is new and leaves the stored ones as they are. */
    public void insertOrIgnoreInTx(Iterable<T> entities) {
        insertInTx("INSERT OR IGNORE", false, entities);
    }

    public QueryBuilder<T> queryBuilder() {
        return new QueryBuilder<T>(this);
    }

    /** All rows in one transaction: none is written unless all are. Returns the last row id. */
    private long insertInTx(String verb, boolean withoutAutoIncCols, Iterable<T> entities) {
        SQLiteStatement stmt = statements.getInsertStatement(verb, withoutAutoIncCols);
        long rowId = -1;
        db.beginTransaction();
        try {
            synchronized (stmt) {
                for (T entity : entities) {
                    if (withoutAutoIncCols) {
                        bindInsertWithoutAutoIncColsValues(stmt, entity);
                    } else {
                        bindInsertValues(stmt, entity);
                    }
                    rowId = stmt.executeInsert();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return rowId;
    }
}
