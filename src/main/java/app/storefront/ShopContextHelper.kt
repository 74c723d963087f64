package app.storefront

import android.util.Base64
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID

/**
 * Converts a shop context map into a context input list and
 * converts global ids to and from Base64.
 */
class ShopContextHelper {

    companion object {
        fun buildContextInputs(shopContext: Map<String, Any?>?): ArrayList<Storefront.Directive> {
            val contextInputs = ArrayList<Storefront.Directive>()
            // A null map returns an empty list. Any non-null map, even an empty one, yields
            // exactly one InContextDirective, which may have no fields set.
            if (shopContext == null) return contextInputs
            val localizationInput = Storefront.InContextDirective()
            if (shopContext["language_code"] != null && shopContext["language_code"] is String) {
                // The code is uppercased first, so en and EN give the same result. A result equal
                // to UNKNOWN_VALUE leaves c unset.
                val languageCode = Storefront.LanguageCode.d((shopContext["language_code"] as String).uppercase())
                if (languageCode != Storefront.LanguageCode.UNKNOWN_VALUE) localizationInput.c = languageCode
            }
            if (shopContext["country_code"] != null && shopContext["country_code"] is String) {
                val countryCode = Storefront.CountryCode.d((shopContext["country_code"] as String).uppercase())
                if (countryCode != Storefront.CountryCode.UNKNOWN_VALUE) localizationInput.b = countryCode
            }
            contextInputs.add(localizationInput)
            return contextInputs
        }

        // Decodes up to five layers of Base64 until the id starts with "gid://"
        fun decodeGlobalId(id: String): ID {
            var decoded = id

            var attempts = 0
            while (!decoded.startsWith("gid://") && attempts < 5) {
                val bytes = Base64.decode(decoded, Base64.DEFAULT)
                decoded = String(bytes)
                attempts++
            }

            return ID(decoded)
        }
        fun encodeGlobalId(id: ID): String {
            val value = id.toString()

            return if (value.startsWith("gid://")) {

                Base64.encodeToString(
                    value.toByteArray(),
                    Base64.NO_WRAP
                )

            } else {

                value
            }
        }

    }
}
