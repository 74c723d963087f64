package app.paint

import android.graphics.Paint

/** Parses desired alignment names to the Android Paint.Align enum. */
internal fun Any?.toAlign(): Paint.Align = parseAlign(this)

/**
 * Matching is exact and case-sensitive, so null, "Center" or any other value yields LEFT.
 */
internal fun parseAlign(o: Any?): Paint.Align {
  return when (o) {
    "center" -> Paint.Align.CENTER
    "right"  -> Paint.Align.RIGHT
    else     -> Paint.Align.LEFT
  }
}
