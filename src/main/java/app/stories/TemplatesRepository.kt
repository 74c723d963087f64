/*
 * Fetches the base template through the database's BaseTemplateDao and returns null when the DAO
 * returns none.
 */
package app.stories

import com.calbedex.android_sdk.db.CytezoDatabase
import data.StoriesMeta

/**
 * Reads the base widget template that the stories responses store.
 */
class TemplatesRepository(private val database: CytezoDatabase) {
    suspend fun fetch(): StoriesMeta? = database.getBaseTemplateDao().getBaseTemplate()
}
