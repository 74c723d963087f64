/*
 * Keeps the database it was built with and runs no queries; it needs no type converters, so the
 * list is empty.
 */
package app.story.db;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

public final class StoryStateDaoImpl extends StoryStateDao {
  public final RoomDatabase __db;

  public StoryStateDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
