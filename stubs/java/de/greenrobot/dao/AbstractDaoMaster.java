/*
 * Replacement for greenDAO's AbstractDaoMaster as this app's DaoMaster extends it: holds the
 * database and one DaoConfig per registered DAO class, from which sessions are made.
 */
package de.greenrobot.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDaoMaster {
    protected final SQLiteDatabase db;
    protected final int schemaVersion;
    protected final Map<Class<? extends AbstractDao<?>>, DaoConfig> daoConfigMap = new HashMap<>();

    public AbstractDaoMaster(SQLiteDatabase db, int schemaVersion) {
        this.db = db;
        this.schemaVersion = schemaVersion;
    }

    protected void registerDaoClass(Class<? extends AbstractDao<?>> daoClass) {
        daoConfigMap.put(daoClass, new DaoConfig(db, daoClass));
    }

    public abstract AbstractDaoSession newSession();

    public abstract AbstractDaoSession newSession(IdentityScopeType type);
}
