/*
 * Room data-access implementation for the app_manifest table: it writes AppManifest rows, deletes
 * them by two filters, and reads them back either once or as a Flow. Each AppManifest maps to six
 * columns, with builtIn stored as 0/1 and onlineEntries stored as the text produced by
 * MapTypeConverter, which the same converter turns back into a map on read. Writes and deletes
 * each run in their own transaction on the shared RoomDatabase and must not be called from inside
 * a suspending Room transaction. Both queries use identical SQL and row mapping, so a column
 * change has to be made in bind and in both readers.
 */
package com.ixmeto.offlinemodule.internal.data.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ixmeto.offlinemodule.internal.data.convert.MapTypeConverter;
import com.ixmeto.offlinemodule.internal.data.model.AppManifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

public final class AppManifestDao_Impl implements AppManifestDao {
  /**
   * Database shared by every statement here; each write opens and ends its own transaction on it.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor; its bind order must match the column list in createQuery,
   * parameters 1 to 6.
   */
  private final EntityInsertionAdapter<AppManifest> __insertionAdapterOfAppManifest;

  /**
   * Turns onlineEntries into a single text column on insert and parses it back in both queries; it
   * is created here rather than supplied by the database.
   */
  private final MapTypeConverter __mapTypeConverter = new MapTypeConverter();

