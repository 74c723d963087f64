package app.storefront

import android.util.Base64
import qc.m_2
import tc.c_2
import tc.e_2

/**
 * Converts a shop context map into a context input list and
 * converts global ids to and from Base64.
 */
class ShopContextHelper {

    companion object {
        /**
         * A null context gives an empty list; otherwise the list always holds exactly one
         * localization input, even if neither code is recognised.
         */
        fun buildContextInputs(shopContext: Map<String, Any?>?): ArrayList<c_2> {
            val contextInputs = ArrayList<c_2>()
            if (shopContext == null) return contextInputs
            val localizationInput = m_2.n7_2()
            if (shopContext["language_code"] != null && shopContext["language_code"] is String) {
                // Codes are uppercased so "en" and "EN" match. A non-String or unrecognised value
                // leaves the field unset rather than storing UNKNOWN_VALUE.
                val languageCode = m_2.p7_2.d((shopContext["language_code"] as String).uppercase())
                if (languageCode != m_2.p7_2.UNKNOWN_VALUE) localizationInput.c = languageCode
            }
            if (shopContext["country_code"] != null && shopContext["country_code"] is String) {
                val countryCode = m_2.e3_2.d((shopContext["country_code"] as String).uppercase())
                if (countryCode != m_2.e3_2.UNKNOWN_VALUE) localizationInput.b = countryCode
            }
            contextInputs.add(localizationInput)
            return contextInputs
        }

        // Decodes up to five layers of Base64 until the id starts with "gid://"
        fun decodeGlobalId(id: String): e_2 {
            var decoded = id

            var attempts = 0
            while (!decoded.startsWith("gid://") && attempts < 5) {
                val bytes = Base64.decode(decoded, Base64.DEFAULT)
                decoded = String(bytes)
                attempts++
            }

            return e_2(decoded)
        }
        fun encodeGlobalId(id: e_2): String {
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
