/*
 * Contract for receiving pager scroll offsets in pixels and page selection by position.
 */
package app.stories3

abstract class PagerListener {
    abstract fun onPageScrolled(position: Int, positionOffsetPixels: Int)
    abstract fun onPageSelected(position: Int)
}
