/*
 * Turns Shopify Storefront API objects into nested maps whose values are strings, numbers,
 * booleans, lists and other maps. Each public function on the companion object takes one
 * Storefront object and returns a new map. Private helpers build the nested parts: orderMap uses
 * discountMap and addressMap, and productMap uses optionValueMap, sellingPlanMap,
 * sellingPlanGroupMap and metafieldMap. metafieldMap in turn reaches productSummaryMap for product
 * references. No state is kept between calls, so the functions can be called in any order. Most
 * optional Storefront fields become absent keys, but some keys are always written even when their
 * value is null.
 */
package app.storefront

import com.shopify.buy3.Storefront
import java.util.concurrent.TimeUnit

/**
 * The class holds nothing itself; every conversion lives on the companion object, so callers use
 * the functions without creating an instance.
 */
class StorefrontMaps {
    companion object {
        /**
         * Builds a flat address map with snake_case keys. The id and default keys are always
         * present, and every other field is left out when it is null rather than stored as null,
         * so readers must treat a missing key as no value.
         */
        fun addressMap(
            address: Storefront.MailingAddress,
            defaultAddress: Storefront.MailingAddress?
        ): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map["id"] = address.id.toString()
            // Both ids are compared as text. With a null defaultAddress the right side is the
            // string "null", which does not equal a real id, so the result is false; orderMap
            // passes null and therefore always gets false.
            map["default"] = (address.id.toString() == defaultAddress?.id.toString())
            address.city?.let { map["city"] = it }
            address.province?.let { map["province"] = it }
            address.provinceCode?.let { map["province_code"] = it }
            address.zip?.let { map["zip"] = it }
            address.country?.let { map["country"] = it }
            // The enum constant's name is stored, so a country code of CA is exported as the text
            // "CA".
            address.countryCodeV2?.let { map["country_code"] = it.name }
            address.firstName?.let { map["first_name"] = it }
            address.lastName?.let { map["last_name"] = it }
            address.company?.let { map["company"] = it }
            address.phone?.let { map["phone"] = it }
            address.address1?.let { map["address1"] = it }
            address.address2?.let { map["address2"] = it }
            return map
        }