  /**
   * Compiled delete statements reused across calls through acquire/release instead of being
   * recompiled each time.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteInvalid;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBuiltIn;

  public AppManifestDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppManifest = new EntityInsertionAdapter<AppManifest>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that conflicts on a key or unique constraint is removed and the
        // new one written, so inserting the same manifest twice leaves one row.
        return "INSERT OR REPLACE INTO `app_manifest` (`builtIn`,`name`,`version`,`logo`,`launchCover`,`onlineEntries`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final AppManifest entity) {
        final int _tmp;
        // SQLite has no boolean type, so true is stored as 1 and false as 0; readers treat any
        // non-zero value as true.
        _tmp = entity.getBuiltIn() ? 1 : 0;
        statement.bindLong(1, _tmp);
        // Null string fields bind SQL NULL, because bindString does not take a null value.
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getVersion() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getVersion());
        }
        if (entity.getLogo() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLogo());
        }
        if (entity.getLaunchCover() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLaunchCover());
        }
        // The converter's output may itself be null; it is then stored as NULL and handed back to
        // toMap on read.
        final String _tmp_1 = __mapTypeConverter.fromMap(entity.getOnlineEntries());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
      }
    };
    this.__preparedStmtOfDeleteInvalid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose version or name differs from the arguments, keeping only the
        // given pair. Under SQL rules a NULL on either side makes != unknown, so rows with NULL
        // columns survive, and passing null for both arguments deletes nothing.
        final String _query = "DELETE FROM app_manifest WHERE version != ? or name != ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteBuiltIn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps rows stored with builtIn = 1 and drops all others.
        final String _query = "DELETE FROM app_manifest WHERE builtIn = 0";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AppManifest appManifest) {
    // Room rejects this blocking call when it is made inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // write back.
      __insertionAdapterOfAppManifest.insert(appManifest);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteInvalid(final String version, final String name) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared statement; parameters are rebound on every call, and it must be released
    // in finally so the next caller can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInvalid.acquire();
    if (version == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, version);
    }
    if (name == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, name);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released only after endTransaction, so the statement is not handed out again while the
      // delete may still be running.
      __preparedStmtOfDeleteInvalid.release(_stmt);
    }
  }

  @Override
  public void deleteBuiltIn() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBuiltIn.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBuiltIn.release(_stmt);
    }
  }

  @Override
  public List<AppManifest> queryAll(final String version, final String name) {
    // Exact match on both columns; a null argument binds NULL, and version = NULL is never true,
    // so the list is then empty. order by builtIn puts rows stored as 0 before rows stored as 1,
    // so index 0 is a non-built-in row whenever one exists.
    final String _sql = "SELECT * FROM app_manifest WHERE version = ? and name = ? order by builtIn";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (version == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, version);
    }
    if (name == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, name);
    }
    __db.assertNotSuspendingTransaction();
    // Runs on the calling thread; the cursor and the pooled query object are released in finally
    // even if mapping a row throws.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up by column name once per query, so the SELECT * column order does not
      // matter, but a missing column throws.
      final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
      final int _cursorIndexOfLaunchCover = CursorUtil.getColumnIndexOrThrow(_cursor, "launchCover");
      final int _cursorIndexOfOnlineEntries = CursorUtil.getColumnIndexOrThrow(_cursor, "onlineEntries");
      // Pre-sized from the row count; no matching rows give an empty list, never null.
      final List<AppManifest> _result = new ArrayList<AppManifest>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AppManifest _item;
        final boolean _tmpBuiltIn;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
        _tmpBuiltIn = _tmp != 0;
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpVersion;
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _tmpVersion = null;
        } else {
          _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
        }
        final String _tmpLogo;
        if (_cursor.isNull(_cursorIndexOfLogo)) {
          _tmpLogo = null;
        } else {
          _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
        }
        final String _tmpLaunchCover;
        if (_cursor.isNull(_cursorIndexOfLaunchCover)) {
          _tmpLaunchCover = null;
        } else {
          _tmpLaunchCover = _cursor.getString(_cursorIndexOfLaunchCover);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfOnlineEntries)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfOnlineEntries);
        }
        final Map<String, String> _tmpOnlineEntries;
        // Both NULL and stored text go through toMap; what a null becomes is up to the converter.
        _tmpOnlineEntries = __mapTypeConverter.toMap(_tmp_1);
        _item = new AppManifest(_tmpBuiltIn, _tmpName, _tmpVersion, _tmpLogo, _tmpLaunchCover, _tmpOnlineEntries);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<List<AppManifest>> queryAllFlow(final String version, final String name) {
    final String _sql = "SELECT * FROM app_manifest WHERE version = ? and name = ? order by builtIn";
    // Bound once here and reused on every emission, so the Flow always filters by the arguments of
    // this call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (version == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, version);
    }
    if (name == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, name);
    }
    // Room re-runs the callable each time a write invalidates the app_manifest table and emits the
    // fresh list; false means the read is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"app_manifest"}, new Callable<List<AppManifest>>() {
      @Override
      public List<AppManifest> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBuiltIn = CursorUtil.getColumnIndexOrThrow(_cursor, "builtIn");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfLogo = CursorUtil.getColumnIndexOrThrow(_cursor, "logo");
          final int _cursorIndexOfLaunchCover = CursorUtil.getColumnIndexOrThrow(_cursor, "launchCover");
          final int _cursorIndexOfOnlineEntries = CursorUtil.getColumnIndexOrThrow(_cursor, "onlineEntries");
          final List<AppManifest> _result = new ArrayList<AppManifest>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AppManifest _item;
            final boolean _tmpBuiltIn;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfBuiltIn);
            _tmpBuiltIn = _tmp != 0;
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final String _tmpVersion;
            if (_cursor.isNull(_cursorIndexOfVersion)) {
              _tmpVersion = null;
            } else {
              _tmpVersion = _cursor.getString(_cursorIndexOfVersion);
            }
            final String _tmpLogo;
            if (_cursor.isNull(_cursorIndexOfLogo)) {
              _tmpLogo = null;
            } else {
              _tmpLogo = _cursor.getString(_cursorIndexOfLogo);
            }
            final String _tmpLaunchCover;
            if (_cursor.isNull(_cursorIndexOfLaunchCover)) {
              _tmpLaunchCover = null;
            } else {
              _tmpLaunchCover = _cursor.getString(_cursorIndexOfLaunchCover);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfOnlineEntries)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfOnlineEntries);
            }
            final Map<String, String> _tmpOnlineEntries;
            _tmpOnlineEntries = __mapTypeConverter.toMap(_tmp_1);
            _item = new AppManifest(_tmpBuiltIn, _tmpName, _tmpVersion, _tmpLogo, _tmpLaunchCover, _tmpOnlineEntries);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement must outlive single runs because
          // later invalidations query it again.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query object is returned only when this callable is garbage-collected, since
        // the Flow may re-run it at any time before that.
        _statement.release();
      }
    });
  }

  /**
   * Empty because this DAO does not need any type converter provided by the database.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
