/*
 * Stores and reads module manifest records in the `mpp_manifest` table of one Room database.
 * Writes go through two adapters and one shared DELETE statement, all built in the constructor,
 * and each write runs in its own transaction. Reads bind their filter arguments into a pooled
 * `RoomSQLiteQuery` and run `SELECT *`. Every cursor row is then mapped to an `MppManifest`: the
 * 1/0 `builtIn` column becomes a boolean and the two map columns are parsed back through
 * `MapTypeConverter`. The two `Flow` methods keep their bound statement for the life of the flow
 * and re-run it whenever the table changes. The blocking methods first assert that no suspending
 * Room transaction is active on the calling thread.
 */
package com.ixmeto.offlinemodule.internal.data.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.CoroutinesRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixmeto.offlinemodule.internal.data.convert.MapTypeConverter;
import com.ixmeto.offlinemodule.internal.data.model.MppManifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Implements `MppManifestDao` for the single `RoomDatabase` passed to the constructor. Every
 * adapter, statement and cursor in this class is tied to that database.
 */
@SuppressWarnings("unchecked")
public final class MppManifestDao_Impl implements MppManifestDao {
  /**
   * Database that runs every statement, transaction and cursor here. Writes to `mpp_manifest`
   * through it are what cause the `Flow` queries below to re-run.
   */
  private final RoomDatabase __db;

  /**
   * One converter instance serves both directions: `fromMap` turns `resourceMap` and `ruleMap`
   * into strings on insert, and `toMap` parses them back on every read. The two directions must
   * agree on a format, or stored maps will not round-trip.
   */
  private final MapTypeConverter __mapTypeConverter = new MapTypeConverter();

  /**
   * Writes one row per `MppManifest` with the INSERT OR REPLACE statement from `createQuery`.
   * `insert(...)` reuses it for a single object and for each element of a list.
   */
  private final EntityInsertionAdapter<MppManifest> __insertionAdapterOfMppManifest;

  /**
   * Deletes rows by matching the env, moduleId and md5 of the given object. None of the object's
   * other fields take part in the match.
   */
  private final EntityDeletionOrUpdateAdapter<MppManifest> __deletionAdapterOfMppManifest;

