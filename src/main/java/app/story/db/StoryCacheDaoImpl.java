/*
 * Implements StoryCacheDao on Room. Four insertion adapters write widgets, styles, ads configs and
 * seen rows with INSERT OR REPLACE, and the readers rebuild entities from cursors column by
 * column. Every insert goes through __insert, which wraps the adapter in one transaction.
 * loadWidget reads a widget, its style and its ads config in one transaction and combines them
 * into a WidgetPage. Booleans are stored as 1 or 0, enums by name, dates through DateConverter and
 * the altCdnUrls map as a JSON object string. The readers reverse each of these, so a writer and
 * its reader must change together.
 */
package app.story.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import converter.DateConverter;

import app.model.AdProvider;
import app.model.LayoutType;
import app.model.StoryType;

import ads.AdsConfigEntity;
import ads.SeenEntity;
import ads.WidgetEntity;
import ads.WidgetStyle;

import model.WidgetPage;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * This DAO covers the widget cache: widgets (keyed by id, contentType and tags), their styles,
 * their ads configuration and seen lists.
 */
public final class StoryCacheDaoImpl extends StoryCacheDao {
  /**
   * Every query, insert and transaction in this class runs against this database.
   */
  public final RoomDatabase __db;

  /**
   * Each adapter pairs one INSERT OR REPLACE statement with a bind method, so a row that collides
   * with an existing key replaces that row instead of failing.
   */
  public final EntityInsertionAdapter<WidgetEntity> __insertAdapterOfWidgetEntity;

  public final EntityInsertionAdapter<WidgetStyle> __insertAdapterOfWidgetStyle;

  public final EntityInsertionAdapter<AdsConfigEntity> __insertAdapterOfAdsConfigEntity;

  public final EntityInsertionAdapter<SeenEntity> __insertAdapterOfSeenEntity;

  /**
   * One converter instance serves both directions: Date to timestamp when binding, and timestamp
   * to Date when reading updatedAt.
   */
  public final DateConverter __dateConverter = new DateConverter();

