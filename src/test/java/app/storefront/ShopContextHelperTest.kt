/*
 * Checks two conversions in ShopContextHelper. A map of language and country codes becomes the
 * single in-context directive, and an unrecognised name, a non-string value or an absent key
 * leaves that field null. A global ID is decoded through any number of Base64 layers, while an ID
 * without the gid form passes through encoding unchanged.
 */
package app.storefront

import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ShopContextHelperTest {
    @Test
    fun contextInputsKeepOnlyKnownCodes() {
        val known = ShopContextHelper.buildContextInputs(mapOf("language_code" to "de", "country_code" to "at"))
            .single() as Storefront.InContextDirective
        assertEquals(Storefront.LanguageCode.DE, known.c)
        assertEquals(Storefront.CountryCode.AT, known.b)

        // A name outside the enum and an Int instead of a string both end as null instead of
        // throwing.
        val unknown = ShopContextHelper.buildContextInputs(mapOf("language_code" to "klingon", "country_code" to 7))
            .single() as Storefront.InContextDirective
        assertNull(unknown.c)
        assertNull(unknown.b)

        val absent = ShopContextHelper.buildContextInputs(emptyMap()).single() as Storefront.InContextDirective
        assertNull(absent.c)
        assertNull(absent.b)
    }

    @Test
    fun globalIdsDecodeThroughBase64LayersAndPlainIdsStayAsTheyAre() {
        val gid = "gid://shopify/Product/7"
        var layered = gid
        // Each pass wraps one more Base64 layer around the previous text, so decoding is checked
        // after one, two and three layers and must give back the same gid every time.
        repeat(3) {
            layered = Base64.getEncoder().encodeToString(layered.toByteArray())
            assertEquals(gid, ShopContextHelper.decodeGlobalId(layered).toString())
        }
        // A bare numeric ID is not a gid, so encoding returns it exactly as given.
        assertEquals("12345", ShopContextHelper.encodeGlobalId(ID("12345")))
    }
}
