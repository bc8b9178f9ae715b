/*
 * Replacement for greenDAO's DaoConfig as this app's DaoMaster / DaoSession use it: the table
 * name and the columns of one DAO class, read from its TABLENAME constant and its Properties
 * class, and the database they live in.
 */
package de.greenrobot.dao.internal;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import java.lang.reflect.Field;

public final class DaoConfig implements Cloneable {
    public final SQLiteDatabase db;
    public final String tablename;
    /** Indexed by ordinal. */
    public final Property[] properties;

    public DaoConfig(SQLiteDatabase db, Class<? extends AbstractDao<?>> daoClass) {
        this.db = db;
        try {
            tablename = (String) daoClass.getField("TABLENAME").get(null);
            Field[] fields = Class.forName(daoClass.getName() + "$Properties", true, daoClass.getClassLoader())
                    .getFields();
            properties = new Property[fields.length];
            for (Field field : fields) {
                Property property = (Property) field.get(null);
                properties[property.ordinal] = property;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Not a DAO class: " + daoClass, e);
        }
    }

    @Override
    public DaoConfig clone() {
        try {
            return (DaoConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
