/*
 * Holds one process-wide, eagerly created story list, shared by every caller of getInstance.
 */
package app.slider

import app.content.Story

internal class StoryRegistry private constructor() {
    var stories = java.util.ArrayList<Story>()

    companion object {
        @Volatile
        private var instance: StoryRegistry = StoryRegistry()

        @JvmStatic
        fun getInstance(): StoryRegistry {
            return instance
        }
    }

}
