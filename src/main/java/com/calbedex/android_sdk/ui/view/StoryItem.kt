/*
 * Builds its two child views once and restyles them in bind, which may run again on the same item
 * as RecyclerView reuses it. bind sets every style property on each call, so an earlier story's
 * look does not carry over; only the overlay filter is left as it was. The ring drawable belongs
 * to this item alone and serves as the thumbnail's background, while an oval outline clips the
 * image to a circle.
 */
package com.calbedex.android_sdk.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.content.Story
import app.model.LayoutType
import app.support.ContextUtils
import app.support.ImageLoader
import app.theme.WidgetTheme
import widget.WidgetLayout

/**
 * One story in the widget: a round thumbnail (loaded through ImageLoader) in a ring, and the
 * story's title under it. A seen story has a grey ring and a grey title.
 */
class StoryItem(context: Context) : LinearLayout(context) {
    private val ring = GradientDrawable().apply { shape = GradientDrawable.OVAL }

    val circleImageView: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = ring
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
    }

    val titleView: TextView = TextView(context).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(circleImageView)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * recyclerHeight is the row height the widget computed (FIXED layout only).
     */
    fun bind(
        widgetTheme: WidgetTheme?,
        story: Story,
        layout: WidgetLayout,
        recyclerHeight: Int?,
        position: Int,
        size: Int
    ) {
        // Without a theme, bind returns at once and leaves whatever the view showed before.
        val theme = widgetTheme ?: return
        val settings = theme.themeSettings
        val featured = story.pinned
        val imageSize = theme.storyImageSize
        // A pinned story uses the featured border width when settings has one; every other case
        // falls back to theme.storyBorderSize.
        val border = if (featured) settings?.storyFeaturedBorderWidth ?: theme.storyBorderSize else theme.storyBorderSize
        // Seen wins over featured, so a seen pinned story still gets the grey SEEN_COLOR ring.
        val borderColor = when {
            story.seen -> WidgetTheme.SEEN_COLOR
            featured -> settings?.storyFeaturedBorderColor ?: theme.storyBorderColor
            else -> theme.storyBorderColor
        }
        ring.setColor(if (featured) settings?.storyFeaturedBackgroundColor ?: WidgetTheme.THUMBNAIL_COLOR else WidgetTheme.THUMBNAIL_COLOR)
        ring.setStroke(border, borderColor)
        // Padding of twice the stroke keeps the picture inside the ring. With imageSize 60 and
        // border 3, 6 px per side leaves a 48 px image.
        circleImageView.setPadding(border * 2, border * 2, border * 2, border * 2)
        // A fresh LayoutParams replaces any other size set on the thumbnail earlier, such as the
        // one AsymmetricGridLayoutManager applies.
        circleImageView.layoutParams = LayoutParams(imageSize, imageSize)

        val titleColor = if (featured) settings?.storyFeaturedTextColor ?: theme.storyTextColor else theme.storyTextColor
        titleView.apply {
            text = story.entity.name
            setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.storyTextSize.toFloat())
            setTextColor(if (story.seen) WidgetTheme.SEEN_COLOR else titleColor)
            // Falls back to Typeface.DEFAULT when no font loads, so a recycled item drops the
            // previous story's font.
            ContextUtils.loadTypeface(context, settings?.storyTextFont)?.let { typeface = it } ?: run { typeface = Typeface.DEFAULT }
            gravity = when (settings?.storyTextAlignment ?: app.theme.TextAlignment.CENTER) {
                app.theme.TextAlignment.LEFT -> Gravity.START
                app.theme.TextAlignment.CENTER -> Gravity.CENTER_HORIZONTAL
                app.theme.TextAlignment.RIGHT -> Gravity.END
            }
            val padding = settings?.storyTitleHorizontalPadding ?: 0
            setPadding(padding, 0, padding, 0)
        }
        // For position 2 of 10, a seen story reads "Name, story 3 of 10, seen".
        contentDescription = "${story.entity.name}, story ${position + 1} of $size" + if (story.seen) ", seen" else ""

        // A carousel row keeps the thumbnail's width; a grid cell fills its column.
        val spacing = theme.storyItemSpacing
        // Only a GRID theme in the DYNAMIC layout counts as a grid; a GRID theme in FIXED still
        // gets carousel sizing.
        val grid = theme.layoutType == LayoutType.GRID && layout == WidgetLayout.DYNAMIC
        // In FIXED with a known row height, the item takes that height less the vertical padding
        // on both sides: 200 - 2 * 16 = 168 px. Otherwise it wraps its content.
        layoutParams = RecyclerView.LayoutParams(
            if (grid) ViewGroup.LayoutParams.MATCH_PARENT else imageSize + spacing,
            if (layout == WidgetLayout.FIXED && recyclerHeight != null) recyclerHeight - 2 * theme.verticalPadding
            else ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = if (grid) spacing else 0 }
        // Half the spacing on each side gives neighbouring items one full spacing between them.
        setPadding(spacing / 2, 0, spacing / 2, 0)

        // Clearing first stops a recycled item from showing the last story's thumbnail while the
        // new one loads, or when the story has none.
        circleImageView.setImageDrawable(null)
        story.entity.thumbnail?.takeIf { it.isNotEmpty() }?.let {
            ImageLoader.instance.loadImage(it, circleImageView, theme.widgetEntity?.altCdnUrls)
        }
    }

    fun applyOverlayColorFilter() {
        // Draws black at alpha 80 of 255 over the image's own pixels, darkening the thumbnail by
        // about a third; the ring background is untouched.
        circleImageView.setColorFilter(Color.argb(80, 0, 0, 0), PorterDuff.Mode.SRC_ATOP)
    }

    fun clearOverlayColorFilter() {
        circleImageView.clearColorFilter()
    }
}