  public StoryCacheDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfWidgetEntity = new EntityInsertionAdapter<WidgetEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column order here fixes the bind indices below: position n in this list is filled by
        // the bind call with index n. Adding a column means changing both lists and renumbering.
        return "INSERT OR REPLACE INTO `widgets` (`id`,`accountId`,`arrowStyle`,`autoplay`,`autoplayDelay`,`backgroundColor`,`itemEffect`,`name`,`openLinksInModal`,`openLinksInModalDesktop`,`planName`,`published`,`showTitle`,`skipBookend`,`tags`,`contentType`,`defaultDirection`,`type`,`experienceType`,`widgetTitle`,`updatedAt`,`additionalProps`,`altCdnUrls`,`gridColumnsCount`,`apiKey`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final WidgetEntity entity) {
        statement.bindLong(1, entity.getId());
        __bindString(statement, 2, entity.getAccountId());
        __bindString(statement, 3, entity.getArrowStyle());
        // Booleans are written as 1 or 0, and the readers turn any non-zero value back into true.
        statement.bindLong(4, entity.getAutoplay() ? 1 : 0);
        statement.bindLong(5, entity.getAutoplayDelay());
        __bindString(statement, 6, entity.getBackgroundColor());
        __bindString(statement, 7, entity.getItemEffect());
        // name, tags, contentType and apiKey are bound with bindString directly, without the null
        // branch that __bindString gives the other text columns.
        statement.bindString(8, entity.getName());
        statement.bindLong(9, entity.getOpenLinksInModal() ? 1 : 0);
        statement.bindLong(10, entity.getOpenLinksInModalDesktop() ? 1 : 0);
        __bindString(statement, 11, entity.getPlanName());
        statement.bindLong(12, entity.getPublished() ? 1 : 0);
        statement.bindLong(13, entity.getShowTitle() ? 1 : 0);
        statement.bindLong(14, entity.getSkipBookend() ? 1 : 0);
        statement.bindString(15, entity.getTags());
        statement.bindString(16, entity.getContentType());
        __bindString(statement, 17, entity.getDefaultDirection());
        // Enums are stored by name and read back with valueOf, so renaming a LayoutType or
        // StoryType constant makes older rows throw IllegalArgumentException when loaded.
        __bindString(statement, 18, entity.getType() == null ? null : entity.getType().name());
        __bindString(statement, 19, entity.getExperienceType() == null ? null : entity.getExperienceType().name());
        __bindString(statement, 20, entity.getWidgetTitle());
        // The timestamp is bound as a nullable long, so a null from the converter becomes SQL
        // NULL.
        __bindLong(statement, 21, __dateConverter.dateToTimestamp(entity.getUpdatedAt()));
        __bindString(statement, 22, entity.getAdditionalProps());
        // The map is written as a JSON object string. For a map {a=x} the column holds {"a":"x"},
        // which __readWidget parses back key by key.
        __bindString(statement, 23, entity.getAltCdnUrls() == null ? null : new JSONObject(entity.getAltCdnUrls()).toString());
        // The Integer is widened to long for binding, and null becomes SQL NULL through
        // __bindLong.
        __bindLong(statement, 24, entity.getGridColumnsCount() == null ? null : (long) entity.getGridColumnsCount());
        statement.bindString(25, entity.getApiKey());
      }
    };
    this.__insertAdapterOfWidgetStyle = new EntityInsertionAdapter<WidgetStyle>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `widget_style` (`widgetId`,`moveSeenToEnd`,`itemWidth`,`itemHeight`,`itemSpacing`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final WidgetStyle entity) {
        statement.bindLong(1, entity.getWidgetId());
        statement.bindLong(2, entity.getMoveSeenToEnd() ? 1 : 0);
        // Unset sizes are stored as NULL and come back as null through __getInt, which keeps them
        // distinct from 0.
        __bindLong(statement, 3, entity.getItemWidth() == null ? null : (long) entity.getItemWidth());
        __bindLong(statement, 4, entity.getItemHeight() == null ? null : (long) entity.getItemHeight());
        __bindLong(statement, 5, entity.getItemSpacing() == null ? null : (long) entity.getItemSpacing());
      }
    };
    this.__insertAdapterOfAdsConfigEntity = new EntityInsertionAdapter<AdsConfigEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `ads_config` (`widgetId`,`provider`,`startAdsAt`,`frequency`,`maxCount`,`isEnabled`,`adLabel`,`adLabelBackground`,`adLabelColor`,`allowAdSkip`,`minAutoAdvance`,`adLabelFontSize`,`adUnitPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final AdsConfigEntity entity) {
        statement.bindLong(1, entity.getWidgetId());
        // provider is stored by enum name, and __readAdsConfig needs it to match an AdProvider
        // constant when it reads the row back.
        statement.bindString(2, entity.getProvider().name());
        statement.bindLong(3, entity.getStartAdsAt());
        statement.bindLong(4, entity.getFrequency());
        statement.bindLong(5, entity.getMaxCount());
        statement.bindLong(6, entity.isEnabled() ? 1 : 0);
        statement.bindString(7, entity.getAdLabel());
        statement.bindString(8, entity.getAdLabelBackground());
        statement.bindString(9, entity.getAdLabelColor());
        statement.bindLong(10, entity.getAllowAdSkip() ? 1 : 0);
        statement.bindLong(11, entity.getMinAutoAdvance());
        statement.bindLong(12, entity.getAdLabelFontSize());
        statement.bindString(13, entity.getAdUnitPath());
      }
    };
    this.__insertAdapterOfSeenEntity = new EntityInsertionAdapter<SeenEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `seen` (`storyId`,`seenAt`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final SeenEntity entity) {
        statement.bindLong(1, entity.getStoryId());
        // seenAt goes through the same conversion as updatedAt; whatever dateToTimestamp returns,
        // null included, is bound by __bindLong.
        __bindLong(statement, 2, __dateConverter.dateToTimestamp(entity.getSeenAt()));
      }
    };
  }

  @Override
  public Object insertWidget(final WidgetEntity entity, final Continuation<? super Unit> $completion) {
    // A single entity is wrapped in a one-element list so that all four inserts share __insert.
    return __insert(__insertAdapterOfWidgetEntity, Collections.singletonList(entity), $completion);
  }

  @Override
  public Object insertWidgetStyle(final WidgetStyle entity, final Continuation<? super Unit> $completion) {
    return __insert(__insertAdapterOfWidgetStyle, Collections.singletonList(entity), $completion);
  }

  @Override
  public Object insertAdsConfig(final AdsConfigEntity entity, final Continuation<? super Unit> $completion) {
    return __insert(__insertAdapterOfAdsConfigEntity, Collections.singletonList(entity), $completion);
  }

  @Override
  public Object insertSeen(final List<SeenEntity> entities, final Continuation<? super Unit> $completion) {
    // The whole list is written in one transaction: if any row throws, none are kept, and an empty
    // list commits nothing.
    return __insert(__insertAdapterOfSeenEntity, entities, $completion);
  }

  @Override
  public Object loadWidget(final long widgetId, final String contentType, final String tags,
      final String apiKey, final Continuation<? super WidgetPage> $completion) {
    // The widget is found by the three values it is keyed by and the API key it was stored under;
    // the style and the ads configuration are read for its id in the same transaction.
    final String _sql = "SELECT * FROM widgets WHERE id = ? AND contentType = ? AND tags = ? AND apiKey = ?";
    // Four placeholders, bound in the order of the WHERE clause.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindLong(1, widgetId);
    _statement.bindString(2, contentType);
    _statement.bindString(3, tags);
    _statement.bindString(4, apiKey);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // true makes Room run the callable in its transaction context, and the explicit begin and end
    // inside bound the transaction itself.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<WidgetPage>() {
      @Override
      public WidgetPage call() throws Exception {
        __db.beginTransaction();
        try {
          final WidgetEntity _widget;
          // This statement is released right after its row is read; the style and ads config
          // helpers acquire and release their own statements.
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            // Only the first matching row is used, and any further rows are ignored.
            _widget = _cursor.moveToFirst() ? __readWidget(_cursor) : null;
          } finally {
            _cursor.close();
            _statement.release();
          }
          final WidgetPage _result;
          if (_widget == null) {
            _result = null;
          } else {
            WidgetStyle _style = __readStyle(_widget.getId());
            // A widget without a style row gets a style built from its id, with moveSeenToEnd
            // false and no sizes, so every found widget has a style.
            if (_style == null) {
              _style = new WidgetStyle(_widget.getId(), false, null, null, null);
            }
            // The ads config stays null when the widget has none.
            _result = new WidgetPage(_widget, _style, __readAdsConfig(_widget.getId()));
          }
          // A miss still commits, and the caller gets null rather than an exception.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object loadAdConfig(final long widgetId, final Continuation<? super AdsConfigEntity> $completion) {
    // false: this single read runs without a transaction.
    return CoroutinesRoom.execute(__db, false, DBUtil.createCancellationSignal(), new Callable<AdsConfigEntity>() {
      @Override
      public AdsConfigEntity call() throws Exception {
        return __readAdsConfig(widgetId);
      }
    }, $completion);
  }

  private <T> Object __insert(final EntityInsertionAdapter<T> adapter, final List<T> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // inserts back before the exception reaches the caller.
        __db.beginTransaction();
        try {
          adapter.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Returns the first style row for the widget, or null when there is none, and loadWidget turns
   * that null into a default style.
   */
  private WidgetStyle __readStyle(final long widgetId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM widget_style WHERE widgetId = ?", 1);
    _statement.bindLong(1, widgetId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      return new WidgetStyle(
          _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "moveSeenToEnd")) != 0,
          __getInt(_cursor, "itemWidth"),
          __getInt(_cursor, "itemHeight"),
          __getInt(_cursor, "itemSpacing"));
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the ads config for the widget or null. Every column is read as non-null, and a
   * provider name with no matching AdProvider constant throws from valueOf.
   */
  private AdsConfigEntity __readAdsConfig(final long widgetId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ads_config WHERE widgetId = ?", 1);
    _statement.bindLong(1, widgetId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      return new AdsConfigEntity(
          _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId")),
          AdProvider.valueOf(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "provider"))),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "startAdsAt")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "frequency")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "maxCount")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled")) != 0,
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "adLabel")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "adLabelBackground")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "adLabelColor")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "allowAdSkip")) != 0,
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "minAutoAdvance")),
          _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "adLabelFontSize")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "adUnitPath")));
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads the row the cursor already points at without moving the cursor, so the caller must
   * position it first, as loadWidget does with moveToFirst.
   */
  private WidgetEntity __readWidget(final Cursor _cursor) throws Exception {
    final String _type = __getString(_cursor, "type");
    final String _experienceType = __getString(_cursor, "experienceType");
    final Long _updatedAt = __getLong(_cursor, "updatedAt");
    final String _altCdnUrls = __getString(_cursor, "altCdnUrls");
    Map<String, String> _tmpAltCdnUrls = null;
    // A NULL altCdnUrls column gives a null map, not an empty one. Malformed JSON throws
    // JSONException, which ends loadWidget's transaction without marking it successful.
    if (_altCdnUrls != null) {
      final JSONObject _json = new JSONObject(_altCdnUrls);
      _tmpAltCdnUrls = new HashMap<String, String>();
      for (Iterator<String> _keys = _json.keys(); _keys.hasNext(); ) {
        final String _key = _keys.next();
        // getString returns each value as text, so a number or boolean in the stored JSON comes
        // back as its string form.
        _tmpAltCdnUrls.put(_key, _json.getString(_key));
      }
    }
    return new WidgetEntity(
        _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
        __getString(_cursor, "accountId"),
        __getString(_cursor, "arrowStyle"),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "autoplay")) != 0,
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "autoplayDelay")),
        __getString(_cursor, "backgroundColor"),
        __getString(_cursor, "itemEffect"),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "name")),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "openLinksInModal")) != 0,
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "openLinksInModalDesktop")) != 0,
        __getString(_cursor, "planName"),
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "published")) != 0,
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "showTitle")) != 0,
        _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "skipBookend")) != 0,
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "tags")),
        _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "contentType")),
        __getString(_cursor, "defaultDirection"),
        _type == null ? null : LayoutType.valueOf(_type),
        _experienceType == null ? null : StoryType.valueOf(_experienceType),
        __getString(_cursor, "widgetTitle"),
        __dateConverter.timestampToDate(_updatedAt),
        __getString(_cursor, "additionalProps"),
        _tmpAltCdnUrls,
        __getInt(_cursor, "gridColumnsCount"));
  }

  /**
   * Null becomes SQL NULL, so nullable values share one bind call with non-null ones.
   */
  private static void __bindString(final SupportSQLiteStatement statement, final int index, final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindString(index, value);
    }
  }

  /**
   * Works like __bindString but for Long values; callers widen Integer values to long before they
   * call it.
   */
  private static void __bindLong(final SupportSQLiteStatement statement, final int index, final Long value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindLong(index, value);
    }
  }

  /**
   * Each getter looks the column up by name and throws if it is absent. It checks isNull first, so
   * a NULL column gives null rather than a default value.
   */
  private static String __getString(final Cursor _cursor, final String column) {
    final int _index = CursorUtil.getColumnIndexOrThrow(_cursor, column);
    return _cursor.isNull(_index) ? null : _cursor.getString(_index);
  }

  private static Long __getLong(final Cursor _cursor, final String column) {
    final int _index = CursorUtil.getColumnIndexOrThrow(_cursor, column);
    return _cursor.isNull(_index) ? null : _cursor.getLong(_index);
  }

  private static Integer __getInt(final Cursor _cursor, final String column) {
    final int _index = CursorUtil.getColumnIndexOrThrow(_cursor, column);
    return _cursor.isNull(_index) ? null : _cursor.getInt(_index);
  }

  /**
   * Returns an empty list; the DateConverter this class uses is the one it creates in its own
   * field.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
