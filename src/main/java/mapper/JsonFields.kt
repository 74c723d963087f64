/*
 * Each reader checks isNull first and only then calls the matching get method. That method throws
 * JSONException on a value it cannot convert, such as text where a number is expected.
 */
package mapper

import java.util.Date
import org.json.JSONObject

// Missing and JSON null keys both read as null.
internal fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

internal fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

internal fun JSONObject.intOrNull(key: String): Int? = if (isNull(key)) null else getInt(key)

internal fun JSONObject.booleanOrNull(key: String): Boolean? = if (isNull(key)) null else getBoolean(key)

/**
 * The value is read as epoch milliseconds, so 1000 becomes one second after the epoch.
 */
internal fun JSONObject.dateOrNull(key: String): Date? = longOrNull(key)?.let { Date(it) }
