/*
 * Reads and writes widget_base_template rows through Room as suspending calls, both on the
 * RoomDatabase passed to the constructor. insertBaseTemplate hands the entity to a single
 * BaseTemplateInsertAdapter inside a write transaction, so a row that conflicts on a key is
 * replaced. getBaseTemplate maps the mode, baseWidgetJsUrl and baseTemplateLastHash columns of one
 * row into a StoriesMeta, or returns null when the table is empty.
 */
package app.story.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import data.StoriesMeta;

import ads.WidgetBaseTemplateEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class BaseTemplateDaoImpl extends BaseTemplateDao {
  public final RoomDatabase __db;

  public final BaseTemplateInsertAdapter __insertAdapterOfWidgetBaseTemplateEntity;

  public BaseTemplateDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfWidgetBaseTemplateEntity = new BaseTemplateInsertAdapter(__db);
  }

  @Override
  public Object insertBaseTemplate(final WidgetBaseTemplateEntity entity,
      final Continuation<? super Unit> $completion) {
    // setTransactionSuccessful runs only after insert returns, so an insert that throws reaches
    // endTransaction unmarked and is rolled back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertAdapterOfWidgetBaseTemplateEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getBaseTemplate(final Continuation<? super StoriesMeta> $completion) {
    // LIMIT 1 without ORDER BY does not fix which row comes back when the table holds more than
    // one.
    final String _sql = "SELECT `mode`, `baseWidgetJsUrl`, `baseTemplateLastHash` FROM widget_base_template LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StoriesMeta>() {
      @Override
      public StoriesMeta call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // These positions follow the SELECT list order in _sql; reordering the columns there
          // without changing these would put values into the wrong StoriesMeta fields.
          final int _columnIndexOfMode = 0;
          final int _columnIndexOfBaseWidgetJsUrl = 1;
          final int _columnIndexOfBaseTemplateLastHash = 2;
          final StoriesMeta _result;
          // On an empty table moveToFirst is false, so the result is null rather than a
          // StoriesMeta whose fields are all null.
          if (_cursor.moveToFirst()) {
            final String _tmpMode;
            if (_cursor.isNull(_columnIndexOfMode)) {
              _tmpMode = null;
            } else {
              _tmpMode = _cursor.getString(_columnIndexOfMode);
            }
            final String _tmpBaseWidgetJsUrl;
            if (_cursor.isNull(_columnIndexOfBaseWidgetJsUrl)) {
              _tmpBaseWidgetJsUrl = null;
            } else {
              _tmpBaseWidgetJsUrl = _cursor.getString(_columnIndexOfBaseWidgetJsUrl);
            }
            final String _tmpBaseTemplateLastHash;
            if (_cursor.isNull(_columnIndexOfBaseTemplateLastHash)) {
              _tmpBaseTemplateLastHash = null;
            } else {
              _tmpBaseTemplateLastHash = _cursor.getString(_columnIndexOfBaseTemplateLastHash);
            }
            _result = new StoriesMeta(_tmpMode,_tmpBaseWidgetJsUrl,_tmpBaseTemplateLastHash);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Runs even when mapping throws, so the cursor is closed and the pooled query is
          // returned to RoomSQLiteQuery.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
