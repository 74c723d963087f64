/*
 * Internal two-outcome lookup result, SUCCESS or NOT_FOUND, without attached data.
 */
package app.model

internal enum class LookupResult { SUCCESS, NOT_FOUND }
