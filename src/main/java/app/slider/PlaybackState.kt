/*
 * Two states a story's playback can be in.
 */
package app.slider

enum class PlaybackState  {

    PLAYING,

    PAUSED;


}
