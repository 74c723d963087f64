/*
 * Declares the suspend operations of the widget cache, implemented by StoryCacheDaoImpl. There are
 * single-row inserts for widgets, styles and ads configs, a batch insert of seen rows, and two
 * reads.
 */
package app.story.db

import ads.AdsConfigEntity
import ads.SeenEntity
import ads.WidgetEntity
import ads.WidgetStyle
import model.WidgetPage

/**
 * The widget cache: widgets, their styles, their ads configuration and seen lists.
 */
abstract class StoryCacheDao {
    abstract suspend fun insertWidget(entity: WidgetEntity)

    abstract suspend fun insertWidgetStyle(entity: WidgetStyle)

    abstract suspend fun insertAdsConfig(entity: AdsConfigEntity)

    abstract suspend fun insertSeen(entities: List<SeenEntity>)

    abstract suspend fun loadWidget(widgetId: Long, contentType: String, tags: String, apiKey: String): WidgetPage?

    abstract suspend fun loadAdConfig(widgetId: Long): AdsConfigEntity?
}
