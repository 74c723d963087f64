/*
 * Supplies the SQL that deletes every row of stories, which SharedSQLiteStatement compiles once
 * and reuses while free.
 */
package app.story.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

public final class DeleteAllStoriesStatement extends SharedSQLiteStatement {
  public DeleteAllStoriesStatement(final RoomDatabase db) {
    super(db);
  }

  @Override
  public String createQuery() {
    final String _query = "DELETE FROM stories";
    return _query;
  }
}
