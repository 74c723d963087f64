/*
 * Holds one widget's display and behaviour settings: layout and story types, autoplay timing, link
 * handling, styling, tags and content type, alternate CDN URLs and grid column count. equals,
 * hashCode and toString are written by hand over all constructor properties in one shared order,
 * so two entities built with the same settings compare equal. tags and contentType are vars, as is
 * apiKey, which is declared in the body and left out of equality, hashing and toString.
 */
package ads

import app.model.LayoutType
import app.model.StoryType
import java.util.Date

class WidgetEntity constructor( val id: Long,
                                val accountId: String?,
                                val arrowStyle: String?,
                                val autoplay: Boolean,
                                val autoplayDelay: Int,
                                val backgroundColor: String?,
                                val itemEffect: String?,
                                val name: String,
                                val openLinksInModal: Boolean,
                                val openLinksInModalDesktop: Boolean,
                                val planName: String?,
                                val published: Boolean,
                                val showTitle: Boolean,
                                val skipBookend: Boolean,
                                var tags: String,
                                var contentType: String,

                                val defaultDirection: String?,
                                val type: LayoutType?,
                                val experienceType: StoryType?,
                                val widgetTitle: String?,
                                val updatedAt: Date?,
                                val additionalProps: String?,
                                val altCdnUrls: Map<String, String>?,
                                val gridColumnsCount: Int?

) {

    /** The API key the widget was loaded with; the repository sets it, like tags and contentType. */
    var apiKey: String = ""

    /**
     * Compares the constructor properties with ==, returning false at the first mismatch;
     * altCdnUrls compares map contents and updatedAt compares by value. apiKey is not compared, so
     * widgets that differ only in apiKey are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WidgetEntity) return false
        if (id != other.id) return false
        if (accountId != other.accountId) return false
        if (arrowStyle != other.arrowStyle) return false
        if (autoplay != other.autoplay) return false
        if (autoplayDelay != other.autoplayDelay) return false
        if (backgroundColor != other.backgroundColor) return false
        if (itemEffect != other.itemEffect) return false

        if (name != other.name) return false
        if (openLinksInModal != other.openLinksInModal) return false
        if (openLinksInModalDesktop != other.openLinksInModalDesktop) return false
        if (planName != other.planName) return false
        if (published != other.published) return false
        if (showTitle != other.showTitle) return false
        if (skipBookend != other.skipBookend) return false
        if (tags != other.tags) return false
        if (contentType != other.contentType) return false

        if (defaultDirection != other.defaultDirection) return false
        if (type != other.type) return false
        if (experienceType != other.experienceType) return false
        if (widgetTitle != other.widgetTitle) return false
        if (updatedAt != other.updatedAt) return false
        if (additionalProps != other.additionalProps) return false
        if (altCdnUrls != other.altCdnUrls) return false
        if (gridColumnsCount != other.gridColumnsCount) return false
        return true
    }

    /**
     * Seeds with the id's hash and folds each remaining property in with the multiply-by-31 step,
     * in the same order as equals so equal widgets hash alike; nulls contribute 0 and Int overflow
     * wraps.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (accountId?.hashCode() ?: 0)
        result = 31 * result + (arrowStyle?.hashCode() ?: 0)
        // Booleans add 1 for true and 0 for false; with id 0 and accountId and arrowStyle null the
        // running value is 0, and autoplay true makes it 1.
        result = 31 * result + (if (autoplay) 1 else 0)
        // autoplayDelay is added as is, so a delay of 500 after a running value of 1 gives 31 * 1
        // + 500 = 531.
        result = 31 * result + autoplayDelay
        result = 31 * result + (backgroundColor?.hashCode() ?: 0)
        result = 31 * result + (itemEffect?.hashCode() ?: 0)

        result = 31 * result + name.hashCode()
        result = 31 * result + (if (openLinksInModal) 1 else 0)
        result = 31 * result + (if (openLinksInModalDesktop) 1 else 0)
        result = 31 * result + (planName?.hashCode() ?: 0)
        result = 31 * result + (if (published) 1 else 0)
        result = 31 * result + (if (showTitle) 1 else 0)
        result = 31 * result + (if (skipBookend) 1 else 0)
        // tags and contentType are vars, so reassigning either one changes this hash.
        result = 31 * result + tags.hashCode()
        result = 31 * result + contentType.hashCode()
        result = 31 * result + (defaultDirection?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (experienceType?.hashCode() ?: 0)
        result = 31 * result + (widgetTitle?.hashCode() ?: 0)
        result = 31 * result + (updatedAt?.hashCode() ?: 0)
        result = 31 * result + (additionalProps?.hashCode() ?: 0)
        result = 31 * result + (altCdnUrls?.hashCode() ?: 0)
        result = 31 * result + (gridColumnsCount?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints every constructor property by name in declaration order; the altCdnUrls map and
     * updatedAt appear in their own toString form.
     */
    override fun toString(): String {
        return "WidgetEntity(id=$id, accountId=$accountId, arrowStyle=$arrowStyle, autoplay=$autoplay, autoplayDelay=$autoplayDelay, backgroundColor=$backgroundColor, itemEffect=$itemEffect, name=$name, openLinksInModal=$openLinksInModal, openLinksInModalDesktop=$openLinksInModalDesktop, planName=$planName, published=$published, showTitle=$showTitle, skipBookend=$skipBookend, tags=$tags, contentType=$contentType, defaultDirection=$defaultDirection, type=$type, experienceType=$experienceType, widgetTitle=$widgetTitle, updatedAt=$updatedAt, additionalProps=$additionalProps, altCdnUrls=$altCdnUrls, gridColumnsCount=$gridColumnsCount)"
    }

}
