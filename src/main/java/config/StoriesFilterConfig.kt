/*
 * Instances come only from Builder or from a Parcel, since the constructor is private. Builder
 * always leaves selectionType at ALL, so only the Parcel path carries another value. prefix and
 * suffix build unencoded keys, while toQueryParams URL-encodes each part.
 */
package config

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import app.model.StoryFilter
import app.model.TextDirection

/**
 * Which stories a widget asks for: tags, a filter and extra parameters (translations). prefix and
 * suffix together make the cache key of the widget's stories; toQueryParams is the same selection
 * as a query string for the backend.
 */
class StoriesFilterConfig private constructor(
    val tags: List<String>,
    val params: Map<String, String>,
    val value: String?,
    val selectionType: StoryFilter = StoryFilter.ALL
) : Parcelable {
    val prefix: String
        get() = tags.joinToString(",")

    /**
     * The filter value comes first, then params in insertion order. Value "popular" with {lang=en}
     * gives "popular&lang=en", and the same params put in another order give a different key.
     */
    val suffix: String
        get() = (listOfNotNull(value) + params.map { "${it.key}=${it.value}" }).joinToString("&")

    fun toQueryParams(): String {
        val query = mutableListOf<String>()
        // Uri.encode turns the comma into %2C, so tags news and sport become tags=news%2Csport; an
        // empty config gives an empty string.
        if (tags.isNotEmpty()) query.add("tags=" + Uri.encode(tags.joinToString(",")))
        value?.let { query.add("filter=" + Uri.encode(it)) }
        params.forEach { query.add(Uri.encode(it.key) + "=" + Uri.encode(it.value)) }
        return query.joinToString("&")
    }

    /** The "direction" parameter ("rtl" or "ltr", any case), or null when it is missing or unknown. */
    internal fun textDirection(): TextDirection? =
        TextDirection.values().firstOrNull { it.name.equals(params["direction"], ignoreCase = true) }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(tags)
        // The count goes before the pairs so CREATOR knows how many key and value reads to make.
        // The field order here is the order CREATOR reads.
        dest.writeInt(params.size)
        params.forEach {
            dest.writeString(it.key)
            dest.writeString(it.value)
        }
        dest.writeString(value)
        dest.writeString(selectionType.name)
    }

    override fun describeContents(): Int = 0

    class Builder {
        private var tags: List<String> = emptyList()
        private val params = LinkedHashMap<String, String>()
        private var filter: String? = null

        fun tags(tags: List<String>) = apply { this.tags = tags }

        fun put(key: String, value: String) = apply { params[key] = value }

        fun filter(filter: String) = apply { this.filter = filter }

        /**
         * Copies params, so later put calls on this builder don't change configs already built. A
         * repeated key keeps its first position and takes the last value.
         */
        fun build() = StoriesFilterConfig(tags, LinkedHashMap(params), filter)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<StoriesFilterConfig> {
            override fun createFromParcel(source: Parcel): StoriesFilterConfig {
                val tags = source.createStringArrayList()!!
                val params = LinkedHashMap<String, String>()
                repeat(source.readInt()) { params[source.readString()!!] = source.readString()!! }
                return StoriesFilterConfig(tags, params, source.readString(), StoryFilter.valueOf(source.readString()!!))
            }

            override fun newArray(size: Int): Array<StoriesFilterConfig?> = arrayOfNulls(size)
        }
    }
}
