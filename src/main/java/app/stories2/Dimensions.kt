package app.stories2

import android.content.Context
import kotlin.math.roundToInt

/**
 * A size in dp as pixels of this context's display; null stays null.
 */
fun Context.resolveDimen(dp: Int?): Int? = dp?.let { (it * resources.displayMetrics.density).roundToInt() }
