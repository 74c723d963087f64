/*
 * Builds the SQLite open helper behind CytezoDatabase, defines the seven tables, empties them on
 * request and hands out one DAO object per type. The open helper runs createAllTables on a new
 * file and the drop path on an incompatible one. onOpen then stores the handle and starts
 * invalidation tracking. Each DAO field is volatile and filled once under the database's lock, so
 * all callers share a single instance.
 */
package com.calbedex.android_sdk.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.story.db.BaseTemplateDao;
import app.story.db.BaseTemplateDaoImpl;
import app.story.db.StoryCacheDao;
import app.story.db.StoryCacheDaoImpl;
import app.story.db.StoryDao;
import app.story.db.StoryDaoImpl;
import app.story.db.StoryStateDao;
import app.story.db.StoryStateDaoImpl;

import java.util.HashMap;

/**
 * Room loads this class by name for CytezoDatabase. Any change to a table below needs a new
 * version and identity hash; older files are then rebuilt (destructive migration).
 */
public final class CytezoDatabase_Impl extends CytezoDatabase {
  /**
   * Volatile so that a thread skipping the lock in the getter still sees a fully built DAO; the
   * same holds for the three fields below.
   */
  private volatile StoryCacheDao _storyCacheDao;

  private volatile StoryDao _storyDao;

  private volatile BaseTemplateDao _baseTemplateDao;

