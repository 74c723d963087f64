/*
 * Pairs an HTML template body with an id that defaults to 1.
 */
package ads

data class BaseTemplate (
   val id: Long = 1,
    val html: String
)
