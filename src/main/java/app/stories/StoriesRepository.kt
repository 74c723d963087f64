/*
 * Loads a widget's stories from the local Room database and from the remote source, and emits them
 * as a Flow of StoryResult. loadData reads the cache through loadStories and emits it first. It
 * throttles full-list network fetches with a timestamp kept in the SDK preferences. A successful
 * response goes to storeResponse and is written in one transaction, then the database is read
 * again and the result is emitted only when something changed. loadAds relays one remote ads call,
 * and presentation and seen events go straight to the story DAO. loadData and loadStories call
 * StorySdk.instance directly, so the SDK must be initialized before loadData is collected.
 */
package app.stories

import androidx.room.withTransaction
import com.calbedex.android_sdk.db.CytezoDatabase
import config.StoriesFilterConfig
import datasource.StoriesRemoteSource
import ads.AdsConfigEntity
import ads.PresentationEntity
import ads.SeenEntity
import app.util.saveStoriesUpdate
import ads.WidgetStyle
import exception.UnknownErrorException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import mapper.AdsConfigMapper
import mapper.StoriesMapper
import mapper.StoryMetaMapper
import mapper.WidgetStyleMapper
import mapper.WidgetBaseTemplateMapper
import mapper.WidgetEntityMapper
import model.WidgetStories
import app.content.Story
import response.AdsDataResponse
import response.StoriesResponse
import app.stories3.SdkError
import app.stories3.StorySdk
import app.model.StoryFilter
import app.state.LoadStatus

