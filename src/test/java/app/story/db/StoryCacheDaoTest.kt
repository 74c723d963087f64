package app.story.db

import ads.AdsConfigEntity
import ads.WidgetEntity
import ads.WidgetStyle
import androidx.room.Room
import app.model.AdProvider
import app.model.LayoutType
import app.model.StoryType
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
class StoryCacheDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CytezoDatabase::class.java).build()
    private val dao = db.getStoryCacheDao()

    @After
    fun close() = db.close()

    private fun widget(name: String) = WidgetEntity(7, "acc", null, true, 3, "#fff", null, name, false, false, null,
        true, true, false, "all", "home", null, LayoutType.entries.first(), StoryType.entries.first(), "Top",
        Date(1000), null, mapOf("c77" to "https://c77.example/"), 3)

    @Test
    fun widgetWithStyleAndAdsIsFoundByTheRepositoryKey() = runBlocking {
        val ads = AdsConfigEntity(7, AdProvider.ADMANAGER, 2, 3, 4, true, "Ad", "#000", "#fff", false, 5, 12, "/unit")
        dao.insertWidget(widget("old"))
        dao.insertWidget(widget("Home"))
        dao.insertWidgetStyle(WidgetStyle(7, moveSeenToEnd = true, itemWidth = 80))
        dao.insertAdsConfig(ads)

        val page = dao.loadWidget(7, "home", "all", "acc")!!

        assertEquals(widget("Home"), page.widgetEntity)
        assertEquals(WidgetStyle(7, moveSeenToEnd = true, itemWidth = 80), page.style)
        assertEquals(ads, page.adsConfig)
        assertEquals(ads, dao.loadAdConfig(7))
        assertNull(dao.loadWidget(7, "home", "liked", "acc"))
        assertNull(dao.loadWidget(7, "other", "all", "acc"))
        assertNull(dao.loadAdConfig(8))
    }
}
