/*
 * Defines three load states: success, failure, or still in progress.
 */
package app.state

internal enum class LoadStatus { SUCCESS, FAILED, LOADING }
