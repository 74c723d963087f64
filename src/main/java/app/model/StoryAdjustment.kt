/*
 * Sealed adjustment type whose only case carries a height multiplier for the first story.
 */
package app.model

sealed class StoryAdjustment {
    data class AdjustFirstStoryHeight(val heightMultiplier: Float) : StoryAdjustment()
}
