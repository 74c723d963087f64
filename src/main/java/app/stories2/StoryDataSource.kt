/*
 * Supplies a Story for each adapter position; the nullable return lets a position have no story.
 */
package app.stories2

import app.content.Story

/**
 * The stories a layout manager lays out, by adapter position.
 */
interface StoryDataSource {
    fun getItem(position: Int): Story?
}