  private volatile StoryStateDao _storyStateDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Schema version 2; RoomOpenHelper checks it against the stored version when the file is
    // opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // stories is keyed by id alone, so each row records just one widgetId, internalTags and
        // contentType.
        db.execSQL("CREATE TABLE IF NOT EXISTS `stories` (`id` INTEGER NOT NULL, `widgetId` INTEGER NOT NULL, `internalTags` TEXT NOT NULL, `tags` TEXT NOT NULL, `contentType` TEXT NOT NULL, `handle` TEXT, `name` TEXT, `url` TEXT, `live` INTEGER, `originalPoster` TEXT, `resizedPoster` TEXT, `thumbnail` TEXT, `posterPortrait` TEXT, `posterLandscape` TEXT, `posterSquare` TEXT, `content` TEXT, `deeplink` TEXT, `published` INTEGER, `publishedAt` INTEGER, `updatedAt` INTEGER, `storyType` TEXT, PRIMARY KEY(`id`))");
        // seen and presentation each hold at most one row per storyId.
        db.execSQL("CREATE TABLE IF NOT EXISTS `seen` (`storyId` INTEGER NOT NULL, `seenAt` INTEGER, PRIMARY KEY(`storyId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `presentation` (`storyId` INTEGER NOT NULL, `presentationDate` INTEGER, PRIMARY KEY(`storyId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `widget_base_template` (`id` INTEGER NOT NULL, `mode` TEXT NOT NULL, `baseWidgetJsUrl` TEXT NOT NULL, `baseTemplateLastHash` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // widgets uses a composite key of id, contentType and tags, so the same widget id can be
        // stored once per content type and tag set.
        db.execSQL("CREATE TABLE IF NOT EXISTS `widgets` (`id` INTEGER NOT NULL, `accountId` TEXT, `arrowStyle` TEXT, `autoplay` INTEGER NOT NULL, `autoplayDelay` INTEGER NOT NULL, `backgroundColor` TEXT, `itemEffect` TEXT, `name` TEXT NOT NULL, `openLinksInModal` INTEGER NOT NULL, `openLinksInModalDesktop` INTEGER NOT NULL, `planName` TEXT, `published` INTEGER NOT NULL, `showTitle` INTEGER NOT NULL, `skipBookend` INTEGER NOT NULL, `tags` TEXT NOT NULL, `contentType` TEXT NOT NULL, `defaultDirection` TEXT, `type` TEXT, `experienceType` TEXT, `widgetTitle` TEXT, `updatedAt` INTEGER, `additionalProps` TEXT, `altCdnUrls` TEXT, `gridColumnsCount` INTEGER, `apiKey` TEXT NOT NULL, PRIMARY KEY(`id`, `contentType`, `tags`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `widget_style` (`widgetId` INTEGER NOT NULL, `moveSeenToEnd` INTEGER NOT NULL, `itemWidth` INTEGER, `itemHeight` INTEGER, `itemSpacing` INTEGER, PRIMARY KEY(`widgetId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `ads_config` (`widgetId` INTEGER NOT NULL, `provider` TEXT NOT NULL, `startAdsAt` INTEGER NOT NULL, `frequency` INTEGER NOT NULL, `maxCount` INTEGER NOT NULL, `isEnabled` INTEGER NOT NULL, `adLabel` TEXT NOT NULL, `adLabelBackground` TEXT NOT NULL, `adLabelColor` TEXT NOT NULL, `allowAdSkip` INTEGER NOT NULL, `minAutoAdvance` INTEGER NOT NULL, `adLabelFontSize` INTEGER NOT NULL, `adUnitPath` TEXT NOT NULL, PRIMARY KEY(`widgetId`))");
        db.execSQL(RoomMasterTable.CREATE_QUERY);
        // The master table records the identity hash for later opens. It must match the identity
        // hash given to RoomOpenHelper below, or the file is treated as incompatible.
        db.execSQL(RoomMasterTable.createInsertQuery("9d2a4f1b6c8e3d5f7a9b1c2e4d6f8a01"));
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `stories`");
        db.execSQL("DROP TABLE IF EXISTS `seen`");
        db.execSQL("DROP TABLE IF EXISTS `presentation`");
        db.execSQL("DROP TABLE IF EXISTS `widget_base_template`");
        db.execSQL("DROP TABLE IF EXISTS `widgets`");
        db.execSQL("DROP TABLE IF EXISTS `widget_style`");
        db.execSQL("DROP TABLE IF EXISTS `ads_config`");
        // Listeners get onDestructiveMigration only after all tables are gone.
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables on a new file, so callbacks see the freshly created schema.
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Keeps the open handle for RoomDatabase and starts invalidation tracking before the
        // callbacks' onOpen runs.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Reports every schema as valid, so Room compares no columns here. Only the version and
        // identity hash checks apply on open.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "9d2a4f1b6c8e3d5f7a9b1c2e4d6f8a01", "0f9e8d7c6b5a49382716051423324150");
    // The file name comes from the builder's configuration; a null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Lists all seven tables so that writes to any of them notify observers. The empty maps mean
    // no shadow tables and no views.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "stories", "seen", "presentation", "widget_base_template", "widgets", "widget_style", "ads_config");
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All seven deletes commit together or not at all. No foreign keys are declared, so their
      // order does not matter.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `stories`");
      _db.execSQL("DELETE FROM `seen`");
      _db.execSQL("DELETE FROM `presentation`");
      _db.execSQL("DELETE FROM `widget_base_template`");
      _db.execSQL("DELETE FROM `widgets`");
      _db.execSQL("DELETE FROM `widget_style`");
      _db.execSQL("DELETE FROM `ads_config`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even when the deletes failed. The checkpoint writes WAL pages back into the main
      // file, and then VACUUM shrinks the file, but only when no outer transaction is open, since
      // it cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public StoryCacheDao getStoryCacheDao() {
    // Double-checked locking: the unsynchronized read is the fast path, and the second check
    // inside the lock stops two threads from each building a DAO. The other three getters follow
    // the same pattern.
    if (_storyCacheDao != null) {
      return _storyCacheDao;
    }
    synchronized (this) {
      if (_storyCacheDao == null) {
        _storyCacheDao = new StoryCacheDaoImpl(this);
      }
      return _storyCacheDao;
    }
  }

  @Override
  public StoryDao getStoryDao() {
    if (_storyDao != null) {
      return _storyDao;
    }
    synchronized (this) {
      if (_storyDao == null) {
        _storyDao = new StoryDaoImpl(this);
      }
      return _storyDao;
    }
  }

  @Override
  public BaseTemplateDao getBaseTemplateDao() {
    if (_baseTemplateDao != null) {
      return _baseTemplateDao;
    }
    synchronized (this) {
      if (_baseTemplateDao == null) {
        _baseTemplateDao = new BaseTemplateDaoImpl(this);
      }
      return _baseTemplateDao;
    }
  }

  @Override
  public StoryStateDao getStoryStateDao() {
    if (_storyStateDao != null) {
      return _storyStateDao;
    }
    synchronized (this) {
      if (_storyStateDao == null) {
        // StoryStateDaoImpl only keeps this database reference.
        _storyStateDao = new StoryStateDaoImpl(this);
      }
      return _storyStateDao;
    }
  }
}
