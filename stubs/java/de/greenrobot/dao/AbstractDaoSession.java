/*
 * Replacement for greenDAO's AbstractDaoSession as this app's DaoSession extends it: the database
 * of the session and the DAO of each entity class.
 */
package de.greenrobot.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class AbstractDaoSession {
    private final SQLiteDatabase db;
    private final Map<Class<?>, AbstractDao<?>> entityToDao = new HashMap<>();

    public AbstractDaoSession(SQLiteDatabase db) {
        this.db = db;
    }

    protected <T> void registerDao(Class<T> entityClass, AbstractDao<T> dao) {
        entityToDao.put(entityClass, dao);
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }
}