        /**
         * Only the cart id and checkout URL are exported; link is written even when checkoutUrl is
         * null.
         */
        fun cartMap(cart: Storefront.Cart): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map["id"] = cart.id.toString()
            map["link"] = cart.checkoutUrl
            return map
        }

        /**
         * code is the enum's text, while message and field are copied unchanged, so field stays
         * whatever list or null the error holds.
         */
        fun userErrorMap(error: Storefront.CartUserError): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map["code"] = error.code.toString()
            map["message"] = error.message
            map["field"] = error.field
            return map
        }

        fun collectionMap(storefrontCollection: Storefront.Collection): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            // Collection, product and variant ids go through ShopContextHelper.encodeGlobalId, while every other id
            // in this file is the raw toString() of the id. The two forms are not interchangeable
            // when matching ids.
            map["id"] = ShopContextHelper.encodeGlobalId(storefrontCollection.id)
            map["title"] = storefrontCollection.title
            // handle and original_image are added only when present; the image URL is read through
            // the optional image, so a collection without an image has no original_image key.
            storefrontCollection.handle?.let { map["handle"] = it }
            storefrontCollection.image?.url?.let { map["original_image"] = it }
            return map
        }

        /**
         * Returns the country with a nested currency map; both isoCode values are enum texts, not
         * enum objects.
         */
        fun countryMap(country: Storefront.Country): Map<String, Any?> {
            val countryMap: MutableMap<String, Any?> = mutableMapOf()
            val currencyMap: MutableMap<String, Any?> = mutableMapOf()
            countryMap["isoCode"] = country.isoCode.toString()
            countryMap["name"] = country.name
            currencyMap["isoCode"] = country.currency.isoCode.toString()
            currencyMap["name"] = country.currency.name
            currencyMap["symbol"] = country.currency.symbol
            countryMap["currency"] = currencyMap
            return countryMap
        }

        fun filterMap(filter: Storefront.Filter): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map["id"] = filter.id
            map["label"] = filter.label
            map["type"] = filter.type.toString()
            // Filter values keep their received order. An empty values list gives an empty list
            // under values, never a missing key.
            val values = filter.values.map { filterValueMap(it) }
            map["values"] = values
            return map
        }

        private fun filterValueMap(filterValue: Storefront.FilterValue): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map["id"] = filterValue.id
            map["count"] = filterValue.count
            map["input"] = filterValue.input
            map["label"] = filterValue.label
            return map
        }

        fun localizationMap(localization: Storefront.Localization): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            // The selected country and each available country share the countryMap shape, so a
            // reader can match them by isoCode.
            map["country"] = countryMap(localization.country)
            map["availableCountries"] =
                localization.availableCountries.map { countryMap(it) }.toMutableList()
            return map
        }

        /**
         * Copies the plain metafield fields, then attaches resolved references under files or
         * products according to type. The single-reference block writes only for file_reference
         * and product_reference, and the list block only for list.file_reference and
         * list.product_reference, so at most one block writes for any given type.
         */
        fun metafieldMap(metafield: Storefront.Metafield): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map["id"] = metafield.id.toString()
            map["namespace"] = metafield.namespace
            map["key"] = metafield.key
            map["description"] = metafield.description
            map["type"] = metafield.type
            map["value"] = metafield.value
            if (metafield.reference != null) {
                // A single reference is still wrapped in a one-element list, so files and products
                // always hold lists. If referenceMap returns null for an unsupported kind, the
                // chain stops and no key is written.
                metafield.reference?.let { referenceMap(it) }?.let { listOf(it) }
                    ?.let {
                        // Any other type leaves the resolved reference unused and adds no files or
                        // products key.
                        if (metafield.type == "file_reference") {
                            map["files"] = it
                        } else if (metafield.type == "product_reference") {
                            map["products"] = it
                        }
                    }
            }
            if (metafield.references != null) {
                val list = mutableListOf<Map<String, Any?>>()
                // Unsupported nodes are skipped, so the list can be shorter than the references
                // and can even be empty.
                metafield.references?.nodes?.forEach {
                    referenceMap(it)?.let { map -> list.add(map) }
                }
                // The list is written even when it is empty, as long as the type matches.
                if (metafield.type == "list.file_reference") {
                    map["files"] = list
                } else if (metafield.type == "list.product_reference") {
                    map["products"] = list
                }
            }

            return map
        }

        /**
         * Chooses a shape by the reference's runtime type. Files, images and videos share the keys
         * id, alt, mimeType, previewImage and url, and products use the product summary shape. Any
         * other kind returns null, and metafieldMap drops it.
         */
        private fun referenceMap(reference: Storefront.MetafieldReference): Map<String, Any?>? {
            when (reference) {
                is Storefront.GenericFile -> {
                    val map: MutableMap<String, Any?> = mutableMapOf()
                    map["id"] = reference.id.toString()
                    map["alt"] = reference.alt
                    map["mimeType"] = reference.mimeType
                    map["previewImage"] = reference.previewImage?.url
                    map["url"] = reference.url
                    return map
                }
                is Storefront.MediaImage -> {
                    val map: MutableMap<String, Any?> = mutableMapOf()
                    map["id"] = reference.id.toString()
                    map["alt"] = reference.alt
                    // MediaImage and Video get a fixed label in mimeType, while GenericFile
                    // carries the mimeType the API gives it.
                    map["mimeType"] = "IMAGE"
                    map["previewImage"] = reference.previewImage?.url
                    // url is the image's own URL and is null when the media has no image.
                    map["url"] = reference.image?.url
                    return map
                }
                is Storefront.Video -> {
                    val map: MutableMap<String, Any?> = mutableMapOf()
                    map["id"] = reference.id.toString()
                    map["alt"] = reference.alt
                    map["mimeType"] = "VIDEO"
                    map["previewImage"] = reference.previewImage?.url
                    // Only the first video source is used; with no sources, url is null.
                    map["url"] = reference.sources.firstOrNull()?.url
                    return map
                }
                is Storefront.Product -> {
                    // Passing null for the metafield list means the referenced product's map
                    // carries no metafields key.
                    return productSummaryMap(reference, null)
                }
                else -> {
                    return null
                }
            }
        }

        private fun optionValueMap(optionValue: Storefront.ProductOptionValue): Map<String, Any?> {
            // This map's value type admits no nulls, so every optional part below is written only
            // when it is present.
            val map = mutableMapOf<String, Any>()
            map["id"] = optionValue.id.toString()
            map["name"] = optionValue.name

            if (optionValue.firstSelectableVariant != null) {
                map["firstSelectableVariantId"] = optionValue.firstSelectableVariant.id.toString()
            }
            if (optionValue.swatch != null) {
                val swatch = optionValue.swatch
                // A null color and an empty color are treated alike: neither writes swatchColor.
                if (swatch?.color != null && swatch.color.isNotEmpty()) {
                    map["swatchColor"] = swatch.color
                }
                val image = swatch?.image
                // Only a MediaImage swatch with an image URL yields swatchImage; other media kinds
                // add nothing.
                if (image != null && image is Storefront.MediaImage) {
                    if (image.image != null && image.image?.url != null) {
                        map["swatchImage"] = image.image.url
                    }
                }
            }
            return map
        }

        /**
         * Fills the order map in this order: header fields, one map per line item with its variant
         * data and discounts, shipping price and shipping discounts, the shipping address, and
         * finally successful fulfillments.
         */
        fun orderMap(storefrontOrder: Storefront.Order): Map<String, Any?> {
            val orderMap: MutableMap<String, Any?> = mutableMapOf()
            orderMap["id"] = storefrontOrder.id.toString()
            orderMap["order_number"] = storefrontOrder.orderNumber
            orderMap["name"] = storefrontOrder.name
            orderMap["status_url"] = storefrontOrder.statusUrl
            orderMap["currency"] = storefrontOrder.currencyCode.toString()
            // processedAt is read in milliseconds and stored as whole seconds with the remainder
            // cut off, so 1,234,567 ms becomes 1,234. productMap's created_at uses the same unit.
            orderMap["processed_at"] = TimeUnit.MILLISECONDS.toSeconds(storefrontOrder.processedAt.time)
            orderMap["total_price"] = storefrontOrder.totalPrice.amount
            orderMap["total_price_currency"] = storefrontOrder.totalPrice.currencyCode.toString()
            orderMap["fulfillment_status"] = storefrontOrder.fulfillmentStatus.toString()

            val line_items = mutableListOf<Any>()

            // Each edge appends one map to line_items. The list returned by map itself is
            // discarded, so line order follows edge order.
            storefrontOrder.lineItems.edges.map {
                val line_item = it.node
                val map = mutableMapOf<String, Any?>()
                map["name"] = line_item.title
                map["quantity"] = line_item.quantity
                // With no variant or no product, toString on the null result gives the text
                // "null". product_id and variant_id are therefore always strings, never missing or
                // null.
                map["product_id"] = line_item.variant?.product?.id.toString()
                map["variant_id"] = line_item.variant?.id.toString()
                // variant_name falls back to an empty string, unlike the ids above.
                map["variant_name"] = line_item.variant?.title ?: ""
                // variant_image follows the id rule and becomes "null" when there is no variant or
                // no image.
                map["variant_image"] = line_item.variant?.image?.url.toString()
                if (line_item.variant?.selectedOptions != null) {
                    val variant_options = mutableListOf<Any>()
                    // The !! holds because the check above already proved that the variant and its
                    // selectedOptions are non-null.
                    line_item.variant.selectedOptions!!.map {
                        val map = mutableMapOf<String, Any>()
                        map["name"] = it.name
                        map["value"] = it.value
                        variant_options.add(map)
                    }
                    // variant_options is absent, not empty, when the line has no variant or no
                    // options.
                    map["variant_options"] = variant_options
                }
                // price is the amount of originalTotalPrice; the discounts listed below are kept
                // separate and are not subtracted here.
                map["price"] = line_item.originalTotalPrice.amount
                map["price_currency"] = line_item.originalTotalPrice.currencyCode.toString()
                // discount allocations
                val discounts = mutableListOf<Any>()
                line_item.discountAllocations.forEach {
                    discounts.add(discountMap(it))
                }
                // discounts is always written, and it is empty when the line has no allocations.
                map["discounts"] = discounts
                line_items.add(map)
            }
            orderMap["line_items"] = line_items
            orderMap["shipping_price"] = storefrontOrder.totalShippingPrice.amount
            orderMap["shipping_price_currency"] = storefrontOrder.totalShippingPrice.currencyCode.toString()
            // discount allocations
            val discounts = mutableListOf<Any>()
            // Shipping discounts use the same discountMap shape as line discounts.
            storefrontOrder.shippingDiscountAllocations.forEach {
                discounts.add(discountMap(it))
            }
            orderMap["shipping_discounts"] = discounts

            storefrontOrder.shippingAddress?.let {
                orderMap["shipping_address"] = addressMap(it, null)
            }

            // successful_fulfillments is left out when the API gives null, but it is an empty list
            // when the API gives an empty list.
            if (storefrontOrder.successfulFulfillments != null) {
                val fulfillments = mutableListOf<Any>()
                storefrontOrder.successfulFulfillments!!.forEach { fulfillment ->
                    val map = mutableMapOf<String, Any?>()
                    // tracking_company appears only when it is set, while tracking_urls is always
                    // written.
                    if (fulfillment.trackingCompany != null) {
                        map["tracking_company"] = fulfillment.trackingCompany
                    }
                    val trackings = mutableListOf<Any>()
                    // Tracking entries without a URL are skipped, so tracking_urls holds only URLs
                    // and may be empty.
                    fulfillment.trackingInfo?.forEach {
                        if (it.url != null) {
                            trackings.add(it.url)
                        }
                    }
                    map["tracking_urls"] = trackings
                    fulfillments.add(map)
                }
                orderMap["successful_fulfillments"] = fulfillments
            }

            return orderMap
        }

        /**
         * Maps one allocation to amount, currency, code and a type label chosen by the runtime
         * class of its discount application.
         */
        private fun discountMap(discount: Storefront.DiscountAllocation): Map<String, Any?> {
            val map: MutableMap<String, Any> = mutableMapOf()
            map["amount"] = discount.allocatedAmount.amount
            map["currency"] = discount.allocatedAmount.currencyCode.toString()
            // Only code applications put a real code in code; manual, script and automatic ones
            // put their title there. Any other class gives type unknown with an empty code.
            val type = when (val item = discount.discountApplication) {
                is Storefront.DiscountCodeApplication -> {
                    map["code"] = item.code
                    "code"
                }
                is Storefront.ManualDiscountApplication -> {
                    map["code"] = item.title
                    "manual"
                }
                is Storefront.ScriptDiscountApplication -> {
                    map["code"] = item.title
                    "script"
                }
                is Storefront.AutomaticDiscountApplication -> {
                    map["code"] = item.title
                    "automatic"
                }
                else -> {
                    map["code"] = ""
                    "unknown"
                }
            }
            map["type"] = type
            return map
        }

        fun pageMap(page: Storefront.Page): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map["id"] = page.id.toString()
            map["title"] = page.title
            map["handle"] = page.handle
            map["body"] = page.body
            return map
        }

        /**
         * type is not read from the policy; the caller supplies it, and it is written unchanged.
         */
        fun policyMap(policy: Storefront.ShopPolicy, type: String): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map["title"] = policy.title
            map["body"] = policy.body
            map["url"] = policy.url
            map["type"] = type
            return map
        }

        /**
         * orderCount is always written, possibly as null. The remaining keys depend on the
         * adjustment's runtime type: fixedAmount adds amount, fixedPrice adds price, percentage
         * adds percentage, and only the first two add currency.
         */
        private fun priceRuleMap(priceRule: Storefront.SellingPlanPriceAdjustment): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map["orderCount"] = priceRule.orderCount
            // There is no else branch, so an adjustment of any other type yields a map holding
            // only orderCount.
            when (val item = priceRule.adjustmentValue) {
                is Storefront.SellingPlanFixedAmountPriceAdjustment -> {
                    map["type"] = "fixedAmount"
                    map["amount"] = item.adjustmentAmount.amount
                    map["currency"] = item.adjustmentAmount.currencyCode.toString()
                }
                is Storefront.SellingPlanFixedPriceAdjustment -> {
                    map["type"] = "fixedPrice"
                    map["price"] = item.price.amount
                    map["currency"] = item.price.currencyCode.toString()
                }
                is Storefront.SellingPlanPercentagePriceAdjustment -> {
                    map["type"] = "percentage"
                    map["percentage"] = item.adjustmentPercentage
                }
            }
            return map
        }

        /**
         * Fills the full product map in order: header fields, images, media, options, variants,
         * optional selling plans and metafields, then tags, handle, vendor and created_at.
         * withSellingPlans gates both the per-variant sellingPlans and the product-level
         * requiresSellingPlan and sellingPlanGroups. The two metafield lists are only checked for
         * null: a non-null list, even an empty one, turns on the metafields keys, and its contents
         * are not read.
         */
        fun productMap(
            storefrontProduct: Storefront.Product,
            withSellingPlans: Boolean,
            productMetafields: List<Map<*, *>>?,
            variantMetafields: List<Map<*, *>>?
        ): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map["id"] = ShopContextHelper.encodeGlobalId(storefrontProduct.id)
            map["title"] = storefrontProduct.title
            map["available_for_sale"] = storefrontProduct.availableForSale
            if (storefrontProduct.onlineStoreUrl != null) {
                // online_store_url is absent when the product has no online store URL.
                map["online_store_url"] = storefrontProduct.onlineStoreUrl.toString()
            }
            map["product_type"] = storefrontProduct.productType
            map["body_html"] = storefrontProduct.descriptionHtml

            val images = mutableListOf<Any>()
            // images and medias keep edge order. Their ids are raw id text, unlike the encoded
            // product id above.
            storefrontProduct.images.edges.map {
                val image = it.node
                val imageMap = mutableMapOf<String, Any>()
                imageMap["id"] = image.id.toString()
                imageMap["src"] = image.url.toString()
                images.add(imageMap)
            }
            map["images"] = images

            val medias = mutableListOf<Any>()
            storefrontProduct.media.edges.map {
                val media = it.node
                val mediaMap = mutableMapOf<String, Any>()
                mediaMap["id"] = media.id.toString()
                mediaMap["contentType"] = media.mediaContentType.toString()
                // Only images and videos get src, width and height; other media kinds keep just id
                // and contentType.
                when (media) {
                    is Storefront.MediaImage -> {
                        media.image?.let { image ->
                            mediaMap["src"] = image.url ?: ""
                            mediaMap["width"] = image.width
                            mediaMap["height"] = image.height
                        }
                    }
                    is Storefront.Video -> {
                        // Videos take size and src from their first source only; with no sources
                        // the entry has no src.
                        media.sources.firstOrNull()?.let { source ->
                            mediaMap["src"] = source.url ?: ""
                            mediaMap["width"] = source.width
                            mediaMap["height"] = source.height
                        }
                    }
                    else -> Unit
                }

                medias.add(mediaMap)
            }
            map["medias"] = medias

            val options = mutableListOf<Any>()
            storefrontProduct.options.map { option ->
                val optionMap = mutableMapOf<String, Any>()
                optionMap["id"] = option.id.toString()
                optionMap["name"] = option.name
                val values = mutableListOf<Any>()
                // values lists the option value names in the order the API returns them.
                option.optionValues.map {
                    values.add(it.name)
                }
                optionMap["values"] = values
                // Both forms are sent: "values" holds bare names, and "optionValues" holds the
                // full maps. productSummaryMap sends only "values".
                optionMap["optionValues"] = option.optionValues.map { optionValueMap(it) }
                options.add(optionMap)
            }
            map["options"] = options


            val variants = mutableListOf<Any>()
            storefrontProduct.variants.edges.map {
                val variant = it.node

                val variantMap = mutableMapOf<String, Any?>()
                variantMap["id"] = ShopContextHelper.encodeGlobalId(variant.id)
                variantMap["title"] = variant.title
                variantMap["available_for_sale"] = variant.availableForSale
                // price and price_currency are written together or not at all; compare_at_price
                // below pairs with its currency the same way.
                if (variant.price != null) {
                    variantMap["price"] = variant.price.amount
                    variantMap["price_currency"] = variant.price.currencyCode.toString()
                }

                if (variant.selectedOptions != null) {
                    val options = mutableListOf<Any>()
                    variant.selectedOptions.map {
                        val optionMap = mutableMapOf<String, Any>()
                        optionMap["name"] = it.name
                        optionMap["value"] = it.value
                        options.add(optionMap)
                    }
                    variantMap["selected_options"] = options
                }

                if (variant.compareAtPrice != null) {
                    variantMap["compare_at_price"] = variant.compareAtPrice.amount
                    variantMap["compare_at_price_currency"] =
                        variant.compareAtPrice.currencyCode.toString()
                }

                if (variant.image != null) {
                    // image_id uses the same raw id text as the entries in images, so a reader can
                    // find the variant's image by matching ids.
                    variantMap["image_id"] = variant.image.id.toString()
                }

                // weight is written even when null.
                variantMap["weight"] = variant.weight
                variantMap["weight_unit"] = variant.weightUnit.toString()

                if (withSellingPlans) {
                    val sellingPlans = mutableListOf<Any>()
                    // Each allocation contributes only its selling plan, mapped by sellingPlanMap;
                    // no other allocation data is exported.
                    variant.sellingPlanAllocations.edges.forEach { edge ->
                        val sellingPlanMap = sellingPlanMap(edge.node.sellingPlan)
                        sellingPlans.add(sellingPlanMap)
                    }
                    variantMap["sellingPlans"] = sellingPlans
                }

                if (variant.quantityAvailable != null) {
                    variantMap["quantityAvailable"] = variant.quantityAvailable
                }

                // Variant metafields are added only when the caller passed a non-null
                // variantMetafields list and the variant has metafields. Null entries in the
                // variant's list are skipped.
                if (variantMetafields != null && variant.metafields != null) {
                    // This local list hides the parameter of the same name for the rest of the
                    // block.
                    val variantMetafields = mutableListOf<Any>()
                    variant.metafields.forEach { metafield ->
                        if (metafield != null) {
                            val metafieldMap = metafieldMap(metafield)
                            variantMetafields.add(metafieldMap)
                        }
                    }
                    variantMap["metafields"] = variantMetafields
                }

                if (variant.sku != null) {
                    variantMap["sku"] = variant.sku
                }

                variants.add(variantMap)
            }
            map["variants"] = variants

            if (withSellingPlans) {
                // requiresSellingPlan is exported only together with the selling plan groups.
                map["requiresSellingPlan"] = storefrontProduct.requiresSellingPlan
                val sellingPlans = mutableListOf<Any>()
                storefrontProduct.sellingPlanGroups.edges.forEach { edge ->
                    val sellingPlanGroupMap = sellingPlanGroupMap(edge.node)
                    sellingPlans.add(sellingPlanGroupMap)
                }
                map["sellingPlanGroups"] = sellingPlans
            }

            // Same presence rule as for variants, applied to the product's own metafields.
            if (productMetafields != null && storefrontProduct.metafields != null) {
                val productMetafields = mutableListOf<Any>()
                storefrontProduct.metafields.forEach { metafield ->
                    if (metafield != null) {
                        val metafieldMap = metafieldMap(metafield)
                        productMetafields.add(metafieldMap)
                    }
                }
                map["metafields"] = productMetafields
            }

            map["tags"] = storefrontProduct.tags
            map["handle"] = storefrontProduct.handle
            map["vendor"] = storefrontProduct.vendor
            // Integer division gives whole seconds with the remainder cut off; for example, 1,999
            // ms becomes 1.
            map["created_at"] = storefrontProduct.createdAt.time / 1000

            return map
        }

        /**
         * Builds a lighter product map for lists and metafield references. It uses only the first
         * image, takes price fields from the first variant, and gives options as bare value names.
         * id, title, availability, metafields, tags, handle, vendor and created_at have the same
         * form as in productMap.
         */
        fun productSummaryMap(
            storefrontProduct: Storefront.Product,
            productMetafields: List<Map<*, *>>?
        ): Map<String, Any?> {
            val map: MutableMap<String, Any?> = mutableMapOf()
            map["id"] = ShopContextHelper.encodeGlobalId(storefrontProduct.id)
            map["title"] = storefrontProduct.title
            map["available_for_sale"] = storefrontProduct.availableForSale
            // Without images, the image key is left out.
            if (storefrontProduct.images.edges != null && storefrontProduct.images.edges.isNotEmpty()) {
                val image = storefrontProduct.images.edges.first().node
                val imageMap = mutableMapOf<String, Any>()
                imageMap["id"] = image.id.toString()
                imageMap["src"] = image.url.toString()
                map["image"] = imageMap
            }

            if (storefrontProduct.variants.edges != null && storefrontProduct.variants.edges.isNotEmpty()) {
                // Price, compare-at price and quantity come from the first variant alone, so a
                // product whose variants differ shows only the first variant's values.
                val variant = storefrontProduct.variants.edges.first().node

                if (variant.price != null) {
                    map["price"] = variant.price.amount
                    map["price_currency"] = variant.price.currencyCode.toString()
                }

                if (variant.compareAtPrice != null) {
                    map["compare_at_price"] = variant.compareAtPrice.amount
                    map["compare_at_price_currency"] =
                        variant.compareAtPrice.currencyCode.toString()
                }

                if (variant.quantityAvailable != null) {
                    map["quantityAvailable"] = variant.quantityAvailable
                }
            }

            val options = mutableListOf<Any>()
            storefrontProduct.options.forEach { option ->
                val optionMap = mutableMapOf<String, Any>()
                optionMap["id"] = option.id.toString()
                optionMap["name"] = option.name
                val values = mutableListOf<Any>()
                option.optionValues.map {
                    values.add(it.name)
                }
                optionMap["values"] = values
                options.add(optionMap)
            }
            map["options"] = options

            if (productMetafields != null && storefrontProduct.metafields != null) {
                val productMetafields = mutableListOf<Any>()
                storefrontProduct.metafields.forEach { metafield ->
                    if (metafield != null) {
                        val metafieldMap = metafieldMap(metafield)
                        productMetafields.add(metafieldMap)
                    }
                }
                map["metafields"] = productMetafields
            }

            map["tags"] = storefrontProduct.tags
            map["handle"] = storefrontProduct.handle
            map["vendor"] = storefrontProduct.vendor
            map["created_at"] = storefrontProduct.createdAt.time / 1000

            return map
        }

        /**
         * Maps one selling plan with its options as name and value pairs and its price adjustments
         * through priceRuleMap, keeping the order in which they are given.
         */
        private fun sellingPlanMap(sellingPlan: Storefront.SellingPlan): Map<String, Any> {
            val sellingPlanMap = mutableMapOf<String, Any>()
            sellingPlanMap["id"] = sellingPlan.id.toString()
            sellingPlanMap["name"] = sellingPlan.name
            sellingPlanMap["description"] = sellingPlan.description
            sellingPlanMap["recurringDeliveries"] = sellingPlan.recurringDeliveries

            val options = mutableListOf<Any>()
            sellingPlan.options.forEach { option ->
                val optionMap = mutableMapOf<String, Any>()
                optionMap["name"] = option.name
                optionMap["value"] = option.value
                options.add(optionMap)
            }
            sellingPlanMap["options"] = options

            val priceAdjustments = mutableListOf<Any>()
            sellingPlan.priceAdjustments.forEach { priceRule ->
                val priceRuleMap = priceRuleMap(priceRule)
                priceAdjustments.add(priceRuleMap)

            }
            sellingPlanMap["priceAdjustments"] = priceAdjustments
            return sellingPlanMap
        }

        /**
         * Maps a group's appName and name, then every plan in it through sellingPlanMap, so these
         * plan maps share the shape of the per-variant sellingPlans in productMap.
         */
        private fun sellingPlanGroupMap(sellingPlanGroup: Storefront.SellingPlanGroup): Map<String, Any> {
            val sellingPlanGroupMap = mutableMapOf<String, Any>()
            sellingPlanGroupMap["appName"] = sellingPlanGroup.appName
            sellingPlanGroupMap["name"] = sellingPlanGroup.name

            val sellingPlans = mutableListOf<Any>()
            sellingPlanGroup.sellingPlans.edges.forEach { edge ->
                val sellingPlan = edge.node
                val sellingPlanMap = sellingPlanMap(sellingPlan)
                sellingPlans.add(sellingPlanMap)
            }
            sellingPlanGroupMap["sellingPlans"] = sellingPlans
            return sellingPlanGroupMap
        }
    }
}
