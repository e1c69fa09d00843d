/*
 * Room's concrete database for two manifest tables, at schema version 1. createOpenHelper builds a
 * RoomOpenHelper whose delegate creates, drops and validates the tables and stores the identity
 * hash. Room compares that hash on open to tell whether the file matches this schema. The two DAO
 * getters each create one implementation lazily, shared by all callers, and clearAllTables empties
 * both tables in a single transaction.
 */
package com.ixmeto.offlinemodule.internal.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ixmeto.offlinemodule.internal.data.dao.AppManifestDao;
import com.ixmeto.offlinemodule.internal.data.dao.AppManifestDao_Impl;
import com.ixmeto.offlinemodule.internal.data.dao.MppManifestDao;
import com.ixmeto.offlinemodule.internal.data.dao.MppManifestDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of AppDatabase, found by Room.databaseBuilder through the _Impl suffix. The
 * schema is the one the two DAO _Impl files read and write: camelCase columns, maps stored as text
 * by MapTypeConverter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // volatile lets the unsynchronized first check in mppManifestDao see a fully built instance that
  // was published inside the lock.
  private volatile MppManifestDao _mppManifestDao;

  private volatile AppManifestDao _appManifestDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 1 is the schema version. A stored database at another version needs a migration or a
    // destructive-fallback setting from the builder before it opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // The key is env, moduleId and md5 together, so one module can have several rows that
        // differ in env or md5. downloadPath, changelog, resourceMap and ruleMap are the only
        // nullable columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `mpp_manifest` (`builtIn` INTEGER NOT NULL, `env` TEXT NOT NULL, `moduleId` TEXT NOT NULL, `downloadPath` TEXT, `md5` TEXT NOT NULL, `version` TEXT NOT NULL, `entryUrl` TEXT NOT NULL, `upgradeStrategy` INTEGER NOT NULL, `changelog` TEXT, `resourceMap` TEXT, `ruleMap` TEXT, PRIMARY KEY(`env`, `moduleId`, `md5`))");
        // builtIn is part of the key, so the same name and version can exist once with each
        // builtIn value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `app_manifest` (`builtIn` INTEGER NOT NULL, `name` TEXT NOT NULL, `version` TEXT NOT NULL, `logo` TEXT, `launchCover` TEXT, `onlineEntries` TEXT, PRIMARY KEY(`name`, `version`, `builtIn`))");
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        // Recording IDENTITY_HASH lets later opens check that the file was written for this
        // schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Room calls this on a destructive migration and creates the tables again afterwards; the
        // callbacks are told only once both tables are gone.
        db.execSQL("DROP TABLE IF EXISTS `mpp_manifest`");
        db.execSQL("DROP TABLE IF EXISTS `app_manifest`");
        // The callback list is read into a local once, so the loop walks a single, fixed list
        // reference.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase and the invalidation tracker are set up before the user onOpen callbacks, so
        // those callbacks already see a working database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Removes full-text-search sync triggers before a migration runs; this schema declares no
        // FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Expected columns come from the entity definitions: name, SQLite type, a not-null flag,
        // and the 1-based primary key position, with 0 for columns outside the key (env 1,
        // moduleId 2, md5 3).
        final HashMap<String, TableInfo.Column> _columnsMppManifest = new HashMap<String, TableInfo.Column>(11);
        _columnsMppManifest.put("builtIn", new TableInfo.Column("builtIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMppManifest.put("env", new TableInfo.Column("env", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMppManifest.put("moduleId", new TableInfo.Column("moduleId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMppManifest.put("downloadPath", new TableInfo.Column("downloadPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMppManifest.put("md5", new TableInfo.Column("md5", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMppManifest.put("version", new TableInfo.Column("version", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMppManifest.put("entryUrl", new TableInfo.Column("entryUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMppManifest.put("upgradeStrategy", new TableInfo.Column("upgradeStrategy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMppManifest.put("changelog", new TableInfo.Column("changelog", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMppManifest.put("resourceMap", new TableInfo.Column("resourceMap", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMppManifest.put("ruleMap", new TableInfo.Column("ruleMap", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected shape includes empty sets of foreign keys and indices.
        final TableInfo _infoMppManifest = new TableInfo("mpp_manifest", _columnsMppManifest, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        // TableInfo.read inspects the table as it exists in the file; a missing table reads as
        // having no columns, so the comparison fails.
        final TableInfo _existingMppManifest = TableInfo.read(db, "mpp_manifest");
        // A mismatch stops Room from opening the database, and this message names the entity and
        // shows both shapes.
        if (!_infoMppManifest.equals(_existingMppManifest)) {
          return new RoomOpenHelper.ValidationResult(false, "mpp_manifest(com.ixmeto.offlinemodule.internal.data.model.MppManifest).\n"
                  + " Expected:\n" + _infoMppManifest + "\n"
                  + " Found:\n" + _existingMppManifest);
        }
        // For app_manifest the key order is name 1, version 2, builtIn 3, matching the PRIMARY KEY
        // clause in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsAppManifest = new HashMap<String, TableInfo.Column>(6);
        _columnsAppManifest.put("builtIn", new TableInfo.Column("builtIn", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppManifest.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppManifest.put("version", new TableInfo.Column("version", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppManifest.put("logo", new TableInfo.Column("logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppManifest.put("launchCover", new TableInfo.Column("launchCover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAppManifest.put("onlineEntries", new TableInfo.Column("onlineEntries", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoAppManifest = new TableInfo("app_manifest", _columnsAppManifest, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingAppManifest = TableInfo.read(db, "app_manifest");
        if (!_infoAppManifest.equals(_existingAppManifest)) {
          return new RoomOpenHelper.ValidationResult(false, "app_manifest(com.ixmeto.offlinemodule.internal.data.model.AppManifest).\n"
                  + " Expected:\n" + _infoAppManifest + "\n"
                  + " Found:\n" + _existingAppManifest);
        }
        // Both tables matched, so the open goes ahead.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, LEGACY_HASH);
    // The file name and the SQLite helper factory come from the builder's configuration, so the
    // actual SQLite implementation can be swapped.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Must equal the hash written into room_master_table by createAllTables; a schema change gives a
  // different value, and Room then treats the stored file as out of date.
  private static final String IDENTITY_HASH = "5d1c7a3be0f2b4c8a96e17d3f0b2c4a1";

  // Accepted as an older form of the identity hash when existing files are checked.
  private static final String LEGACY_HASH = "9b0e4f6a2c8d1e3f5a7b9c0d2e4f6a8b";

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Both tables are watched for change notifications; there are no shadow tables or views to
    // map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mpp_manifest", "app_manifest");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so a failure leaves both tables as they were.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `mpp_manifest`");
      _db.execSQL("DELETE FROM `app_manifest`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the transaction ends, a full WAL checkpoint moves the changes into the main file.
      // VACUUM then shrinks the file, but only when no outer transaction is still open, because
      // SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO lists the type converters it needs, so Room can check that the builder supplied
    // them.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MppManifestDao.class, MppManifestDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AppManifestDao.class, AppManifestDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Version 1 has no auto-migrations, so both this set and the list below stay empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public MppManifestDao mppManifestDao() {
    // Double-checked locking. Once the DAO exists, the fast path skips the lock. Inside the lock
    // the null test is repeated, because another thread may have created the DAO while this one
    // waited.
    if (_mppManifestDao != null) {
      return _mppManifestDao;
    } else {
      synchronized(this) {
        if(_mppManifestDao == null) {
          _mppManifestDao = new MppManifestDao_Impl(this);
        }
        return _mppManifestDao;
      }
    }
  }

  @Override
  public AppManifestDao appManifestDao() {
    // The same pattern for the app manifest DAO, so each database instance holds at most one of
    // each DAO.
    if (_appManifestDao != null) {
      return _appManifestDao;
    } else {
      synchronized(this) {
        if(_appManifestDao == null) {
          _appManifestDao = new AppManifestDao_Impl(this);
        }
        return _appManifestDao;
      }
    }
  }
}
