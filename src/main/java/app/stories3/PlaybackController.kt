/*
 * Playback surface whose three methods throw NullPointerException unless overridden; StorySdk's
 * forwarder overrides all of them.
 */
package app.stories3

import app.model.ResumeMode
import app.model.Visibility

open class PlaybackController {
    open fun play() {
        throw NullPointerException()
    }

    open fun setControlsVisibility(controlsVisibility: Visibility) {
        throw NullPointerException()
    }

    open fun setPlaybackMode(mode: ResumeMode) {
        throw NullPointerException()
    }
}
