/*
 * Carries one backend call's outcome: a status, plus data on success or the exception on failure.
 */
package datasource

import app.state.LoadStatus

internal class RemoteResult<T>(
    val status: LoadStatus,
    val data: T? = null,
    val error: Exception? = null
)
