/*
 * Maps asset rows in the DB_CA_ASSETS table to DbCaAssets objects on top of greenDAO's
 * AbstractDao. The base class calls the bind methods to fill its cached insert, update and delete
 * statements, and it calls the readEntity methods to turn cursor rows back into objects. Every
 * bind position and cursor offset follows the column order declared in Properties and createTable,
 * so they must all change together. Besides the inherited API, selectByKey and deleteByKey take
 * the int primary key directly. createTable builds the table with an autoincrement id, five
 * single-column indexes and a unique (HASH_ID, OWNERID) pair.
 */
package com.ralrelix.didi.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DB_CA_ASSETS".
*/
public class DbCaAssetsDao extends AbstractDao<DbCaAssets> {

    public static final String TABLENAME = "DB_CA_ASSETS";

    /**
     * Properties of entity DbCaAssets.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 7 give each column's position in the bind methods and its cursor offset in
         * readEntity. Only Id is flagged as primary key and autoincrement.
         */
        public final static Property Id = new Property(0, int.class, "id", true, true, "ID");
        public final static Property Hash_id = new Property(1, long.class, "hash_id", false, false, "HASH_ID");
        public final static Property Taken_timestamp = new Property(2, long.class, "taken_timestamp", false, false, "TAKEN_TIMESTAMP");
        public final static Property Type = new Property(3, short.class, "type", false, false, "TYPE");
        public final static Property On_cloude = new Property(4, short.class, "on_cloude", false, false, "ON_CLOUDE");
        public final static Property Library_file = new Property(5, String.class, "library_file", false, false, "LIBRARY_FILE");
        public final static Property Library_thumbnail = new Property(6, String.class, "library_thumbnail", false, false, "LIBRARY_THUMBNAIL");
        public final static Property Ownerid = new Property(7, long.class, "ownerid", false, false, "OWNERID");
    };


    public DbCaAssetsDao(DaoConfig config) {
        super(config);
    }
    
    public DbCaAssetsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is reused for every index below. With ifNotExists true, the whole method
        // can run again on an existing schema without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'DB_CA_ASSETS' (" + //
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "'HASH_ID' INTEGER NOT NULL ," + // 1: hash_id
                "'TAKEN_TIMESTAMP' INTEGER NOT NULL ," + // 2: taken_timestamp
                "'TYPE' INTEGER NOT NULL ," + // 3: type
                "'ON_CLOUDE' INTEGER NOT NULL ," + // 4: on_cloude
                "'LIBRARY_FILE' TEXT," + // 5: library_file
                "'LIBRARY_THUMBNAIL' TEXT," + // 6: library_thumbnail
                "'OWNERID' INTEGER NOT NULL );"); // 7: ownerid
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_DB_CA_ASSETS_HASH_ID ON DB_CA_ASSETS" +
                " (HASH_ID);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_DB_CA_ASSETS_TAKEN_TIMESTAMP ON DB_CA_ASSETS" +
                " (TAKEN_TIMESTAMP);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_DB_CA_ASSETS_TYPE ON DB_CA_ASSETS" +
                " (TYPE);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_DB_CA_ASSETS_ON_CLOUDE ON DB_CA_ASSETS" +
                " (ON_CLOUDE);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_DB_CA_ASSETS_OWNERID ON DB_CA_ASSETS" +
                " (OWNERID);");
        // This index is unique over the pair, so SQLite rejects a second row with the same hash_id
        // and ownerid. The same hash_id under a different owner is still allowed.
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_DB_CA_ASSETS_HASH_ID_OWNERID ON DB_CA_ASSETS" +
                " (HASH_ID,OWNERID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DB_CA_ASSETS'";
        db.execSQL(sql);
    }

	public DbCaAssets selectByKey(int in_id) {
        // Reuses greenDAO's select-by-primary-key SQL, whose single placeholder receives the id as
        // text through rawQuery's selection arguments; for example, id 42 is passed as "42".
        String sql = statements.getSelectByKey();
		String[] keyArray = {new StringBuilder().append(in_id).toString()};
		Cursor cursor = db.rawQuery(sql,keyArray);
		// Closes the cursor and returns the entity that readEntity builds from the matching row,
		// or null when no row has that id.
		return loadUniqueAndCloseCursor(cursor);
    }

	public void deleteByKey(int in_id) {
		// The delete statement is cached and shared, so binding and executing both happen while
		// holding its monitor; otherwise another thread could rebind it between the two calls.
		SQLiteStatement stmt = statements.getDeleteStatement();
		// When this thread already holds the database lock, for example inside a caller's
		// transaction, the delete joins that work. Otherwise it runs in its own transaction.
		if (db.isDbLockedByCurrentThread()) {
			synchronized (stmt) {
				bindPkValues(stmt, in_id);
				stmt.execute();
			}
		} else {
			db.beginTransaction();
			try {
				synchronized (stmt) {
					bindPkValues(stmt, in_id);
					stmt.execute();
				}
				db.setTransactionSuccessful();
			} finally {
				// Running in finally ends the transaction on every path; if execute threw before
				// setTransactionSuccessful, the delete is rolled back.
				db.endTransaction();
			}
		}
	}
	
	protected void bindPkValues(SQLiteStatement stmt, int in_id) {
		// The delete statement's only placeholder is the ID key.
		stmt.bindLong(1, in_id);
	}

    /** @inheritdoc */
    @Override
    protected void bindInsertValues(SQLiteStatement stmt, DbCaAssets entity) {
        // Clearing first matters because the two text columns are bound only when non-null and an
        // unbound placeholder is NULL. Without it, a null field would reuse the previous entity's
        // string.
        stmt.clearBindings();
        // The id is bound explicitly at position 1, so this path writes the caller's id instead of
        // letting SQLite assign one.
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getHash_id());
        stmt.bindLong(3, entity.getTaken_timestamp());
        stmt.bindLong(4, entity.getType());
        stmt.bindLong(5, entity.getOn_cloude());
 
        String library_file = entity.getLibrary_file();
        if (library_file != null) {
            stmt.bindString(6, library_file);
        }
 
        String library_thumbnail = entity.getLibrary_thumbnail();
        if (library_thumbnail != null) {
            stmt.bindString(7, library_thumbnail);
        }
        stmt.bindLong(8, entity.getOwnerid());
    }

    /** @inheritdoc */
    @Override
    protected void bindInsertWithoutAutoIncColsValues(SQLiteStatement stmt, DbCaAssets entity) {
        stmt.clearBindings();
        // The autoincrement id is left out, so every column shifts down one position and SQLite
        // picks the id.
        int index = 1;
        stmt.bindLong(index++, entity.getHash_id());
        stmt.bindLong(index++, entity.getTaken_timestamp());
        stmt.bindLong(index++, entity.getType());
        stmt.bindLong(index++, entity.getOn_cloude());
 
        String library_file = entity.getLibrary_file();
        if (library_file != null) {
            stmt.bindString(index, library_file);
        }
        // The index advances even when the string is null so that later columns stay aligned. With
        // library_file null, position 5 stays NULL, library_thumbnail goes to 6 and ownerid to 7.
        index++;
 
        String library_thumbnail = entity.getLibrary_thumbnail();
        if (library_thumbnail != null) {
            stmt.bindString(index, library_thumbnail);
        }
        index++;
        stmt.bindLong(index++, entity.getOwnerid());
    }

    /** @inheritdoc */
    @Override
    protected void bindDeleteValues(SQLiteStatement stmt, DbCaAssets entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
    }

    /** @inheritdoc */
    @Override
    protected void bindUpdateValues(SQLiteStatement stmt, DbCaAssets entity) {
        stmt.clearBindings();
        int index = 1;
        stmt.bindLong(index++, entity.getId());
        stmt.bindLong(index++, entity.getHash_id());
        stmt.bindLong(index++, entity.getTaken_timestamp());
        stmt.bindLong(index++, entity.getType());
        stmt.bindLong(index++, entity.getOn_cloude());
 
        String library_file = entity.getLibrary_file();
        if (library_file != null) {
            stmt.bindString(index, library_file);
        }
        index++;
 
        String library_thumbnail = entity.getLibrary_thumbnail();
        if (library_thumbnail != null) {
            stmt.bindString(index, library_thumbnail);
        }
        index++;
        stmt.bindLong(index++, entity.getOwnerid());
        // After the eight column values, getBackupId() is bound last as the ninth value; the
        // update statement's placeholders must follow this same order.
        stmt.bindLong(index++, entity.getBackupId());
    }

    /** @inheritdoc */
    @Override
    public DbCaAssets readEntity(Cursor cursor, int offset) {
        // Each offset is the column ordinal added to offset, so the same code reads rows whose
        // columns start at a position other than 0. type and on_cloude are read with getShort,
        // which narrows stored values outside the short range.
        DbCaAssets entity = new DbCaAssets( //
            cursor.getInt(offset + 0), // id
            cursor.getLong(offset + 1), // hash_id
            cursor.getLong(offset + 2), // taken_timestamp
            cursor.getShort(offset + 3), // type
            cursor.getShort(offset + 4), // on_cloude
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // library_file
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // library_thumbnail
            cursor.getLong(offset + 7) // ownerid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DbCaAssets entity, int offset) {
        // Refills an existing entity in place with the same column mapping as the constructor path
        // above; the two must stay in step.
        entity.setId(cursor.getInt(offset + 0));
        entity.setHash_id(cursor.getLong(offset + 1));
        entity.setTaken_timestamp(cursor.getLong(offset + 2));
        entity.setType(cursor.getShort(offset + 3));
        entity.setOn_cloude(cursor.getShort(offset + 4));
        entity.setLibrary_file(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLibrary_thumbnail(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOwnerid(cursor.getLong(offset + 7));
     }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the inherited update methods run for this entity.
        return true;
    }
    
}
