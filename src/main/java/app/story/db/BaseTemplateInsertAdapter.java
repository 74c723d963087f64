/*
 * Turns one WidgetBaseTemplateEntity into an INSERT OR REPLACE on widget_base_template:
 * createQuery supplies the SQL with four placeholders, and bind fills them with id as a long and
 * the three string columns as text or NULL.
 */
package app.story.db;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import ads.WidgetBaseTemplateEntity;

public final class BaseTemplateInsertAdapter extends EntityInsertionAdapter<WidgetBaseTemplateEntity> {
  public BaseTemplateInsertAdapter(final RoomDatabase db) {
    super(db);
  }

  @Override
  protected String createQuery() {
    return "INSERT OR REPLACE INTO `widget_base_template` (`id`,`mode`,`baseWidgetJsUrl`,`baseTemplateLastHash`) VALUES (?,?,?,?)";
  }

  @Override
  protected void bind(final SupportSQLiteStatement statement,
      final WidgetBaseTemplateEntity entity) {
    // Placeholder numbers are 1-based and follow the column list in createQuery, so the two must
    // change together.
    statement.bindLong(1, entity.getId());
    if (entity.getMode() == null) {
      statement.bindNull(2);
    } else {
      statement.bindString(2, entity.getMode());
    }
    if (entity.getBaseWidgetJsUrl() == null) {
      statement.bindNull(3);
    } else {
      statement.bindString(3, entity.getBaseWidgetJsUrl());
    }
    if (entity.getBaseTemplateLastHash() == null) {
      statement.bindNull(4);
    } else {
      statement.bindString(4, entity.getBaseTemplateLastHash());
    }
  }
}
