/*
 * Runs StoryDao against an in-memory Room database; each test gets its own database, which is
 * closed after the test. Stories are written with replaceStories or insertStories and read back by
 * widget, key and filter. Seen and presentation rows are joined onto each story, so every result
 * carries a seen flag, seenAt and presentedAt.
 */
package app.story.db

import ads.PresentationEntity
import ads.SeenEntity
import ads.StoryEntity
import androidx.room.Room
import app.model.ItemKind
import app.model.StoryFilter
import com.calbedex.android_sdk.db.CytezoDatabase
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoryDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CytezoDatabase::class.java).build()
    private val dao = db.getStoryDao()

    @After
    fun close() = db.close()

    /**
     * Builds a story whose widget, key, filter and update time can vary. The seen checks compare
     * seen dates against updatedAt, which defaults to 1000.
     */
    private fun story(id: Long, widgetId: Long = 7, key: String = "home", filter: String = "all", updatedAt: Long = 1000) =
        StoryEntity(id, widgetId, key, listOf("a", "b"), filter, "h$id", "Story $id", null, true, null, null, "t$id",
            null, null, null, null, null, true, Date(500), Date(updatedAt), ItemKind.DEFAULT)

    @Test
    fun storiesAreReadBackPerWidgetKeyAndFilterWithSeenFlags() = runBlocking {
        dao.replaceStories(7, listOf(story(1), story(2, updatedAt = 5000)), "home", StoryFilter.ALL)
        dao.insertStories(listOf(story(3, widgetId = 8), story(4, key = "other"), story(5, filter = "liked")))
        // seen after the update counts; seen before a later update does not
        dao.insertSeen(SeenEntity(1, Date(2000)))
        dao.insertSeen(SeenEntity(2, Date(2000)))
        dao.insertPresentation(PresentationEntity(2, Date(3000)))

        // Stories 3, 4 and 5 each differ in widget, key or filter, so they are left out. The query
        // order is not relied on, hence the sort.
        val read = dao.getStoriesWithSeen(7, "home", "all").sortedBy { it.entity.storyId }

        assertEquals(listOf(1L, 2L), read.map { it.entity.storyId })
        assertEquals(story(1), read[0].entity)
        // Story 1 was seen at 2000, after its update at 1000, so it reads true. Story 2 was seen
        // at 2000, before its update at 5000, so it reads false.
        assertEquals(listOf(true, false), read.map { it.seen })
        assertEquals(listOf(null, Date(3000)), read.map { it.presentedAt })
    }

    @Test
    fun replaceStoriesDropsOnlyTheOldStoriesOfThatKeyAndFilter() = runBlocking {
        dao.insertStories(listOf(story(1), story(2), story(3, key = "other")))

        dao.replaceStories(7, listOf(story(4)), "home", StoryFilter.ALL)

        assertEquals(listOf(4L), dao.getStories(7, "home", "all").map { it.storyId })
        assertEquals(listOf(3L), dao.getStories(7, "other", "all").map { it.storyId })
    }

    @Test
    fun seenAndPresentationRowsReplaceOnTheSameStory() = runBlocking {
        dao.insertStories(listOf(story(1)))
        dao.insertSeen(SeenEntity(1, Date(2000)))
        // The second seen row replaces the first, and its date of 900 falls before the update at
        // 1000.
        dao.insertSeen(SeenEntity(1, Date(900)))
        dao.insertPresentation(PresentationEntity(1, Date(3000)))
        dao.insertPresentation(PresentationEntity(1, Date(4000)))

        val read = dao.getStoriesWithSeen(7, "home", "all").single()

        // seenAt comes back null because the only seen row is older than the update, while the
        // newer presentation date of 4000 wins.
        assertNull(read.seenAt)
        assertEquals(Date(4000), read.presentedAt)
    }
}