  /**
   * Shared statement behind `deleteBuiltIn`. It must be taken with `acquire` and handed back with
   * `release` on every call, including calls that throw.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBuiltIn;

  /**
   * Only builds the adapter and statement objects and keeps the database reference. No SQL is
   * executed here.
   */
  public MppManifestDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMppManifest = new EntityInsertionAdapter<MppManifest>(__db) {
      @Override
      public String createQuery() {
        // On a conflict with a uniqueness constraint of the table's schema, OR REPLACE makes
        // SQLite delete the old row and insert this one. Re-inserting an existing manifest
        // therefore overwrites all eleven columns instead of failing.
        return "INSERT OR REPLACE INTO `mpp_manifest` (`builtIn`,`env`,`moduleId`,`downloadPath`,`md5`,`version`,`entryUrl`,`upgradeStrategy`,`changelog`,`resourceMap`,`ruleMap`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MppManifest value) {
        // The boolean is stored as an integer: `true` binds 1 and `false` binds 0. The reads turn
        // any nonzero value back into `true`, and `deleteBuiltIn` relies on 0 meaning `false`.
        stmt.bindLong(1, value.getBuiltIn() ? 1L : 0L);
        // A null string is bound as SQL NULL rather than as text. The readers check `isNull`
        // first, so a null field comes back as null rather than as a string.
        if (value.getEnv() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEnv());
        }
        if (value.getModuleId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getModuleId());
        }
        if (value.getDownloadPath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDownloadPath());
        }
        if (value.getMd5() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMd5());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getVersion());
        }
        if (value.getEntryUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getEntryUrl());
        }
        // `upgradeStrategy` is a primitive int and cannot be null, so it is always bound. It is
        // widened to long for `bindLong`.
        stmt.bindLong(8, value.getUpgradeStrategy());
        if (value.getChangelog() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getChangelog());
        }
        // The map is serialized before binding. If the converter returns null, the column gets SQL
        // NULL instead of a string.
        final String _tmp = __mapTypeConverter.fromMap(value.getResourceMap());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
        // `ruleMap` goes through the same converter as `resourceMap` and fills the last
        // placeholder, number 11.
        final String _tmp_1 = __mapTypeConverter.fromMap(value.getRuleMap());
        if (_tmp_1 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfMppManifest = new EntityDeletionOrUpdateAdapter<MppManifest>(__db) {
      @Override
      public String createQuery() {
        // In SQL, a comparison with NULL is never true. If any of env, moduleId or md5 is null on
        // the passed object, this statement deletes nothing.
        return "DELETE FROM `mpp_manifest` WHERE `env` = ? AND `moduleId` = ? AND `md5` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MppManifest value) {
        if (value.getEnv() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getEnv());
        }
        if (value.getModuleId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getModuleId());
        }
        if (value.getMd5() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMd5());
        }
      }
    };
    this.__preparedStmtOfDeleteBuiltIn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose `builtIn` column is 0, which is how `insert` stores `false`.
        // Rows stored with 1 stay. Example: with rows (builtIn 1, module A) and (builtIn 0, module
        // B), only the row for A remains.
        final String _query = "DELETE FROM mpp_manifest WHERE builtIn = 0";
        return _query;
      }
    };
  }

  /**
   * Writes one manifest in its own transaction, replacing any row it conflicts with.
   */
  @Override
  public void insert(final MppManifest manifest) {
    // Throws if the calling thread is inside a suspending Room transaction, where this blocking
    // call is not allowed. Every blocking method here makes the same check before touching the
    // database.
    __db.assertNotSuspendingTransaction();
    // The transaction commits only if `setTransactionSuccessful` runs. If the insert throws,
    // `endTransaction` rolls it back and the table is unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMppManifest.insert(manifest);
      __db.setTransactionSuccessful();
    } finally {
      // Runs in `finally` so the transaction is always closed, even when the insert throws.
      __db.endTransaction();
    }
  }

  /**
   * Inserts every element in one transaction. A failure partway through rolls back the rows
   * already written by this call, and an empty list commits a transaction that changes nothing.
   */
  @Override
  public void insert(final List<MppManifest> manifest) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Rows are written in list order. Under OR REPLACE, a later element that conflicts with an
      // earlier one in the same list overwrites it.
      __insertionAdapterOfMppManifest.insert(manifest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the rows matching the manifest's env, moduleId and md5 in a transaction. The adapter
   * returns the number of rows deleted, but this method discards it, so a caller cannot tell
   * whether any row existed.
   */
  @Override
  public void delete(final MppManifest manifest) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMppManifest.handle(manifest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every non-built-in row in one statement and one transaction. Rows with `builtIn` 1 are
   * untouched.
   */
  @Override
  public void deleteBuiltIn() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins. It is released only after
    // `endTransaction` in `finally`, so it is given back whether the delete succeeds or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBuiltIn.acquire();
    __db.beginTransaction();
    try {
      // Returns the number of deleted rows, which is ignored. Deleting from a table with no
      // matching rows is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBuiltIn.release(_stmt);
    }
  }

  /**
   * Returns all rows for one module in one env, highest `version` first. Rows for the same module
   * in other envs are excluded.
   */
  @Override
  public List<MppManifest> getSpecifiedModule(final String module, final String env) {
    // `version` is bound and read as a string. Under text comparison, descending order puts "9"
    // ahead of "10", because '9' sorts after '1'.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? order by version desc";
    // Takes a query object from Room's pool, sized for two arguments. It must go back through
    // `release` once the cursor is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null module binds SQL NULL, and `moduleId = NULL` matches no row, so the result is then an
    // empty list. The same holds for a null env.
    if (module == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, module);
    }
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    // Checked before any database work, so a misuse fails without opening a cursor.
    __db.assertNotSuspendingTransaction();
    // Runs the bound query and returns a cursor that this method must close itself.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, instead of assuming the
      // order of `SELECT *`. `getColumnIndexOrThrow` fails at once if the table lacks one of these
      // columns.
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      // The list is presized to the row count. No matches give an empty list, never null.
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        // Reads the stored integer and treats any nonzero value as `true`. For example, 1 gives
        // `true` and 0 gives `false`.
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpEnv;
        // Each nullable text column is checked with `isNull` before `getString`, so a NULL cell
        // becomes a Java null.
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        // Read without a null check because the model field is a primitive int.
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        // `toMap` is called even when the cell was NULL, so what a missing map becomes is decided
        // by the converter.
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
        // The constructor arguments follow the same column order as the INSERT statement: builtIn,
        // env, moduleId, downloadPath, md5, version, entryUrl, upgradeStrategy, changelog,
        // resourceMap, ruleMap.
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed first, then the query object goes back to the pool. After `release`,
      // the pool may hand the object to another query, so it must not be touched again.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same filter and order as `getSpecifiedModule`, but it returns a `Flow` that emits a fresh list
   * at first collection and again after each change to `mpp_manifest`.
   */
  @Override
  public Flow<List<MppManifest>> getSpecifiedModuleFlow(final String module, final String env) {
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? order by version desc";
    // The arguments are bound once, here, when the flow is created. Every re-run of the flow uses
    // these same values for module and env.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (module == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, module);
    }
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    // The table list tells Room which table to watch. Any write to `mpp_manifest`, even for
    // another module, re-runs the query and emits the whole list again. The `false` flag means the
    // query is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"mpp_manifest"}, new Callable<List<MppManifest>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<MppManifest> call() throws Exception {
        // Unlike the blocking readers, each run opens a new cursor over the shared statement and
        // does not release the statement afterward.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
          final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
          final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
          final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
          final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
          final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
          final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
          final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
          final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MppManifest _item;
            final boolean _tmpBuiltIn;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
            _tmpBuiltIn = _tmp != 0;
            final String _tmpEnv;
            if (_cursor.isNull(_cursorIndexOfEnv)) {
              _tmpEnv = null;
            } else {
              _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
            }
            final String _tmpModuleId;
            if (_cursor.isNull(_cursorIndexOfModuleId)) {
              _tmpModuleId = null;
            } else {
              _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
            }
            final String _tmpDownloadPath;
            if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
              _tmpDownloadPath = null;
            } else {
              _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
            }
            final String _tmpMd5;
            if (_cursor.isNull(_cursorIndexOfMd5)) {
              _tmpMd5 = null;
            } else {
              _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            }
            final String _tmpVersion;
            if (_cursor.isNull(_cursorIndexOfVersion)) {
              _tmpVersion = null;
            } else {
              _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            }
            final String _tmpEntryUrl;
            if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
              _tmpEntryUrl = null;
            } else {
              _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
            }
            final int _tmpUpgradeStrategy;
            _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
            final String _tmpChangelog;
            if (_cursor.isNull(_cursorIndexOfChangelog)) {
              _tmpChangelog = null;
            } else {
              _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
            }
            final Map<String, String> _tmpResourceMap;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfResourceMap)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
            }
            _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
            final Map<String, String> _tmpRuleMap;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfRuleMap)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
            }
            _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
            _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The statement stays bound for the next run.
          _cursor.close();
        }
      }
    });
  }

  /**
   * Returns the rows of one module across every env, ordered only by `version`.
   */
  @Override
  public List<MppManifest> getAllSpecifiedModule(final String module) {
    // With no env filter, rows from different envs that share a version are not ordered relative
    // to each other.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? order by version desc";
    // One placeholder, so the pooled query object is sized for a single argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null module matches nothing under `moduleId = NULL`, so the method returns an empty list.
    if (module == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, module);
    }
    __db.assertNotSuspendingTransaction();
    // The column lookup and row mapping that follow are the same as in the other readers, so the
    // model is built identically whichever query finds the row.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpEnv;
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Same cleanup order as the other blocking readers: close the cursor, then return the query
      // object to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the rows matching one module, env and md5 exactly.
   */
  @Override
  public List<MppManifest> getSpecifiedModuleByMd5(final String module, final String env, final String md5) {
    // This query has no ORDER BY, so the order of several matching rows is left to SQLite.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? and md5 = ?";
    // Three placeholders are bound, in the order module, env, md5.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (module == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, module);
    }
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    _argIndex = 3;
    // A null md5 binds SQL NULL and matches no row, even one whose md5 column is NULL.
    if (md5 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, md5);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      // Each row is mapped with the same rules as the other readers: nonzero builtIn means `true`,
      // NULL text becomes null, and both map columns go through `toMap`.
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpEnv;
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      // Returns an empty list when no row matches; it never returns null.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the rows for one module, env and version.
   */
  @Override
  public List<MppManifest> getSpecifiedModuleByVersion(final String module, final String env,
      final String version) {
    // Every returned row has the same version, so ORDER BY version gives no defined order among
    // them.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? and version = ? order by version desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (module == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, module);
    }
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    // The version is bound as text and compared as text. For example, "1.0" does not match a
    // stored "1.00".
    _argIndex = 3;
    if (version == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, version);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      // Presized to the number of matching rows.
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpEnv;
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
        // Built from the current row; the cursor then advances and the same indexes are reused for
        // the next row.
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same filter as `getSpecifiedModuleByVersion`, plus a match on the `builtIn` flag.
   */
  @Override
  public List<MppManifest> getSpecifiedModuleByVersionAndBuiltIn(final String moduleId,
      final String env, final String version, final boolean builtIn) {
    // Four placeholders, bound in order: moduleId, env, version, builtIn.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? and version = ? and builtIn = ? order by version desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (moduleId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, moduleId);
    }
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    _argIndex = 3;
    if (version == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, version);
    }
    _argIndex = 4;
    // The boolean is bound with the same 1/0 encoding used by `insert`. `true` matches rows stored
    // as 1 and `false` matches rows stored as 0.
    _statement.bindLong(_argIndex, builtIn ? 1L : 0L);
    __db.assertNotSuspendingTransaction();
    // Queried only after all four arguments are bound. An unbound placeholder would be treated as
    // NULL and match nothing.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpEnv;
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      // Returns only rows whose stored flag equals the requested `builtIn`.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * `Flow` version of `getSpecifiedModuleByVersion`. It re-queries and emits the full list each
   * time `mpp_manifest` changes.
   */
  @Override
  public Flow<List<MppManifest>> getSpecifiedModuleByVersionFlow(final String module,
      final String env, final String version) {
    // Since all returned rows share one version, the ORDER BY here does not order them either.
    final String _sql = "SELECT * FROM mpp_manifest WHERE moduleId = ? and env = ? and version = ? order by version desc";
    // The query object is acquired and bound once and then owned by the callable below until that
    // callable is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (module == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, module);
    }
    _argIndex = 2;
    if (env == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, env);
    }
    _argIndex = 3;
    if (version == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, version);
    }
    // Re-runs after every write to the watched table, including writes that do not touch this
    // module, env or version. The list can therefore repeat unchanged.
    return CoroutinesRoom.createFlow(__db, false, new String[]{"mpp_manifest"}, new Callable<List<MppManifest>>() {
      @Override
      protected void finalize() {
        // Returns the shared query object to the pool when the callable is collected. Each run
        // does not do this, because later runs need the bound statement.
        _statement.release();
      }

      @Override
      public List<MppManifest> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
          final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
          final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
          final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
          final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
          final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
          final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
          final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
          final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
          final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MppManifest _item;
            final boolean _tmpBuiltIn;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
            _tmpBuiltIn = _tmp != 0;
            final String _tmpEnv;
            if (_cursor.isNull(_cursorIndexOfEnv)) {
              _tmpEnv = null;
            } else {
              _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
            }
            final String _tmpModuleId;
            if (_cursor.isNull(_cursorIndexOfModuleId)) {
              _tmpModuleId = null;
            } else {
              _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
            }
            final String _tmpDownloadPath;
            if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
              _tmpDownloadPath = null;
            } else {
              _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
            }
            final String _tmpMd5;
            if (_cursor.isNull(_cursorIndexOfMd5)) {
              _tmpMd5 = null;
            } else {
              _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
            }
            final String _tmpVersion;
            if (_cursor.isNull(_cursorIndexOfVersion)) {
              _tmpVersion = null;
            } else {
              _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            }
            final String _tmpEntryUrl;
            if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
              _tmpEntryUrl = null;
            } else {
              _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
            }
            final int _tmpUpgradeStrategy;
            _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
            final String _tmpChangelog;
            if (_cursor.isNull(_cursorIndexOfChangelog)) {
              _tmpChangelog = null;
            } else {
              _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
            }
            final Map<String, String> _tmpResourceMap;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfResourceMap)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
            }
            _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
            final Map<String, String> _tmpRuleMap;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfRuleMap)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
            }
            _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
            _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes this run's cursor but keeps the statement for the next invalidation.
          _cursor.close();
        }
      }
    });
  }

  /**
   * Returns every row of every module and env, highest `version` first by text order.
   */
  @Override
  public List<MppManifest> getAll() {
    final String _sql = "SELECT * FROM mpp_manifest order by version desc";
    // The query has no placeholders, so the pooled object is acquired with zero arguments and
    // nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfEnv = CursorUtil.getColumnIndexOrThrow(_cursor, "env");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "moduleId");
      final int _cursorIndexOfDownloadPath = CursorUtil.getColumnIndexOrThrow(_cursor, "downloadPath");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfEntryUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "entryUrl");
      final int _cursorIndexOfUpgradeStrategy = CursorUtil.getColumnIndexOrThrow(_cursor, "upgradeStrategy");
      final int _cursorIndexOfChangelog = CursorUtil.getColumnIndexOrThrow(_cursor, "changelog");
      final int _cursorIndexOfResourceMap = CursorUtil.getColumnIndexOrThrow(_cursor, "resourceMap");
      final int _cursorIndexOfRuleMap = CursorUtil.getColumnIndexOrThrow(_cursor, "ruleMap");
      // With an empty table, the loop does not run and an empty list is returned.
      final List<MppManifest> _result = new ArrayList<MppManifest>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpEnv;
        if (_cursor.isNull(_cursorIndexOfEnv)) {
          _tmpEnv = null;
        } else {
          _tmpEnv = _cursor.getString(_cursorIndexOfEnv);
        }
        final String _tmpModuleId;
        if (_cursor.isNull(_cursorIndexOfModuleId)) {
          _tmpModuleId = null;
        } else {
          _tmpModuleId = _cursor.getString(_cursorIndexOfModuleId);
        }
        final String _tmpDownloadPath;
        if (_cursor.isNull(_cursorIndexOfDownloadPath)) {
          _tmpDownloadPath = null;
        } else {
          _tmpDownloadPath = _cursor.getString(_cursorIndexOfDownloadPath);
        }
        final String _tmpMd5;
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _tmpMd5 = null;
        } else {
          _tmpMd5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpEntryUrl;
        if (_cursor.isNull(_cursorIndexOfEntryUrl)) {
          _tmpEntryUrl = null;
        } else {
          _tmpEntryUrl = _cursor.getString(_cursorIndexOfEntryUrl);
        }
        final int _tmpUpgradeStrategy;
        _tmpUpgradeStrategy = _cursor.getInt(_cursorIndexOfUpgradeStrategy);
        final String _tmpChangelog;
        if (_cursor.isNull(_cursorIndexOfChangelog)) {
          _tmpChangelog = null;
        } else {
          _tmpChangelog = _cursor.getString(_cursorIndexOfChangelog);
        }
        final Map<String, String> _tmpResourceMap;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfResourceMap)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfResourceMap);
        }
        _tmpResourceMap = __mapTypeConverter.toMap(_tmp_1);
        final Map<String, String> _tmpRuleMap;
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRuleMap)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfRuleMap);
        }
        _tmpRuleMap = __mapTypeConverter.toMap(_tmp_2);
        _item = new MppManifest(_tmpBuiltIn,_tmpEnv,_tmpModuleId,_tmpDownloadPath,_tmpMd5,_tmpVersion,_tmpEntryUrl,_tmpUpgradeStrategy,_tmpChangelog,_tmpResourceMap,_tmpRuleMap);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cleanup still runs if mapping a row throws, for example inside `toMap`.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list: this DAO needs no converter instances from the database, because it
   * creates its own `MapTypeConverter` in a field.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
