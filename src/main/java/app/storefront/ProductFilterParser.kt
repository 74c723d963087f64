/*
 * Turns a list of filter maps into Storefront.ProductFilter objects. parseFilters reads each map's
 * type and id, picks one private parser from them and appends what that parser returns; ids it
 * does not match are dropped without error. The value-list parsers share one pattern. Each string
 * in the map's values list is a JSON object whose input key holds a second JSON string, and that
 * inner object supplies the field set on one new ProductFilter. So n values give at most n
 * filters, in input order.
 */
package app.storefront

import org.json.JSONObject
import com.shopify.buy3.Storefront

/**
 * Parses filter maps, whose values hold JSON inputs, into product filter lists.
 */
class ProductFilterParser {

    companion object {

        /**
         * A null or empty filters argument returns an empty list. A map without a String type or
         * id makes the cast throw, which aborts the whole parse rather than skipping that map.
         */
        fun parseFilters(filters: List<Map<*, *>>?): List<Storefront.ProductFilter> {

            val parsedFilters = mutableListOf<Storefront.ProductFilter>()

            filters?.forEach { filter ->

                val type = filter["type"] as String

                val id = filter["id"] as String

                // Any type other than range or values adds nothing, and so does a range whose id
                // is not filter.v.price. In the values branch the first matching test wins: exact
                // ids are compared with ==, the rest by prefix. For example, filter.p.tag.color
                // goes to parseTagFilters and filter.p.m.custom.size goes to
                // parseProductMetafieldFilters.
                when (type) {

                    "range" -> if (id == "filter.v.price") {

                        parsePriceRangeFilter(filter)?.let { parsedFilters.add(it) }

                    }

                    "values" -> when {

                        // Product type
                        id == "filter.p.product_type" -> {

                            parsedFilters.addAll(parseProductTypeFilters(filter))

                        }

                        // Vendor
                        id == "filter.p.vendor" -> {

                            parsedFilters.addAll(parseVendorFilters(filter))

                        }

                        // Tags
                        id.startsWith("filter.p.tag") -> {

                            parsedFilters.addAll(parseTagFilters(filter))

                        }

                        // Variant options
                        id.startsWith("filter.v.option") -> {

                            parsedFilters.addAll(parseVariantOptionFilters(filter))

                        }
                        // Availability

                        id == "filter.v.availability" -> {

                            parsedFilters.addAll(parseAvailabilityFilters(filter))

                        }
                        // Product metafields
                        id.startsWith("filter.p.m") -> {

                            parsedFilters.addAll(parseProductMetafieldFilters(filter))
                        }
                        // Variant metafields
                        id.startsWith("filter.v.m") -> {
                            parsedFilters.addAll(parseVariantMetafieldFilters(filter))
                        }

                    }

                }

            }

            // toList returns a read-only copy, so later changes to the working list cannot reach
            // the caller.
            return parsedFilters.toList()
        }

        private fun parsePriceRangeFilter(filter: Map<*, *>): Storefront.ProductFilter? {

            // Both bounds must be stored as Double; an Integer in the map fails the cast with
            // ClassCastException. If either bound is missing, null is returned and parseFilters
            // adds nothing, so a min of 10.0 with no max yields no price filter.
            val min = filter["min"] as Double?
            val max = filter["max"] as Double?

            return if (min != null && max != null) {

                Storefront.ProductFilter().apply {

                    // The max value is passed to b and the min value to c.
                    c(Storefront.PriceRangeFilter().apply {
                        b(max)
                        c(min)
                    })

                }

            } else null
        }

        private fun parseProductTypeFilters(filter: Map<*, *>): List<Storefront.ProductFilter> {

            val results = mutableListOf<Storefront.ProductFilter>()

            // filterIsInstance drops any entry that is not a String. A missing values key leaves
            // values null, so the loop is skipped and an empty list is returned.
            val values = (filter["values"] as List<*>?)?.filterIsInstance<String>()

            values?.forEach { jsonValue ->

                val inputJson = JSONObject(jsonValue)
                    .getString("input")

                // The input is JSON inside JSON: a value such as
                // {"input":"{\"productType\":\"Shirts\"}"} is parsed once to the string
                // {"productType":"Shirts"} and again to Shirts. A missing input or productType key
                // throws JSONException and stops the whole parse.
                val productType = JSONObject(inputJson)
                    .getString("productType")

                results.add(
                    Storefront.ProductFilter().apply {
                        e(productType)
                    }
                )
            }

            return results.toList()
        }

        private fun parseVendorFilters(filter: Map<*, *>): List<Storefront.ProductFilter> {

            val results = mutableListOf<Storefront.ProductFilter>()

            val values = (filter["values"] as List<*>?)?.filterIsInstance<String>()

            values?.forEach { jsonValue ->

                val inputJson = JSONObject(jsonValue)
                    .getString("input")

                // This is the same double parse as for product types, reading productVendor from
                // the inner object.
                val vendor = JSONObject(inputJson)
                    .getString("productVendor")

                results.add(
                    Storefront.ProductFilter().apply {
                        f(vendor)
                    }
                )
            }

            return results.toList()
        }

        private fun parseTagFilters(filter: Map<*, *>): List<Storefront.ProductFilter> {

            val results = mutableListOf<Storefront.ProductFilter>()

            val values = (filter["values"] as List<*>?)?.filterIsInstance<String>()

            values?.forEach { jsonValue ->

                val inputJson = JSONObject(jsonValue)
                    .getString("input")

                // get returns any JSON type, and the when below keeps only String tags, so a
                // number or array tag adds no filter. A missing tag key still throws.
                val tag = JSONObject(inputJson)
                    .get("tag")

                when (tag) {

                    is String -> {
                        results.add(
                            Storefront.ProductFilter().apply {
                                g(tag)
                            }
                        )
                    }

                }
            }

            return results.toList()
        }

        private fun parseVariantOptionFilters(filter: Map<*, *>): List<Storefront.ProductFilter> {

            val results = mutableListOf<Storefront.ProductFilter>()

            val values = (filter["values"] as List<*>?)?.filterIsInstance<String>()

            values?.forEach { jsonValue ->

                val inputJson = JSONObject(jsonValue)
                    .getString("input")

                // A variantOption that is not a JSON object is skipped. An object without a name
                // or value key makes getString throw.
                when (val inner = JSONObject(inputJson).get("variantOption")) {

                    is JSONObject -> {
                        val name = inner.getString("name")
                        val value = inner.getString("value")

                        results.add(
                            Storefront.ProductFilter().apply {
                                // The option name and value go into the VariantOptionFilter
                                // constructor in that order.
                                i(
                                    Storefront.VariantOptionFilter(name, value)
                                )
                            }
                        )
                    }
                }
            }

            return results.toList()
        }

        private fun parseAvailabilityFilters(filter: Map<*, *>): List<Storefront.ProductFilter> {

            val results = mutableListOf<Storefront.ProductFilter>()

            val values = (filter["values"] as List<*>?)?.filterIsInstance<String>()

            values?.forEach { jsonValue ->

                val inputJson = JSONObject(jsonValue)
                    .getString("input")

                // The inner object must carry available. One filter is added per value, so one
                // value for true and one for false give two filters.
                val available = JSONObject(inputJson)
                    .getBoolean("available")

                results.add(
                    Storefront.ProductFilter().apply {
                        b(available)
                    }
                )
            }

            return results.toList()
        }

        private fun parseProductMetafieldFilters(filter: Map<*, *>): List<Storefront.ProductFilter> {

            val results = mutableListOf<Storefront.ProductFilter>()

            val values = (filter["values"] as List<*>?)?.filterIsInstance<String>()

            values?.forEach { jsonValue ->

                val inputJson = JSONObject(jsonValue)
                    .getString("input")

                // This has the same shape as the variant option parser, but a productMetafield
                // object needs namespace, key and value, which go to MetafieldFilter in that
                // order.
                when (val inner = JSONObject(inputJson).get("productMetafield")) {

                    is JSONObject -> {
                        val namespace = inner.getString("namespace")
                        val key = inner.getString("key")
                        val value = inner.getString("value")

                        results.add(
                            Storefront.ProductFilter().apply {
                                d(
                                    Storefront.MetafieldFilter(namespace, key, value)
                                )
                            }
                        )
                    }
                }
            }

            return results.toList()
        }

        private fun parseVariantMetafieldFilters(filter: Map<*, *>): List<Storefront.ProductFilter> {

            val results = mutableListOf<Storefront.ProductFilter>()

            val values = (filter["values"] as List<*>?)?.filterIsInstance<String>()

            values?.forEach { jsonValue ->

                val inputJson = JSONObject(jsonValue)
                    .getString("input")

                // This matches parseProductMetafieldFilters, except that it reads variantMetafield
                // and sets the MetafieldFilter through h rather than d.
                when (val inner = JSONObject(inputJson).get("variantMetafield")) {

                    is JSONObject -> {
                        val namespace = inner.getString("namespace")
                        val key = inner.getString("key")
                        val value = inner.getString("value")

                        results.add(
                            Storefront.ProductFilter().apply {
                                h(
                                    Storefront.MetafieldFilter(namespace, key, value)
                                )
                            }
                        )
                    }
                }
            }

            return results.toList()
        }
    }
}
