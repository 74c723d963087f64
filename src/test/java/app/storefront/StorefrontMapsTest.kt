package app.storefront

import com.google.gson.JsonParser
import com.shopify.buy3.Storefront
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class StorefrontMapsTest {
    private fun json(text: String) = JsonParser.parseString(text).asJsonObject
    private fun encoded(gid: String) = Base64.getEncoder().encodeToString(gid.toByteArray())
    private val money = """{"amount":"10.0","currencyCode":"EUR"}"""

    @Test
    fun productMapsVariantsImagesMediaOptionsAndMetafields() {
        val referenced = """{"__typename":"Product","id":"gid://shopify/Product/2","title":"Scarf","availableForSale":true,
            "tags":[],"handle":"scarf","vendor":"V","createdAt":"1970-01-01T00:00:10Z","images":{"edges":[]},
            "variants":{"edges":[]},"options":[]}"""
        val product = Storefront.Product(json("""{"id":"gid://shopify/Product/1","title":"Hat","availableForSale":true,
            "onlineStoreUrl":"https://shop/hat","productType":"Hats","descriptionHtml":"<p>x</p>","tags":["wool"],
            "handle":"hat","vendor":"Acme","createdAt":"1970-01-01T00:01:30.999Z",
            "images":{"edges":[{"node":{"id":"gid://shopify/ProductImage/5","url":"https://img/5.png"}}]},
            "media":{"edges":[{"node":{"__typename":"MediaImage","id":"gid://shopify/MediaImage/6","mediaContentType":"IMAGE",
                "image":{"url":"https://img/6.png","width":40,"height":30}}},
                {"node":{"__typename":"Model3d","id":"gid://shopify/Model3d/7","mediaContentType":"MODEL_3D"}}]},
            "options":[{"id":"gid://shopify/ProductOption/8","name":"Size","optionValues":[{"id":"gid://shopify/ProductOptionValue/9",
                "name":"M","firstSelectableVariant":{"id":"gid://shopify/ProductVariant/11"},"swatch":{"color":"","image":null}}]}],
            "variants":{"edges":[{"node":{"id":"gid://shopify/ProductVariant/11","title":"M","availableForSale":false,
                "price":$money,"compareAtPrice":null,"selectedOptions":[{"name":"Size","value":"M"}],"image":{"id":"gid://shopify/ProductImage/5"},
                "weight":0.5,"weightUnit":"KILOGRAMS","quantityAvailable":3,"sku":"H-M",
                "metafields":[{"id":"gid://shopify/Metafield/12","namespace":"custom","key":"fit","type":"single_line_text_field","value":"loose"},null]}}]},
            "metafields":[{"id":"gid://shopify/Metafield/13","namespace":"custom","key":"pair","type":"list.product_reference",
                "value":"[]","reference":null,"references":{"nodes":[$referenced]}}]}"""))

        val map = StorefrontMaps.productMap(product, false, listOf(mapOf("namespace" to "custom", "key" to "pair")), null)

        assertEquals(encoded("gid://shopify/Product/1"), map["id"])
        assertEquals(90L, map["created_at"])
        assertEquals(listOf(mapOf("id" to "gid://shopify/ProductImage/5", "src" to "https://img/5.png")), map["images"])
        assertEquals(
            listOf(
                mapOf("id" to "gid://shopify/MediaImage/6", "contentType" to "IMAGE", "src" to "https://img/6.png", "width" to 40, "height" to 30),
                mapOf("id" to "gid://shopify/Model3d/7", "contentType" to "MODEL_3D"),
            ),
            map["medias"],
        )
        val option = (map["options"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("M"), option["values"])
        assertEquals(
            listOf(mapOf("id" to "gid://shopify/ProductOptionValue/9", "name" to "M", "firstSelectableVariantId" to "gid://shopify/ProductVariant/11")),
            option["optionValues"],
        )
        val variant = (map["variants"] as List<*>).single() as Map<*, *>
        assertEquals(encoded("gid://shopify/ProductVariant/11"), variant["id"])
        assertEquals("10.0", variant["price"])
        assertEquals("EUR", variant["price_currency"])
        assertFalse(variant.containsKey("compare_at_price"))
        assertEquals(listOf(mapOf("name" to "Size", "value" to "M")), variant["selected_options"])
        assertEquals("gid://shopify/ProductImage/5", variant["image_id"])
        assertEquals("KILOGRAMS", variant["weight_unit"])
        assertEquals(3, variant["quantityAvailable"])
        assertFalse(variant.containsKey("metafields"))
        assertFalse(map.containsKey("sellingPlanGroups"))
        val metafield = (map["metafields"] as List<*>).single() as Map<*, *>
        val pair = (metafield["products"] as List<*>).single() as Map<*, *>
        assertEquals(encoded("gid://shopify/Product/2"), pair["id"])
        assertEquals("Scarf", pair["title"])
    }

    @Test
    fun orderMapsLineItemsDiscountsShippingAndFulfillments() {
        val order = Storefront.Order(json("""{"id":"gid://shopify/Order/1","orderNumber":1001,"name":"#1001","statusUrl":"https://s",
            "currencyCode":"EUR","processedAt":"1970-01-01T00:01:30.500Z","totalPrice":$money,"fulfillmentStatus":"FULFILLED",
            "totalShippingPrice":{"amount":"4.5","currencyCode":"EUR"},
            "lineItems":{"edges":[{"node":{"title":"Hat","quantity":2,"originalTotalPrice":$money,
                "variant":{"id":"gid://shopify/ProductVariant/11","title":"M","image":{"url":"https://img/5.png"},
                    "selectedOptions":[{"name":"Size","value":"M"}],"product":{"id":"gid://shopify/Product/1"}},
                "discountAllocations":[{"allocatedAmount":{"amount":"1.0","currencyCode":"EUR"},
                    "discountApplication":{"__typename":"DiscountCodeApplication","code":"SALE"}}]}},
                {"node":{"title":"Gift","quantity":1,"originalTotalPrice":$money,"variant":null,"discountAllocations":[]}}]},
            "shippingDiscountAllocations":[{"allocatedAmount":{"amount":"4.5","currencyCode":"EUR"},
                "discountApplication":{"__typename":"AutomaticDiscountApplication","title":"Free shipping"}}],
            "shippingAddress":{"id":"gid://shopify/MailingAddress/2","city":"Berlin","countryCodeV2":"DE"},
            "successfulFulfillments":[{"trackingCompany":null,"trackingInfo":[{"url":"https://t/1"},{"url":null}]}]}"""))

        val map = StorefrontMaps.orderMap(order)

        assertEquals(1001, map["order_number"])
        assertEquals("EUR", map["currency"])
        assertEquals(90L, map["processed_at"])
        assertEquals("FULFILLED", map["fulfillment_status"])
        val (hat, gift) = map["line_items"] as List<*>
        assertEquals(
            mapOf(
                "name" to "Hat", "quantity" to 2, "product_id" to "gid://shopify/Product/1", "variant_id" to "gid://shopify/ProductVariant/11",
                "variant_name" to "M", "variant_image" to "https://img/5.png", "variant_options" to listOf(mapOf("name" to "Size", "value" to "M")),
                "price" to "10.0", "price_currency" to "EUR",
                "discounts" to listOf(mapOf("amount" to "1.0", "currency" to "EUR", "code" to "SALE", "type" to "code")),
            ),
            hat,
        )
        assertEquals("null", (gift as Map<*, *>)["variant_id"])
        assertEquals(listOf(mapOf("amount" to "4.5", "currency" to "EUR", "code" to "Free shipping", "type" to "automatic")), map["shipping_discounts"])
        val shipping = map["shipping_address"] as Map<*, *>
        assertEquals("DE", shipping["country_code"])
        assertEquals(false, shipping["default"])
        assertEquals(listOf(mapOf("tracking_urls" to listOf("https://t/1"))), map["successful_fulfillments"])
    }
}
