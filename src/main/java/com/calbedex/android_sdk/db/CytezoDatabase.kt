/*
 * Provides one lazily built Room database per process and exposes its four DAOs through it;
 * callers obtain it only via getDatabase, which builds it from the application context on first
 * use and logs the instance on every call.
 */
package com.calbedex.android_sdk.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.story.db.BaseTemplateDao
import app.story.db.StoryCacheDao
import app.story.db.StoryDao
import app.story.db.StoryStateDao
import app.util.AppLogger

abstract class CytezoDatabase : RoomDatabase() {
    abstract fun getStoryCacheDao(): StoryCacheDao

    abstract fun getStoryDao(): StoryDao

    abstract fun getBaseTemplateDao(): BaseTemplateDao

    abstract fun getStoryStateDao(): StoryStateDao

    companion object {
        @Volatile
        private var instance: CytezoDatabase? = null

        fun getDatabase(context: Context): CytezoDatabase {
            // Double-checked locking: the outer read skips the lock once built, the inner check
            // stops two threads that both saw null from building two databases, and @Volatile
            // publishes the assignment to other threads. Schema version mismatches, up or down,
            // drop stored data instead of failing.
            val database = instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CytezoDatabase::class.java,
                    "cytezo_db"
                ).fallbackToDestructiveMigration().fallbackToDestructiveMigrationOnDowngrade()
                    .build().also { instance = it }
            }
            instance = database
            AppLogger.log("Database: $instance")
            return database
        }
    }
}
