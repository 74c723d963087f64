/*
 * Models a load as Loading, as Success carrying its data, or as Failed carrying the exception.
 */
package app.stories

/**
 * One state of a load. data is set only on Success.
 */
sealed class StoryResult<T>(val data: T? = null) {
    class Loading<T> : StoryResult<T>()

    class Success<T>(data: T) : StoryResult<T>(data)

    class Failed<T>(val error: Exception) : StoryResult<T>()
}
