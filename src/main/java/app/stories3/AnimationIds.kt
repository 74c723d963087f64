/*
 * Exposes the SDK's R.anim ids through getters, giving callers one place to name them.
 */
package app.stories3

/**
 * Animation resource ids for the screens the SDK opens.
 */
object AnimationIds {
    val enter: Int get() = R.anim.enter
    val enterReverse: Int get() = R.anim.enter_reverse
    val exit: Int get() = R.anim.exit
    val storyEnter: Int get() = R.anim.story_enter
    val nothing: Int get() = R.anim.nothing
}
