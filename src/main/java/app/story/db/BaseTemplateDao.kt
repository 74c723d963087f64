/*
 * Suspend storage of the base template: insert an entity, read back StoriesMeta or null.
 */
package app.story.db

import ads.WidgetBaseTemplateEntity
import data.StoriesMeta

abstract class BaseTemplateDao {
    abstract suspend fun insertBaseTemplate(entity: WidgetBaseTemplateEntity)

    abstract suspend fun getBaseTemplate(): StoriesMeta?
}
