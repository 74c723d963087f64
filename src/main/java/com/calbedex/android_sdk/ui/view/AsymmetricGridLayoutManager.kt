/*
 * The span lookup gives position 0 the whole row, and addView resizes that cell and its thumbnail
 * each time the view is attached.
 */
package com.calbedex.android_sdk.ui.view

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import app.stories2.StoryDataSource
import app.theme.WidgetTheme

/**
 * A vertical grid whose first story is heightMultiplier times as tall as the others, with its
 * thumbnail scaled alike. It fills a row of its own, as a grid row takes its tallest cell's height.
 */
class AsymmetricGridLayoutManager(
    context: Context,
    private val widgetTheme: WidgetTheme,
    private val dataSource: StoryDataSource,
    private val heightMultiplier: Float
) : GridLayoutManager(context, widgetTheme.gridColumns, VERTICAL, false) {

    init {
        spanSizeLookup = object : SpanSizeLookup() {
            // When dataSource has no item at position 0, that cell takes one span like the rest.
            override fun getSpanSize(position: Int) =
                if (position == 0 && dataSource.getItem(position) != null) spanCount else 1
        }
    }

    override fun addView(child: View, index: Int) {
        super.addView(child, index)
        val position = getPosition(child)
        if (position == 0 && dataSource.getItem(position) != null) {
            // With baseHeight 100 and multiplier 1.5 the first cell is 100 * 2 * 1.5 = 300 px
            // tall, and a storyImageSize of 60 becomes a 90 px thumbnail.
            child.layoutParams.height = (widgetTheme.baseHeight * 2 * heightMultiplier).toInt()
            (child as? StoryItem)?.circleImageView?.layoutParams?.apply {
                width = (widgetTheme.storyImageSize * heightMultiplier).toInt()
                height = width
            }
        }
    }
}
