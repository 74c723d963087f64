package app.util

import ads.AdsConfigEntity
import ads.SeenEntity
import ads.StoryEntity
import ads.WidgetBaseTemplateEntity
import ads.WidgetEntity
import ads.WidgetStyle
import app.stories.StoriesRepository

/**
 * Updates the [StoriesRepository] with the provided data.
 *
 * This suspend function inserts/updates:
 * - The widget
 * - The widget style
 * - The list of stories
 * - The optional base template
 * - The optional ads configuration
 * - The optional seen stories
 *
 * It handles null values for optional fields by skipping their insertion.
 *
 * @param newWidget The widget entity to insert.
 * @param newStyle The widget style entity to insert.
 * @param stories The list of story entities to insert.
 * @param newBaseTemplate The base template entity to insert (null if not provided).
 * @param newAdsConfig The ads configuration entity to insert (null if not provided).
 * @param seenStories The list of seen story entities to insert (null if not provided).
 * @return `null` when [seenStories] is null.
 */
suspend fun StoriesRepository.saveStoriesUpdate(
    newWidget: WidgetEntity,
    newStyle: WidgetStyle,
    stories: List<StoryEntity>,
    newBaseTemplate: WidgetBaseTemplateEntity?,
    newAdsConfig: AdsConfigEntity?,
    seenStories: List<SeenEntity>?
): Unit? {
    // The widget and its style go in first, and the stories below are stored under newWidget.id.
    database.getStoryCacheDao().insertWidget(newWidget)
    database.getStoryCacheDao().insertWidgetStyle(newStyle)
    // internalTags and filter come from the repository's query key and selectionType, not from the
    // arguments.
    database.getStoryDao().replaceStories(
        widgetId = newWidget.id,
        list = stories,
        internalTags = getQueryKey(),
        filter = selectionType
    )
    // A null optional entity is skipped, so nothing is written for it and any stored row stays
    // unchanged.
    newBaseTemplate?.let {
        database.getBaseTemplateDao().insertBaseTemplate(it)
    }
    newAdsConfig?.let {
        database.getStoryCacheDao().insertAdsConfig(it)
    }
    // The result is null only when seenStories is null, and an empty list is still passed to
    // insertSeen.
    return seenStories?.let {
        database.getStoryCacheDao().insertSeen(it)
    }
}
