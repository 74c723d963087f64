/*
 * Abstract data-access type for stored stories, their seen marks and presentation records. Only
 * replaceStories has a body, and it is built from the abstract getStories, deleteByIds and
 * insertStories.
 */
package app.story.db

import ads.PresentationEntity
import ads.SeenEntity
import ads.StoryEntity
import app.content.Story
import app.model.StoryFilter

abstract class StoryDao {
    abstract suspend fun deleteByIds(ids: List<Long>)

    abstract suspend fun insertStories(entities: List<StoryEntity>)

    abstract suspend fun getStories(widgetId: Long, internalTags: String?, contentType: String?): List<StoryEntity>

    abstract suspend fun getStoriesWithSeen(widgetId: Long, internalTags: String?, contentType: String?): List<Story>

    abstract suspend fun insertSeen(entity: SeenEntity)

    abstract suspend fun insertPresentation(entity: PresentationEntity)

    /**
     * Drops the widget's stored stories for this key and filter, then stores the new list.
     */
    open suspend fun replaceStories(widgetId: Long, list: List<StoryEntity>, internalTags: String?, filter: StoryFilter) {
        // The ids removed are those getStories returns for this widget, internalTags and
        // filter.value as content type. An empty list therefore leaves that set empty.
        deleteByIds(getStories(widgetId, internalTags, filter.value).map { it.storyId })
        insertStories(list)
    }
}
