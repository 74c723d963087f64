package app.slider

import app.model.ChangeScope
import app.model.MuteState

/**
 * The viewer's audio settings, shared by every page.
 */
internal class AudioControl(
    val behaviour: ChangeScope,
    var state: MuteState,
    val unmuteOnOutput: Boolean,
    val widgetId: Long,
)
