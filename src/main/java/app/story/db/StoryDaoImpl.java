/*
 * Stores stories, together with their seen and presentation records, through Room and reads them
 * back by widget, all as suspending calls. Each write runs in its own transaction through an
 * insertion adapter that replaces conflicting rows; deleteByIds builds an IN list sized to its
 * argument. getStories maps stories rows to StoryEntity objects, and getStoriesWithSeen left-joins
 * seen and presentation so each row becomes a Story. Writes and reads share one TagsConverter, one
 * DateConverter and the paired ItemKind mappers, so stored values are decoded with the encoding
 * that wrote them.
 */
package app.story.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import converter.DateConverter;
import converter.TagsConverter;

import app.model.ItemKind;
import app.model.StoryFilter;

import ads.PresentationEntity;
import ads.SeenEntity;
import ads.StoryEntity;

import app.content.Story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class StoryDaoImpl extends StoryDao {
  /**
   * The database that every adapter, statement and query in this class runs against; the
   * constructor passes it to each adapter.
   */
  public final RoomDatabase __db;

  /**
   * Each adapter is built once in the constructor and keeps its compiled INSERT OR REPLACE for
   * reuse while it is free; insertStories, insertSeen and insertPresentation are its only users in
   * this class.
   */
  public final EntityInsertionAdapter<StoryEntity> __insertAdapterOfStoryEntity;

  public final EntityInsertionAdapter<SeenEntity> __insertAdapterOfSeenEntity;

  public final EntityInsertionAdapter<PresentationEntity> __insertAdapterOfPresentationEntity;

  /**
   * One instance serves both the bind code and the cursor mapping, so tags written by tagsToString
   * are read back by stringToTags of the same converter.
   */
  public final TagsConverter __tagsConverter = new TagsConverter();

  /**
   * Shared in the same way for publishedAt, updatedAt, seenAt and presentationDate, each stored as
   * the Long that dateToTimestamp returns.
   */
  public final DateConverter __dateConverter = new DateConverter();

  public final DeleteAllStoriesStatement __preparedStmtOfDeleteAllStories;

  public StoryDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapters capture this DAO, so their bind methods can reach the converters and
    // the ItemKind mapper; the converter fields are initialized before the constructor body runs.
    this.__insertAdapterOfStoryEntity = new EntityInsertionAdapter<StoryEntity>(__db) {
      @Override
      protected String createQuery() {
        // Twenty-one columns and twenty-one placeholders: bind numbers them 1 to 21 in this order,
        // so adding or moving a column means renumbering every later bind call.
        return "INSERT OR REPLACE INTO `stories` (`id`,`widgetId`,`internalTags`,`tags`,`contentType`,`handle`,`name`,`url`,`live`,`originalPoster`,`resizedPoster`,`thumbnail`,`posterPortrait`,`posterLandscape`,`posterSquare`,`content`,`deeplink`,`published`,`publishedAt`,`updatedAt`,`storyType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final StoryEntity entity) {
        // id and widgetId come from primitive getters and are always bound as integers; every
        // other column may be NULL.
        statement.bindLong(1, entity.getStoryId());
        statement.bindLong(2, entity.getWidgetId());
        if (entity.getInternalTags() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getInternalTags());
        }
        // The tag list is flattened into one string by the shared converter, and NULL is bound
        // only when the converter returns null.
        final String _tmp = __tagsConverter.tagsToString(entity.getTags());
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmp);
        }
        if (entity.getContentType() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getContentType());
        }
        if (entity.getHandle() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getHandle());
        }
        if (entity.getName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getName());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getUrl());
        }
        // A null Boolean stays NULL; otherwise true is stored as 1 and false as 0, which the read
        // side turns back by testing for non-zero.
        final Integer _tmp_1;
        if (entity.getLive() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.getLive() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_1);
        }
        if (entity.getOriginalPoster() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getOriginalPoster());
        }
        if (entity.getResizedPoster() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getResizedPoster());
        }
        if (entity.getThumbnail() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getThumbnail());
        }
        if (entity.getPosterPortrait() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getPosterPortrait());
        }
        if (entity.getPosterLandscape() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPosterLandscape());
        }
        if (entity.getPosterSquare() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getPosterSquare());
        }
        if (entity.getContent() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getContent());
        }
        if (entity.getDeeplink() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getDeeplink());
        }
        // published uses the same 1, 0 or NULL encoding as live.
        final Integer _tmp_2;
        if (entity.getPublished() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getPublished() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _tmp_2);
        }
        // Dates are bound as the Long from dateToTimestamp, or as NULL when it returns null; the
        // same converter decodes them in getStories.
        final Long _tmp_3 = __dateConverter.dateToTimestamp(entity.getPublishedAt());
        if (_tmp_3 == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _tmp_3);
        }
        final Long _tmp_4 = __dateConverter.dateToTimestamp(entity.getUpdatedAt());
        if (_tmp_4 == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, _tmp_4);
        }
        // storyType is stored by constant name, so AD is stored as the text AD; the null check
        // here keeps __ItemKind_enumToString from switching on null.
        if (entity.getStoryType() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, __ItemKind_enumToString(entity.getStoryType()));
        }
      }
    };
    this.__insertAdapterOfSeenEntity = new EntityInsertionAdapter<SeenEntity>(__db) {
      @Override
      protected String createQuery() {
        // A seen record is a storyId with a seenAt time; a row that conflicts on a uniqueness
        // constraint is replaced instead of failing the insert.
        return "INSERT OR REPLACE INTO `seen` (`storyId`,`seenAt`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final SeenEntity entity) {
        // storyId is bound as a primitive long; only seenAt can be NULL.
        statement.bindLong(1, entity.getStoryId());
        final Long _tmp = __dateConverter.dateToTimestamp(entity.getSeenAt());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
      }
    };
    this.__insertAdapterOfPresentationEntity = new EntityInsertionAdapter<PresentationEntity>(__db) {
      @Override
      protected String createQuery() {
        // Presentation records have the same shape as seen records: a storyId plus a converted
        // date.
        return "INSERT OR REPLACE INTO `presentation` (`storyId`,`presentationDate`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final PresentationEntity entity) {
        // Here too storyId is always bound, and presentationDate is NULL only when the converter
        // returns null.
        statement.bindLong(1, entity.getStoryId());
        final Long _tmp = __dateConverter.dateToTimestamp(entity.getPresentationDate());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
      }
    };
    // Holds the shared DELETE FROM stories statement for the lifetime of this DAO; deleteByIds
    // compiles its own statement instead.
    this.__preparedStmtOfDeleteAllStories = new DeleteAllStoriesStatement(__db);
  }

  @Override
  public Object deleteByIds(final List<Long> ids, final Continuation<? super Unit> $completion) {
    // The callable builds, binds and executes its own statement, so each call compiles a new SQL
    // string sized to the current list.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM stories WHERE stories.id IN (");
        // One ? per id: three ids give DELETE FROM stories WHERE stories.id IN (?,?,?), while an
        // empty list gives IN (), which SQLite accepts and which matches no row.
        StringUtil.appendPlaceholders(_stringBuilder, ids.size());
        final String _sql = _stringBuilder.append(")").toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Placeholders are numbered from 1 in list order; a null id binds NULL, which no IN
        // comparison matches, so it deletes nothing.
        for (Long _item : ids) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindLong(_argIndex, _item);
          }
          _argIndex++;
        }
        // The statement is compiled and bound before the transaction starts and only its execution
        // is inside it; a throw there skips setTransactionSuccessful, so nothing is deleted.
        __db.beginTransaction();
        try {
          // executeUpdateDelete returns the number of rows removed, which this method discards,
          // returning Unit instead.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertStories(final List<StoryEntity> entities,
      final Continuation<? super Unit> $completion) {
    // The whole list is inserted in one transaction, so if any entity fails to insert,
    // endTransaction runs without success and none of the list's rows stay written.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // insert on a list binds and executes the shared statement once per entity, reusing the
          // compiled INSERT for the whole list.
          __insertAdapterOfStoryEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getStories(final long widgetId, final String internalTags, final String contentType,
      final Continuation<? super List<StoryEntity>> $completion) {
    // A null internalTags or contentType binds NULL, and internalTags=NULL is never true in SQL,
    // so such a call returns an empty list rather than rows with null tags.
    final String _sql = "SELECT * FROM stories WHERE widgetId=? AND internalTags=? AND contentType=?";
    // The pooled three-argument query is bound on the calling thread and released in the
    // callable's finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, widgetId);
    _argIndex = 2;
    if (internalTags == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, internalTags);
    }
    _argIndex = 3;
    if (contentType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contentType);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StoryEntity>>() {
      @Override
      public List<StoryEntity> call() throws Exception {
        // false asks DBUtil.query not to copy the cursor into memory, so rows are read from the
        // live cursor while it stays open.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * leaves column positions unfixed, so each column is found by name; a missing
          // column makes getColumnIndexOrThrow throw and the whole call fail.
          final int _columnIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _columnIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
          final int _columnIndexOfInternalTags = CursorUtil.getColumnIndexOrThrow(_cursor, "internalTags");
          final int _columnIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _columnIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
          final int _columnIndexOfHandle = CursorUtil.getColumnIndexOrThrow(_cursor, "handle");
          final int _columnIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _columnIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _columnIndexOfLive = CursorUtil.getColumnIndexOrThrow(_cursor, "live");
          final int _columnIndexOfOriginalPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "originalPoster");
          final int _columnIndexOfResizedPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "resizedPoster");
          final int _columnIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
          final int _columnIndexOfPosterPortrait = CursorUtil.getColumnIndexOrThrow(_cursor, "posterPortrait");
          final int _columnIndexOfPosterLandscape = CursorUtil.getColumnIndexOrThrow(_cursor, "posterLandscape");
          final int _columnIndexOfPosterSquare = CursorUtil.getColumnIndexOrThrow(_cursor, "posterSquare");
          final int _columnIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _columnIndexOfDeeplink = CursorUtil.getColumnIndexOrThrow(_cursor, "deeplink");
          final int _columnIndexOfPublished = CursorUtil.getColumnIndexOrThrow(_cursor, "published");
          final int _columnIndexOfPublishedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "publishedAt");
          final int _columnIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _columnIndexOfStoryType = CursorUtil.getColumnIndexOrThrow(_cursor, "storyType");
          // getCount sizes the list up front to the number of matching rows.
          final List<StoryEntity> _result = new ArrayList<StoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StoryEntity _item;
            final long _tmpStoryId;
            // id and widgetId are read straight into longs with no null check, matching the
            // entity's primitive fields.
            _tmpStoryId = _cursor.getLong(_columnIndexOfId);
            final long _tmpWidgetId;
            _tmpWidgetId = _cursor.getLong(_columnIndexOfWidgetId);
            final String _tmpInternalTags;
            if (_cursor.isNull(_columnIndexOfInternalTags)) {
              _tmpInternalTags = null;
            } else {
              _tmpInternalTags = _cursor.getString(_columnIndexOfInternalTags);
            }
            final List<String> _tmpTags;
            final String _tmp;
            if (_cursor.isNull(_columnIndexOfTags)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_columnIndexOfTags);
            }
            // A NULL tags column reaches stringToTags as null; what it yields for null is left to
            // the converter.
            _tmpTags = __tagsConverter.stringToTags(_tmp);
            final String _tmpContentType;
            if (_cursor.isNull(_columnIndexOfContentType)) {
              _tmpContentType = null;
            } else {
              _tmpContentType = _cursor.getString(_columnIndexOfContentType);
            }
            final String _tmpHandle;
            if (_cursor.isNull(_columnIndexOfHandle)) {
              _tmpHandle = null;
            } else {
              _tmpHandle = _cursor.getString(_columnIndexOfHandle);
            }
            final String _tmpName;
            if (_cursor.isNull(_columnIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_columnIndexOfName);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_columnIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_columnIndexOfUrl);
            }
            final Boolean _tmpLive;
            final Integer _tmp_1;
            if (_cursor.isNull(_columnIndexOfLive)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_columnIndexOfLive);
            }
            // Any non-zero integer reads as true, so 1 gives true and 0 gives false, while NULL
            // stays a null Boolean.
            _tmpLive = _tmp_1 == null ? null : _tmp_1 != 0;
            final String _tmpOriginalPoster;
            if (_cursor.isNull(_columnIndexOfOriginalPoster)) {
              _tmpOriginalPoster = null;
            } else {
              _tmpOriginalPoster = _cursor.getString(_columnIndexOfOriginalPoster);
            }
            final String _tmpResizedPoster;
            if (_cursor.isNull(_columnIndexOfResizedPoster)) {
              _tmpResizedPoster = null;
            } else {
              _tmpResizedPoster = _cursor.getString(_columnIndexOfResizedPoster);
            }
            final String _tmpThumbnail;
            if (_cursor.isNull(_columnIndexOfThumbnail)) {
              _tmpThumbnail = null;
            } else {
              _tmpThumbnail = _cursor.getString(_columnIndexOfThumbnail);
            }
            final String _tmpPosterPortrait;
            if (_cursor.isNull(_columnIndexOfPosterPortrait)) {
              _tmpPosterPortrait = null;
            } else {
              _tmpPosterPortrait = _cursor.getString(_columnIndexOfPosterPortrait);
            }
            final String _tmpPosterLandscape;
            if (_cursor.isNull(_columnIndexOfPosterLandscape)) {
              _tmpPosterLandscape = null;
            } else {
              _tmpPosterLandscape = _cursor.getString(_columnIndexOfPosterLandscape);
            }
            final String _tmpPosterSquare;
            if (_cursor.isNull(_columnIndexOfPosterSquare)) {
              _tmpPosterSquare = null;
            } else {
              _tmpPosterSquare = _cursor.getString(_columnIndexOfPosterSquare);
            }
            final String _tmpContent;
            if (_cursor.isNull(_columnIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_columnIndexOfContent);
            }
            final String _tmpDeeplink;
            if (_cursor.isNull(_columnIndexOfDeeplink)) {
              _tmpDeeplink = null;
            } else {
              _tmpDeeplink = _cursor.getString(_columnIndexOfDeeplink);
            }
            final Boolean _tmpPublished;
            final Integer _tmp_2;
            if (_cursor.isNull(_columnIndexOfPublished)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_columnIndexOfPublished);
            }
            // published decodes like live: non-zero is true, zero is false and NULL is null.
            _tmpPublished = _tmp_2 == null ? null : _tmp_2 != 0;
            final Date _tmpPublishedAt;
            final Long _tmp_3;
            if (_cursor.isNull(_columnIndexOfPublishedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_columnIndexOfPublishedAt);
            }
            // publishedAt and updatedAt reverse the write path: the stored Long, or null, is
            // handed to timestampToDate.
            _tmpPublishedAt = __dateConverter.timestampToDate(_tmp_3);
            final Date _tmpUpdatedAt;
            final Long _tmp_4;
            if (_cursor.isNull(_columnIndexOfUpdatedAt)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_columnIndexOfUpdatedAt);
            }
            _tmpUpdatedAt = __dateConverter.timestampToDate(_tmp_4);
            final ItemKind _tmpStoryType;
            // storyType is read without an isNull check and decoded by name; a value other than
            // DEFAULT, AD or CUSTOM_AD throws, and the call fails once the finally block has
            // closed the cursor.
            _tmpStoryType = __ItemKind_stringToEnum(_cursor.getString(_columnIndexOfStoryType));
            _item = new StoryEntity(_tmpStoryId,_tmpWidgetId,_tmpInternalTags,_tmpTags,_tmpContentType,_tmpHandle,_tmpName,_tmpUrl,_tmpLive,_tmpOriginalPoster,_tmpResizedPoster,_tmpThumbnail,_tmpPosterPortrait,_tmpPosterLandscape,_tmpPosterSquare,_tmpContent,_tmpDeeplink,_tmpPublished,_tmpPublishedAt,_tmpUpdatedAt,_tmpStoryType);
            _result.add(_item);
          }
          // A query with no matches, including one caused by null arguments, returns an empty
          // list, never null.
          return _result;
        } finally {
          // The finally closes the cursor and returns the pooled query even when a column lookup
          // or storyType decoding throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getStoriesWithSeen(final long widgetId, final String internalTags,
      final String contentType, final Continuation<? super List<Story>> $completion) {
    // The seen join also requires stories.updatedAt < seen.seenAt, so a story counts as seen only
    // if it was seen after its last update. With updatedAt 100, a seenAt of 120 is kept, 90 gives
    // a null seenAt, and a null updatedAt never matches. Because both joins are LEFT JOINs,
    // stories with no match still appear, and a story matching several presentation rows appears
    // once per match.
    final String _sql = "SELECT stories.*, seen.seenAt, presentation.presentationDate FROM STORIES LEFT JOIN seen ON stories.id = seen.storyId AND stories.updatedAt < seen.seenAt LEFT JOIN presentation ON stories.id = presentation.storyId WHERE stories.widgetId = ? AND stories.internalTags = ? AND stories.contentType = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Arguments are bound exactly as in getStories, so a null internalTags or contentType again
    // returns an empty list.
    _statement.bindLong(_argIndex, widgetId);
    _argIndex = 2;
    if (internalTags == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, internalTags);
    }
    _argIndex = 3;
    if (contentType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contentType);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing true together with the explicit beginTransaction runs the read as a transaction that
    // is marked successful only after every row has been mapped.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<List<Story>>() {
      @Override
      public List<Story> call() throws Exception {
        __db.beginTransaction();
        try {
          // The cursor is opened only after beginTransaction, and the inner finally closes it
          // before the outer finally ends the transaction.
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final int _columnIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _columnIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
            final int _columnIndexOfInternalTags = CursorUtil.getColumnIndexOrThrow(_cursor, "internalTags");
            final int _columnIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
            final int _columnIndexOfContentType = CursorUtil.getColumnIndexOrThrow(_cursor, "contentType");
            final int _columnIndexOfHandle = CursorUtil.getColumnIndexOrThrow(_cursor, "handle");
            final int _columnIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _columnIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            final int _columnIndexOfLive = CursorUtil.getColumnIndexOrThrow(_cursor, "live");
            final int _columnIndexOfOriginalPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "originalPoster");
            final int _columnIndexOfResizedPoster = CursorUtil.getColumnIndexOrThrow(_cursor, "resizedPoster");
            final int _columnIndexOfThumbnail = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail");
            final int _columnIndexOfPosterPortrait = CursorUtil.getColumnIndexOrThrow(_cursor, "posterPortrait");
            final int _columnIndexOfPosterLandscape = CursorUtil.getColumnIndexOrThrow(_cursor, "posterLandscape");
            final int _columnIndexOfPosterSquare = CursorUtil.getColumnIndexOrThrow(_cursor, "posterSquare");
            final int _columnIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _columnIndexOfDeeplink = CursorUtil.getColumnIndexOrThrow(_cursor, "deeplink");
            final int _columnIndexOfPublished = CursorUtil.getColumnIndexOrThrow(_cursor, "published");
            final int _columnIndexOfPublishedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "publishedAt");
            final int _columnIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
            final int _columnIndexOfStoryType = CursorUtil.getColumnIndexOrThrow(_cursor, "storyType");
            // seenAt and presentationDate come from the joined tables and are looked up by name,
            // like the story columns.
            final int _columnIndexOfSeenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "seenAt");
            final int _columnIndexOfPresentationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "presentationDate");
            // The list is sized to the joined row count, which can exceed the number of stories
            // when presentation rows repeat.
            final List<Story> _result = new ArrayList<Story>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final Story _item;
              final StoryEntity _tmpStoryEntity;
              // No embedded story when every story column is null
              if (_cursor.isNull(_columnIndexOfId) && _cursor.isNull(_columnIndexOfWidgetId) && _cursor.isNull(_columnIndexOfInternalTags) && _cursor.isNull(_columnIndexOfTags) && _cursor.isNull(_columnIndexOfContentType) && _cursor.isNull(_columnIndexOfHandle) && _cursor.isNull(_columnIndexOfName) && _cursor.isNull(_columnIndexOfUrl) && _cursor.isNull(_columnIndexOfLive) && _cursor.isNull(_columnIndexOfOriginalPoster) && _cursor.isNull(_columnIndexOfResizedPoster) && _cursor.isNull(_columnIndexOfThumbnail) && _cursor.isNull(_columnIndexOfPosterPortrait) && _cursor.isNull(_columnIndexOfPosterLandscape) && _cursor.isNull(_columnIndexOfPosterSquare) && _cursor.isNull(_columnIndexOfContent) && _cursor.isNull(_columnIndexOfDeeplink) && _cursor.isNull(_columnIndexOfPublished) && _cursor.isNull(_columnIndexOfPublishedAt) && _cursor.isNull(_columnIndexOfUpdatedAt) && _cursor.isNull(_columnIndexOfStoryType)) {
                // The Story is then built with a null entity but still receives its seenAt and
                // presentationDate.
                _tmpStoryEntity = null;
              } else {
                // The mapping below repeats getStories field by field, so a change to
                // StoryEntity's columns must be made in both places; once any story column is
                // non-null, id and widgetId are read as longs without their own null checks.
                final long _tmpStoryId;
                _tmpStoryId = _cursor.getLong(_columnIndexOfId);
                final long _tmpWidgetId_1;
                _tmpWidgetId_1 = _cursor.getLong(_columnIndexOfWidgetId);
                final String _tmpInternalTags;
                if (_cursor.isNull(_columnIndexOfInternalTags)) {
                  _tmpInternalTags = null;
                } else {
                  _tmpInternalTags = _cursor.getString(_columnIndexOfInternalTags);
                }
                final List<String> _tmpTags;
                final String _tmp;
                if (_cursor.isNull(_columnIndexOfTags)) {
                  _tmp = null;
                } else {
                  _tmp = _cursor.getString(_columnIndexOfTags);
                }
                _tmpTags = __tagsConverter.stringToTags(_tmp);
                final String _tmpContentType;
                if (_cursor.isNull(_columnIndexOfContentType)) {
                  _tmpContentType = null;
                } else {
                  _tmpContentType = _cursor.getString(_columnIndexOfContentType);
                }
                final String _tmpHandle;
                if (_cursor.isNull(_columnIndexOfHandle)) {
                  _tmpHandle = null;
                } else {
                  _tmpHandle = _cursor.getString(_columnIndexOfHandle);
                }
                final String _tmpName;
                if (_cursor.isNull(_columnIndexOfName)) {
                  _tmpName = null;
                } else {
                  _tmpName = _cursor.getString(_columnIndexOfName);
                }
                final String _tmpUrl;
                if (_cursor.isNull(_columnIndexOfUrl)) {
                  _tmpUrl = null;
                } else {
                  _tmpUrl = _cursor.getString(_columnIndexOfUrl);
                }
                final Boolean _tmpLive;
                final Integer _tmp_1;
                if (_cursor.isNull(_columnIndexOfLive)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getInt(_columnIndexOfLive);
                }
                _tmpLive = _tmp_1 == null ? null : _tmp_1 != 0;
                final String _tmpOriginalPoster;
                if (_cursor.isNull(_columnIndexOfOriginalPoster)) {
                  _tmpOriginalPoster = null;
                } else {
                  _tmpOriginalPoster = _cursor.getString(_columnIndexOfOriginalPoster);
                }
                final String _tmpResizedPoster;
                if (_cursor.isNull(_columnIndexOfResizedPoster)) {
                  _tmpResizedPoster = null;
                } else {
                  _tmpResizedPoster = _cursor.getString(_columnIndexOfResizedPoster);
                }
                final String _tmpThumbnail;
                if (_cursor.isNull(_columnIndexOfThumbnail)) {
                  _tmpThumbnail = null;
                } else {
                  _tmpThumbnail = _cursor.getString(_columnIndexOfThumbnail);
                }
                final String _tmpPosterPortrait;
                if (_cursor.isNull(_columnIndexOfPosterPortrait)) {
                  _tmpPosterPortrait = null;
                } else {
                  _tmpPosterPortrait = _cursor.getString(_columnIndexOfPosterPortrait);
                }
                final String _tmpPosterLandscape;
                if (_cursor.isNull(_columnIndexOfPosterLandscape)) {
                  _tmpPosterLandscape = null;
                } else {
                  _tmpPosterLandscape = _cursor.getString(_columnIndexOfPosterLandscape);
                }
                final String _tmpPosterSquare;
                if (_cursor.isNull(_columnIndexOfPosterSquare)) {
                  _tmpPosterSquare = null;
                } else {
                  _tmpPosterSquare = _cursor.getString(_columnIndexOfPosterSquare);
                }
                final String _tmpContent;
                if (_cursor.isNull(_columnIndexOfContent)) {
                  _tmpContent = null;
                } else {
                  _tmpContent = _cursor.getString(_columnIndexOfContent);
                }
                final String _tmpDeeplink;
                if (_cursor.isNull(_columnIndexOfDeeplink)) {
                  _tmpDeeplink = null;
                } else {
                  _tmpDeeplink = _cursor.getString(_columnIndexOfDeeplink);
                }
                final Boolean _tmpPublished;
                final Integer _tmp_2;
                if (_cursor.isNull(_columnIndexOfPublished)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = _cursor.getInt(_columnIndexOfPublished);
                }
                _tmpPublished = _tmp_2 == null ? null : _tmp_2 != 0;
                final Date _tmpPublishedAt;
                final Long _tmp_3;
                if (_cursor.isNull(_columnIndexOfPublishedAt)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = _cursor.getLong(_columnIndexOfPublishedAt);
                }
                _tmpPublishedAt = __dateConverter.timestampToDate(_tmp_3);
                final Date _tmpUpdatedAt;
                final Long _tmp_4;
                if (_cursor.isNull(_columnIndexOfUpdatedAt)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getLong(_columnIndexOfUpdatedAt);
                }
                _tmpUpdatedAt = __dateConverter.timestampToDate(_tmp_4);
                final ItemKind _tmpStoryType;
                // As in getStories, an unknown storyType text throws here and fails the call.
                _tmpStoryType = __ItemKind_stringToEnum(_cursor.getString(_columnIndexOfStoryType));
                _tmpStoryEntity = new StoryEntity(_tmpStoryId,_tmpWidgetId_1,_tmpInternalTags,_tmpTags,_tmpContentType,_tmpHandle,_tmpName,_tmpUrl,_tmpLive,_tmpOriginalPoster,_tmpResizedPoster,_tmpThumbnail,_tmpPosterPortrait,_tmpPosterLandscape,_tmpPosterSquare,_tmpContent,_tmpDeeplink,_tmpPublished,_tmpPublishedAt,_tmpUpdatedAt,_tmpStoryType);
              }
              final Date _tmpSeenAt;
              final Long _tmp_5;
              if (_cursor.isNull(_columnIndexOfSeenAt)) {
                _tmp_5 = null;
              } else {
                _tmp_5 = _cursor.getLong(_columnIndexOfSeenAt);
              }
              // A null seenAt means no seen row passed the join condition: either none exists or
              // it is not later than updatedAt.
              _tmpSeenAt = __dateConverter.timestampToDate(_tmp_5);
              final Date _tmpPresentationDate;
              final Long _tmp_6;
              if (_cursor.isNull(_columnIndexOfPresentationDate)) {
                _tmp_6 = null;
              } else {
                _tmp_6 = _cursor.getLong(_columnIndexOfPresentationDate);
              }
              // presentationDate is null when the story has no presentation row.
              _tmpPresentationDate = __dateConverter.timestampToDate(_tmp_6);
              // Each cursor row yields exactly one Story, so duplicates from the presentation join
              // carry through to the list.
              _item = new Story(_tmpStoryEntity,_tmpSeenAt,_tmpPresentationDate);
              _result.add(_item);
            }
            // Reached only after the loop completes; a throw during mapping leaves the transaction
            // unmarked.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          // Runs last, after the cursor is closed; without the earlier setTransactionSuccessful
          // this ends the transaction without committing.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertSeen(final SeenEntity entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Replaces any conflicting seen row with the new seenAt, inside its own transaction.
          __insertAdapterOfSeenEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertPresentation(final PresentationEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Presentation follows the same pattern: one replacing insert committed in its own
          // transaction.
          __insertAdapterOfPresentationEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Gives the lambda in replaceStories a route to the inherited body; calling replaceStories there
   * would reach this class's override again and recurse.
   */
  private Object replaceStoriesInner(final long widgetId, final List<StoryEntity> list,
      final String internalTags, final StoryFilter filter,
      final Continuation<? super Unit> $completion) {
    // Hands the same arguments and continuation to StoryDao's implementation unchanged.
    return super.replaceStories(widgetId, list, internalTags, filter, $completion);
  }

  // Runs the inherited replaceStories inside a Room transaction
  @Override
  public Object replaceStories(final long widgetId, final List<StoryEntity> list,
      final String internalTags, final StoryFilter filter,
      final Continuation<? super Unit> $completion) {
    // withTransaction suspends until the block finishes; DAO calls made by the inherited body join
    // this transaction, and a throw from it rolls all of them back together.
    return RoomDatabaseKt.withTransaction(__db,
        (__cont) -> replaceStoriesInner(widgetId, list, internalTags, filter, __cont), $completion);
  }

  /**
   * Reverses __ItemKind_enumToString by exact, case-sensitive constant name; null maps to null, so
   * a NULL storyType column yields a null storyType.
   */
  public final ItemKind __ItemKind_stringToEnum(final String _value) {
    if (_value == null) {
      return null;
    }
    switch (_value) {
      case "DEFAULT": return ItemKind.DEFAULT;
      case "AD": return ItemKind.AD;
      case "CUSTOM_AD": return ItemKind.CUSTOM_AD;
      // Any other text, such as lowercase ad, ends here and fails the enclosing query.
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  /**
   * Writes each ItemKind as its constant name; callers must pass a non-null value, since a switch
   * on null throws.
   */
  private String __ItemKind_enumToString(final ItemKind _value) {
    switch (_value) {
      case DEFAULT: return "DEFAULT";
      case AD: return "AD";
      case CUSTOM_AD: return "CUSTOM_AD";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  /**
   * Reports no converter classes for Room to supply; this DAO creates its TagsConverter and
   * DateConverter itself.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
