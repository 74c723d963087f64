package com.calbedex.android_sdk.ui.view

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import app.stories2.StoryDataSource
import app.theme.WidgetTheme

/**
 * A vertical grid whose first story is heightMultiplier times as tall as the others.
 */
class AsymmetricGridLayoutManager(
    context: Context,
    private val widgetTheme: WidgetTheme,
    private val dataSource: StoryDataSource,
    private val heightMultiplier: Float
) : GridLayoutManager(context, widgetTheme.gridColumns, VERTICAL, false) {

    override fun addView(child: View, index: Int) {
        super.addView(child, index)
        val position = getPosition(child)
        if (position == 0 && dataSource.getItem(position) != null) {
            child.layoutParams.height = (widgetTheme.baseHeight * 2 * heightMultiplier).toInt()
        }
    }
}
