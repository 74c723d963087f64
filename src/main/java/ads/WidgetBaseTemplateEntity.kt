/*
 * Holds the base widget script URL, its last known hash and a mode string, with hand-written value
 * equality and toString.
 */
package ads

class WidgetBaseTemplateEntity constructor(
    val id: Long = 1,
    val mode: String,
    val baseWidgetJsUrl: String,
    val baseTemplateLastHash: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WidgetBaseTemplateEntity) return false
        if (id != other.id) return false
        if (mode != other.mode) return false
        if (baseWidgetJsUrl != other.baseWidgetJsUrl) return false
        if (baseTemplateLastHash != other.baseTemplateLastHash) return false
        return true
    }

    /**
     * With the default id 1 the seed is 1, since a Long of 1 hashes to 1; a mode of "a" (hash 97)
     * then gives 31 * 1 + 97 = 128 before the URL and hash are folded in.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + mode.hashCode()
        result = 31 * result + baseWidgetJsUrl.hashCode()
        result = 31 * result + baseTemplateLastHash.hashCode()
        return result
    }

    override fun toString(): String {
        return "WidgetBaseTemplateEntity(id=$id, mode=$mode, baseWidgetJsUrl=$baseWidgetJsUrl, baseTemplateLastHash=$baseTemplateLastHash)"
    }
}
