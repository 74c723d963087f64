/*
 * Resolves each visual setting of one widget on demand from mutable sources. These are the host's
 * ThemeSettings given at construction, plus the backend's WidgetEntity, WidgetStyle and
 * additional-properties JSON, each supplied later through its setter. Properties with getters
 * re-read these sources on every access, so a later setter call changes every following read;
 * properties initialised with a value are fixed. Sizes from the style and the dp defaults go
 * through ContextUtils.resolveDimension, so StorySdk.instance must be available when they are
 * read.
 */
package app.theme

import ads.WidgetEntity
import ads.WidgetStyle
import android.graphics.Color
import android.view.View
import app.model.AdPosition
import app.model.Direction
import app.model.LayoutType
import app.support.ContextUtils
import org.json.JSONObject

/**
 * How one stories widget looks. Each value comes from what the host app set (themeSettings), else
 * from the widget and style the backend sent, else from a default. Sizes are in pixels unless the
 * name says dp or sp.
 */
class WidgetTheme(val themeSettings: ThemeSettings?) {
    /**
     * Null until setStyle is called; the item sizes then fall back to 72, 104 and 8 dp.
     */
    var widgetStyle: WidgetStyle? = null
        private set
    private var entity: WidgetEntity? = null
    private var widgetConfig: JSONObject? = null

    val widgetEntity: WidgetEntity?
        get() = entity

    fun setStyle(style: WidgetStyle) {
        widgetStyle = style
    }

    /**
     * Replaces any earlier entity. layoutType, gridColumns, backgroundColor, the title and the
     * direction all read it.
     */
    fun setWidgetEntity(widgetEntity: WidgetEntity) {
        entity = widgetEntity
    }

    /**
     * The widget's additional properties, a JSON object (or null).
     */
    fun setWidgetConfig(config: String?) {
        // Invalid JSON is caught and stored as null, as is a null config. A bad update therefore
        // also drops an earlier valid config, and maxStoriesCount then returns null.
        widgetConfig = config?.let { runCatching { JSONObject(it) }.getOrNull() }
    }

    /**
     * Without an entity, the layout is a carousel with 3 grid columns.
     */
    val layoutType: LayoutType
        get() = entity?.type ?: LayoutType.CAROUSEL
    val gridColumns: Int
        get() = entity?.gridColumnsCount ?: 3

    val cornerRadius: Float
        get() = themeSettings?.widgetBorderRadius ?: dp(12).toFloat()
    val borderWidth: Int
        get() = themeSettings?.widgetBorderWidth ?: 0
    val borderColor: Int
        get() = themeSettings?.widgetBorderColor ?: Color.LTGRAY
    /** The card's colour, which the stories area shows; white by default. */
    val backgroundColor: Int
        get() = themeSettings?.widgetBackgroundColor
            ?: entity?.backgroundColor?.let { runCatching { Color.parseColor(it) }.getOrNull() }
            ?: Color.WHITE
    val horizontalPadding: Int
        get() = themeSettings?.widgetHorizontalSpacing ?: dp(8)
    val verticalPadding: Int
        get() = themeSettings?.widgetVerticalSpacing ?: dp(8)

    val showTitle: Boolean
        get() = themeSettings?.widgetTitleText != null || entity?.showTitle == true
    /**
     * Host text wins; otherwise the backend's widgetTitle is used, which may be null even when
     * showTitle is true.
     */
    val titleText: String?
        get() = themeSettings?.widgetTitleText ?: entity?.widgetTitle
    /** In sp. */
    val titleTextSize: Int
        get() = themeSettings?.widgetTitleSize ?: 18
    val titleColor: Int
        get() = themeSettings?.widgetTitleColor ?: TEXT_COLOR
    val titleFontFamily: String?
        get() = themeSettings?.widgetTitleFont
    val titleAlignment: TextAlignment
        get() = themeSettings?.widgetTitleAlignment ?: TextAlignment.LEFT
    val headerBorderHeight: Int
        get() = themeSettings?.widgetTitleBorderWidth ?: 0
    val headerBorderColor: Int
        get() = themeSettings?.widgetTitleBorderColor ?: Color.LTGRAY

    /**
     * These values are fixed here; neither the host nor the backend can change them.
     */
    val errorColor: Int = ERROR_COLOR
    val errorFontFamily: String? = null
    val customProgressBar: View?
        get() = themeSettings?.progressBarView
    val progressColor: Int = ACCENT_COLOR
    val isProgressBarShown = true

    // Items: a thumbnail with a title under it. baseHeight is half an item's height, so that
    // StoriesView's (height + verticalPadding) * 2 is the item with its padding above and below.
    val storyImageSize: Int
        get() = ContextUtils.resolveDimension(widgetStyle?.itemWidth ?: 72)!!
    /**
     * The style's item sizes are in dp and are converted with rounding. At density 2.625 the
     * default 72 dp width gives storyImageSize 189 px, and 8 dp spacing gives 21 px. The result is
     * never null because the input is never null.
     */
    val storyItemSpacing: Int
        get() = ContextUtils.resolveDimension(widgetStyle?.itemSpacing ?: 8)!!
    /**
     * Conversion happens before halving, and the integer division drops any odd pixel: 104 dp at
     * density 2.625 is 273 px, giving 136.
     */
    val baseHeight: Int
        get() = (ContextUtils.resolveDimension(widgetStyle?.itemHeight ?: 104)!!) / 2
    val minItemHeight: Int
        get() = baseHeight
    val maxItemHeight: Int
        get() = baseHeight
    /**
     * These are fixed for every widget too; none of them reads themeSettings, the entity or the
     * style.
     */
    val extraHeight = 0
    val shouldFilterStories = true
    val markAsSeenEnabled = true
    val leftPaddingDp = 0
    val rightPaddingDp = 0
    internal val arrowDirection: Direction = Direction.IN
    val bottomPadding = 0
    val adPosition: AdPosition = AdPosition.UNDEFINED
    val hasBottomSpacing = false
    val bottomSpacingDp = 0

    /** At most this many stories are shown; from the widget's additional properties. */
    val maxStoriesCount: Int?
        get() = widgetConfig?.takeIf { it.has("maxStoriesCount") }?.optInt("maxStoriesCount")

    /** Right-to-left widgets open the viewer from the other side. */
    val isReverseAnimation: Boolean
        get() = entity?.defaultDirection.equals("rtl", ignoreCase = true)

    val isEnabled = true

    fun animationDuration(): Long = 200L

    // The story items' look.
    val storyTextSize: Int
        get() = themeSettings?.storyTextSize ?: 12
    val storyTextColor: Int
        get() = themeSettings?.storyTextColor ?: TEXT_COLOR
    val storyBorderColor: Int
        get() = themeSettings?.storyImageBorderColor ?: ACCENT_COLOR
    val storyBorderSize: Int
        get() = themeSettings?.storyImageBorderSize ?: dp(3)

    /**
     * The !! holds because resolveDimension returns null only for null input.
     */
    private fun dp(value: Int): Int = ContextUtils.resolveDimension(value)!!

    companion object {
        // The widget's default colours; ERROR_COLOR is also res/values/colors.xml's stories_error,
        // which the layout reads.
        const val TEXT_COLOR = 0xFF212121.toInt()
        const val ERROR_COLOR = 0xFFC62828.toInt()
        const val ACCENT_COLOR = 0xFF1565C0.toInt()
        const val SEEN_COLOR = 0xFF9E9E9E.toInt()
        const val THUMBNAIL_COLOR = 0xFFB3E5FC.toInt()
    }
}