class StoriesRepository(
    private val widgetId: Long?,
    private val filter : StoriesFilterConfig? = null ,
    internal val database: CytezoDatabase,
) {

    private val remote: StoriesRemoteSource = StoriesRemoteSource.create()

    /**
     * These are getters, read on every access, so the throttle key follows whatever credentials
     * the SDK holds at that moment.
     */
    private val apiKey get() = if ( StorySdk.isInitialized()) StorySdk.instance.getStoredApiKey() else ""
    private val storedAccountId get() = if ( StorySdk.isInitialized()) StorySdk.instance.getStoredAccountId() else ""
    /**
     * With no filter this is ALL, which is the only selection the one-minute network throttle
     * applies to.
     */
    internal val selectionType get() = filter?.selectionType ?: StoryFilter.ALL
    suspend fun loadAdConfig(widgetId: Long) = database.getStoryCacheDao().loadAdConfig ( widgetId )
    suspend fun saveEvent(presentationEvent: PresentationEntity) {
        database.getStoryDao().insertPresentation(presentationEvent)
    }
    suspend fun saveSeenEvent ( seenEvent: SeenEntity ) {
        database.getStoryDao().insertSeen(seenEvent)
    }

    private fun getValue(): String = filter?.value ?: ""
    /**
     * Nulls become empty strings, so prefix "a" with suffix null gives "a". Prefix "a" with suffix
     * "b" and prefix "ab" with no suffix both give "ab" and share cache rows.
     */
    fun getQueryKey(): String = (filter?.prefix ?: "")+(filter?.suffix ?: "")

    private suspend fun  loadStories(): WidgetStories? {
        // Requires a non-null widgetId and an initialized SDK, or this throws.
        val page = database.getStoryCacheDao().loadWidget(
            widgetId!!,
            getQueryKey(),
            selectionType.value,
            StorySdk.instance.getStoredApiKey()
        )
        // The stories are read even when the page turns out to be null; in that case they are
        // dropped below.
        val stories = database.getStoryDao().getStoriesWithSeen(widgetId, getQueryKey(), selectionType.value)
        // The base template is read without any widget key.
        val meta = database.getBaseTemplateDao().getBaseTemplate()
        if (page == null) return null
        val moveSeenToEnd = page.style.moveSeenToEnd
        // Pinned stories come first; inside each group seen stories go last when the widget asks for it
        val (pinned, regular) = stories.partition { it.pinned }
        // partition keeps the original order. With moveSeenToEnd, pinned [P1 seen, P2] and regular
        // [R1 seen, R2] become P2, P1, R2, R1. Without it every story lands in the unseen lists,
        // giving P1, P2, R1, R2.
        val (pinnedSeen, pinnedUnseen) = pinned.partition { it.seen && moveSeenToEnd }
        val (regularSeen, regularUnseen) = regular.partition { it.seen && moveSeenToEnd }
        return WidgetStories(
            page = page,
            stories = pinnedUnseen + pinnedSeen + regularUnseen + regularSeen,
            meta = meta
        )
    }

    /**
     * A SUCCESS whose data is null emits nothing after the initial Loading.
     */
    fun loadAds(adsConfig: AdsConfigEntity): Flow<StoryResult<AdsDataResponse>> = flow {
        emit(StoryResult.Loading())
        val loadFromAPI = remote.loadAds(widgetId, adsConfig)
        when (loadFromAPI.status) {
            LoadStatus.SUCCESS -> loadFromAPI.data?.let { emit(StoryResult.Success(it)) }
            LoadStatus.FAILED -> emit(StoryResult.Failed(loadFromAPI.error ?: UnknownErrorException()))
            LoadStatus.LOADING -> emit(StoryResult.Loading())
        }
    }

    /**
     * Each collection runs the whole sequence again: cache read, throttle check, fetch, store and
     * reload.
     */
    fun loadData(): Flow<StoryResult<WidgetStories>> = flow {
        emit(StoryResult.Loading())
        val storedData = loadStories()
          storedData?.let { emit (StoryResult.Success( it ) ) }
        // One throttle timestamp per combination of credentials, account and filter. Before the
        // SDK is initialized the key and account id parts are empty.
        val key = "calbedex_me_${apiKey}_${storedAccountId}_${widgetId}_${getValue()}_${getQueryKey()}_${selectionType.value}"
        // The time is in seconds, as is the stored value. With a stored 1000 and a current 1030
        // the gap is 30, below 60, so the flow ends after the cached emit. The default 0 lets the
        // first fetch through.
        val now = System.currentTimeMillis()/1000
        // The full list is fetched from the network at most once a minute
        if ( selectionType == StoryFilter.ALL && ( now - StorySdk.instance.preferences.getLong(key,0) < 60  )) return@flow
        val loadFromAPI = remote.loadStories(widgetId, filter )
        when (loadFromAPI.status){
            LoadStatus.SUCCESS ->  {
                storeResponse( loadFromAPI.data )
            }
            // A failure with no cache falls through to the reload, which then reports the error.
            LoadStatus.FAILED -> {
                // Cached stories stay visible; the error is only reported (below) when there are none
                if (storedData != null) return@flow
            }
            LoadStatus.LOADING -> emit(StoryResult.Loading()).also { return@flow }
            else -> return@flow
        }

        // Reading back from the database, rather than using the response, means the emitted data
        // carries seen flags and the pinned and seen ordering.
        val reloadFromDB = loadStories()
        // This also covers a successful response without a widget, since storeResponse then writes
        // nothing. With no error attached, UnknownErrorException is emitted.
        if ( storedData == null && reloadFromDB == null) {
            StorySdk.instance.eventListener?.onError(
                SdkError(
                    type = SdkError.ErrorType.STORY_LOAD_FAILED,
                    objectType = SdkError.ObjectType.WIDGET,
                    objectId = widgetId,
                    message = "Failed to load stories",
                    error = loadFromAPI.error
                )
            )
            emit(StoryResult.Failed(loadFromAPI.error ?: UnknownErrorException()))
            return@flow
        }
        if (reloadFromDB == null) return@flow
        // The timestamp is written only after the database yields a widget, so fetches that end
        // earlier do not start the one-minute window.
        StorySdk.instance.preferences.edit().putLong( key, now ).apply()
        val newTemplateHash = reloadFromDB.meta?.baseTemplateLastHash
        // The SDK cache is cleared when the template hash changes; a missing hash never clears it.
        if ( newTemplateHash != null && storedData?.meta?.baseTemplateLastHash != newTemplateHash) StorySdk.instance.clearCache()
        // When there was no cache, the new updatedAt is compared with null.
        if (reloadFromDB.page.widgetEntity.updatedAt != storedData?.page?.widgetEntity?.updatedAt) {
            emit( StoryResult.Success( reloadFromDB ) )
            return@flow
        }
        val storedStories = storedData?.stories?.toList() ?: return@flow
        val newStories = reloadFromDB.stories
        if (!areStoriesEquivalent(storedStories, newStories)) {
            emit( StoryResult.Success( reloadFromDB ) )
            return@flow
        }
        // Same stories in the same order: only emit when one was updated or is gone
        val changed = storedStories.any { stored ->
            newStories.any { it.entity.storyId == stored.entity.storyId && it.entity.updatedAt != stored.entity.updatedAt } ||
                !newStories.any { it.entity.storyId == stored.entity.storyId }
        }
        // When ids and updatedAt all match, nothing more is emitted and collectors keep the cached
        // value sent at the start.
        if (changed) emit( StoryResult.Success( reloadFromDB ) )
    }

    /**
     * Only story ids are compared, position by position, so [1, 2] against [2, 1] is not
     * equivalent, while changed content under the same ids is.
     */
    private fun areStoriesEquivalent(a: List<Story>, b: List<Story>): Boolean {
        if (a.size != b.size) return false
        for (i in a.indices) {
            if (a[i].entity.storyId != b[i].entity.storyId) return false
        }
        return true
    }


    private suspend fun storeResponse(
        response: StoriesResponse?
    ) {
        // A null response or widget writes nothing.
        val widget = response?.widget ?: return
        val widgetEntity = WidgetEntityMapper(  ).map( widget ).apply {
            // Stored under the same query key, selection value and API key that loadStories looks
            // up, so the widget is found again.
            contentType = getQueryKey()
            tags = selectionType.value
            apiKey = StorySdk.instance.getStoredApiKey()
        }
        // A widget with no style still gets a style row built from its id alone.
        val style = widget.style?.let { WidgetStyleMapper( widget ).map( it ) } ?: WidgetStyle(
            widgetId = widget.id
        )
        val advertisement = widget.ads?.let { AdsConfigMapper( widget ).map( it ) }
        val stories = response.stories?.map {
            // Each story is tagged with the widget id, query key and selection value that
            // getStoriesWithSeen filters on.
            StoriesMapper( widgetEntity.id, getQueryKey(), selectionType.value ).map( it )
        } ?: emptyList()
        val baseTemplate = widget.style?.let { WidgetBaseTemplateMapper( widget ).map( it ) }
        val metaResponse = response.meta?.let { StoryMetaMapper(  ).map( it ) }
        // Room's withTransaction rolls the transaction back if it throws, so the widget, style,
        // stories, seen data, ads config and template are saved together or not at all.
        database.withTransaction {
            saveStoriesUpdate(
                newWidget = widgetEntity,
                newStyle = style,
                stories = stories,
                seenStories = metaResponse,
                newAdsConfig = advertisement,
                newBaseTemplate = baseTemplate
            )
        }
    }
}
