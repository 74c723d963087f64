package app.storefront

import android.os.Handler
import android.os.Looper
import com.shopify.buy3.Storefront
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.UnsupportedEncodingException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import qc.b_2
import qc.h_2

class ShopifyPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    var channel: MethodChannel? = null
    var activity: FlutterFragmentActivity? = null
    /**
     * Flutter expects each Result to be answered on the platform (main) thread, so every response
     * handler posts its reply through this handler instead of replying where the callback runs.
     */
    val mainHandler = Handler(Looper.getMainLooper())

/**
 * Converts a Shopify Global ID (Base64 encoded string) into a readable Numeric ID.
 */
fun decodeNumericId(id: String): Long {
    // 1. Decode Base64 to get the raw string
    val decodedBytes = android.util.Base64.decode(id, android.util.Base64.DEFAULT)
    // Malformed Base64 makes Base64.decode throw IllegalArgumentException before this point, and
    // that exception reaches the caller.
    val gidString = try {
        String(decodedBytes, java.nio.charset.Charset.forName("UTF-8"))
    } catch (e: UnsupportedEncodingException) {
        e.printStackTrace()
        // -1 is returned only when the charset is unavailable. Parse failures below throw instead
        // of returning -1.
        return -1L // Fail safely
    }

    // 2. Parse the string
    // We grab everything after the last forward slash '/'
    val slashIndex = gidString.lastIndexOf('/')

    // With no '/', lastIndexOf gives -1 and substring(0) keeps the whole decoded string, so a bare
    // number like "42" also parses.
    val numericSubstring = gidString.substring(slashIndex+1)

    // toLong throws NumberFormatException for an empty tail (trailing slash), non-digits, or a
    // value beyond Long range. A decoded value ending in "/Product/42" yields 42.
    return numericSubstring.toLong()
}

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun getProductByHandle(call: MethodCall, result: Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            // Keys are read as Strings. A key of any other type simply never matches, and that
            // parameter reads as null.
            @Suppress("UNCHECKED_CAST") val myArgs = args as Map<String, *>
            val shop = myArgs["shop_domain"] as? String
            val key = myArgs["key"] as? String
            val handle = myArgs["handle"] as? String
            val inContext = myArgs["in_context"]
            // Any required argument that is absent or not a String falls through to replyBadArgs.
            // in_context stays optional.
            if (shop != null && key != null && handle != null) {
                // The cast is unchecked: any Map passes, and a non-String key or value only fails
                // when it is read. A value that is not a Map becomes null.
                @Suppress("UNCHECKED_CAST") val context: Map<String, String>? =
                    inContext as? Map<String, String>
                createClient(shop, key, context).b(StorefrontQueries.productByHandle(context, handle))
                    .C(h_2.a_2.b)
                    .d { graphResponse -> handleShopResponse(this, result, graphResponse) }
                // Returning here matters because a Result may be answered only once. Falling
                // through would also send the bad-arguments reply.
                return
            }
        }
        replyBadArgs(result)
    }

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun getCollectionProducts(call: MethodCall, result: Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            @Suppress("UNCHECKED_CAST") val myArgs = args as Map<String, *>
            val shop = myArgs["shop_domain"] as? String
            val key = myArgs["key"] as? String
            val collectionId = myArgs["collection_id"] as? String
            val inContext = myArgs["in_context"]
            if (shop != null && key != null && collectionId != null) {
                // A non-Map in_context becomes null. A Map is accepted without checking its entry
                // types.
                @Suppress("UNCHECKED_CAST") val context: Map<String, String>? =
                    if (inContext is Map<*, *>) {
                        inContext as Map<String, String>?
                    } else {
                        null
                    }
                createClient(shop, key, context).b(
                    StorefrontQueries.collectionProducts(
                        Arguments.id(collectionId),
                        context
                    )
                )
                    .C(h_2.a_2.b)
                    .d { response -> handleCollectionProductsResponse(this, result, response) }
                return
            }
        }
        replyBadArgs(result)
    }

    // Keeps only products that are available for sale, unless unavailable ones are wanted too.
    fun filterAvailable(products: List<Storefront.fc_2>, includeUnavailable: Boolean): List<Storefront.fc_2> {
        // When includeUnavailable is true, the same list instance is returned unfiltered.
        if (!includeUnavailable) {
            return products.filter { it.availableForSale }
        }
        return products
    }

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun sendPasswordRecovery(call: MethodCall, result: Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            @Suppress("UNCHECKED_CAST") val myArgs = args as Map<String, *>
            val shop = myArgs["shop_domain"] as? String
            val key = myArgs["key"] as? String
            val email = myArgs["email"] as? String
            val inContext = myArgs["in_context"]
            if (shop != null && key != null && email != null) {
                @Suppress("UNCHECKED_CAST") val context: Map<String, String>? =
                    if (inContext is Map<*, *>) {
                        inContext as Map<String, String>?
                    } else {
                        null
                    }
                val client = createClient(shop, key, context)
                val mutation = Storefront.a(Arguments.inContextToParams(context)) { mutation ->
                    recoverPasswordMutation(email, mutation)
                }!!
                client.a(mutation)
                    .d { response ->
                        handlePasswordRecoveryResponse(
                            this,
                            result,
                            response
                        )
                    }
                return
            }
        }
        replyBadArgs(result)
    }

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun createCustomer(call: MethodCall, result: Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            @Suppress("UNCHECKED_CAST") val myArgs = args as Map<String, *>
            val shop = myArgs["shop_domain"] as? String
            val key = myArgs["key"] as? String
            val name = myArgs["name"] as? String
            val surname = myArgs["surname"] as? String
            val email = myArgs["email"] as? String
            val password = myArgs["password"] as? String
            val newsletterAccepted = myArgs["newsletter_accepted"] as? Boolean
            // All seven fields are required. newsletter_accepted must arrive as a Boolean, so a
            // missing flag or one sent as a String is rejected.
            if (shop != null && key != null && name != null && surname != null && email != null && password != null && newsletterAccepted != null) {
                @Suppress("UNCHECKED_CAST") val context: Map<String, String>? =
                    myArgs["in_context"] as? Map<String, String>
                val client = createClient(shop, key, context)
                val input = Storefront.k4_2(email, password).c(name).d(surname).b(newsletterAccepted)
                val mutation = Storefront.a(Arguments.inContextToParams(context)) { mutation ->
                    createCustomerMutation(input, mutation)
                }!!
                client.a(mutation)
                    .d { response -> handleCreateCustomerResponse(this, result, response) }
                return
            }
        }
        replyBadArgs(result)
    }

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun getCollectionProductsAfter(call: MethodCall, result: Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            @Suppress("UNCHECKED_CAST") val myArgs = args as Map<String, *>
            val shop = myArgs["shop_domain"] as? String
            val key = myArgs["key"] as? String
            val collectionId = myArgs["collection_id"] as? String
            if (shop != null && key != null && collectionId != null) {
                // after_cursor is optional. A missing or non-String value is passed on as null.
                val afterCursor = myArgs["after_cursor"] as? String
                @Suppress("UNCHECKED_CAST") val context: Map<String, String>? =
                    myArgs["in_context"] as? Map<String, String>
                // Out-of-stock products are shown unless show_out_of_stock is explicitly false. An
                // absent or non-Boolean value counts as true.
                val showOutOfStock = myArgs["show_out_of_stock"] as? Boolean ?: true
                createClient(shop, key, context).b(
                    StorefrontQueries.collectionProductsAfter(
                        Arguments.id(collectionId),
                        afterCursor,
                        context
                    )
                )
                    .C(h_2.a_2.b)
                    .d { response ->
                        handleCollectionProductsAfterResponse(this, showOutOfStock, result, response)
                    }
                return
            }
        }
        replyBadArgs(result)
    }

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun search(call: MethodCall, result: Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            @Suppress("UNCHECKED_CAST") val myArgs = args as Map<String, *>
            val shop = myArgs["shop_domain"] as? String
            val key = myArgs["key"] as? String
            val query = myArgs["query"] as? String
            if (shop != null && key != null && query != null) {
                @Suppress("UNCHECKED_CAST") val context: Map<String, String>? =
                    myArgs["in_context"] as? Map<String, String>
                createClient(shop, key, context).b(StorefrontQueries.search(query, context))
                    .C(h_2.a_2.b)
                    .d { response -> handleSearchResponse(this, result, response) }
                return
            }
        }
        replyBadArgs(result)
    }

    companion object {

        // Converts the requested nodes into product maps and posts them on the main thread.
        fun postProducts(
            plugin: ShopifyPlugin,
            includeUnavailable: Boolean,
            summaryOnly: Boolean,
            detailed: Boolean,
            customProperties: List<String?>?,
            metafields: List<String?>?,
            result: Result,
            graphResponse: b_2<Storefront.wd_2>
        ) {
            // Every branch ends in exactly one posted reply, so the Result is always answered
            // once.
            when (graphResponse) {
                is b_2.a_2 -> plugin.mainHandler.post { replyProductsError(result, graphResponse) }
                is b_2.b_3 -> {
                    val data = graphResponse.a().a()
                    if (data != null) {
                        if (data.q() != null) {
                            val products = ArrayList<Any?>()
                            for (node in data.q()) {
                                // Null nodes are skipped and do not count as unavailable products.
                                if (node != null) {
                                    // This cast throws ClassCastException if a non-null node is
                                    // not an fc_2.
                                    val product = node as Storefront.fc_2
                                    // This applies the same rule as filterAvailable. A list that
                                    // ends up empty after filtering is still sent as a success.
                                    if (!includeUnavailable && !product.availableForSale) {
                                        continue
                                    }
                                    products.add(
                                        if (!summaryOnly) {
                                            ResponseMapper.toProductMap(product, detailed, customProperties, metafields)
                                        } else {
                                            ResponseMapper.toProductSummaryMap(product, customProperties)
                                        }
                                    )
                                }
                            }
                            // The list is fully built before posting, so the main thread only
                            // sends the reply.
                            plugin.mainHandler.post { replyProducts(result, products) }
                        } else {
                            // Missing data is reported as a success with false, not as an error.
                            // Callers must check for false before treating the reply as a list.
                            plugin.mainHandler.post { replyProductsMissing(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyProductsNoData(result) }
                    }
                }
            }
        }

        fun selectFields(query: Storefront.q3_2) {
            query.e { selectFirstSubfields(it) }.f { selectSecondSubfields(it) }
        }

        fun replyTrue(result: Result) {
            result.success(true)
        }

        /**
         * Callers must pass the a_2 variant, because the cast throws ClassCastException otherwise.
         * The error code is always "API_FAIL" with the cause's localized message and no details.
         */
        fun replyMapError(result: Result, response: b_2<*>) {
            result.error("API_FAIL", (response as b_2.a_2).a().localizedMessage, null)
        }

        fun replyListError(result: Result, response: b_2<*>) {
            result.error("API_FAIL", (response as b_2.a_2).a().localizedMessage, null)
        }

        /**
         * This is only reached from the a_2 branch of postProducts, so the cast holds there.
         */
        fun replyProductsError(result: Result, response: b_2<*>) {
            result.error("API_FAIL", (response as b_2.a_2).a().localizedMessage, null)
        }

        fun selectFirstSubfields(query: Storefront.u3_2) {
            query.e().f()
        }

        fun replyFalse(result: Result) {
            result.success(false)
        }

        fun replyMap(result: Result, map: Map<*, *>) {
            result.success(map)
        }

        fun replyList(result: Result, list: List<*>) {
            result.success(list)
        }

        fun replyProducts(result: Result, products: ArrayList<Any?>) {
            result.success(products)
        }

        fun selectSecondSubfields(query: Storefront.e5_2) {
            query.e().f().g()
        }

        fun replyNoResult(result: Result) {
            result.success(false)
        }

        /**
         * The missing, no-data and no-result replies all send false. The Dart side cannot tell
         * these cases apart from a plain false result.
         */
        fun replyMapMissing(result: Result) {
            result.success(false)
        }

        fun replyListMissing(result: Result) {
            result.success(false)
        }

        fun replyProductsMissing(result: Result) {
            result.success(false)
        }

        fun replyMapNoData(result: Result) {
            result.success(false)
        }

        fun replyListNoData(result: Result) {
            result.success(false)
        }

        fun replyProductsNoData(result: Result) {
            result.success(false)
        }

        fun buildStringMutation(value: String, mutation: Storefront.ia_2) {
            mutation.h(value) { selectStringMutationPayload(it) }
        }

        fun selectStringMutationPayload(payload: Storefront.x3_2) {
            payload.e { selectStringMutationPayloadFirst(it) }.f { selectStringMutationPayloadSecond(it) }
        }

        fun setMutationInput(input: Storefront.h1_2, arguments: Storefront.ia_2.a_2) {
            arguments.c(input)
        }

        // Builds a page map with the last edge's cursor and the converted products of a collection.
        fun handleCollectionPageResponse(
            plugin: ShopifyPlugin,
            includeUnavailable: Boolean,
            result: Result,
            summaryOnly: Boolean,
            detailed: Boolean,
            customProperties: List<String?>?,
            metafields: List<String?>?,
            graphResponse: b_2<Storefront.wd_2>
        ) {
            when (graphResponse) {
                is b_2.a_2 -> plugin.mainHandler.post { replyCollectionPageError(result, graphResponse) }
                is b_2.b_3 -> {
                    val data = graphResponse.a().a()
                    if (data != null) {
                        if (data.p() != null) {
                            // A node of any other type is answered through replyNotCollection
                            // instead of being read as a collection.
                            if (data.p() is Storefront.Collection) {
                                val collection = data.p() as Storefront.Collection
                                val page = LinkedHashMap<String, Any?>()
                                // The cursor is taken from the last edge before availability
                                // filtering. With 10 edges, 3 of them unavailable and
                                // includeUnavailable false, the page holds 7 products but still
                                // carries the 10th edge's cursor. A filtered page can therefore be
                                // empty yet have a non-null cursor.
                                if (collection.m().edges.isNotEmpty()) {
                                    page["cursor"] = collection.m().edges.last().k()
                                    val nodes = collection.m().edges.map { it.l() }
                                    val products = plugin.filterAvailable(nodes, includeUnavailable).map { product ->
                                        if (!summaryOnly) {
                                            ResponseMapper.toProductMap(product, detailed, customProperties, metafields)
                                        } else {
                                            ResponseMapper.toProductSummaryMap(product, customProperties)
                                        }
                                    }
                                    page["products"] = products
                                    plugin.mainHandler.post { replyCollectionPage(result, page) }
                                } else {
                                    // Only a page with no edges at all gets a null cursor and an
                                    // empty product list.
                                    page["cursor"] = null
                                    page["products"] = ArrayList<Any?>()
                                    plugin.mainHandler.post { replyEmptyCollectionPage(result, page) }
                                }
                            } else {
                                plugin.mainHandler.post { replyNotCollection(result) }
                            }
                        } else {
                            plugin.mainHandler.post { replyCollectionMissing(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyCollectionNoData(result) }
                    }
                }
            }
        }

        fun handleLocalizationResponse(
            plugin: ShopifyPlugin,
            result: Result,
            graphResponse: b_2<Storefront.wd_2>
        ) {
            when (graphResponse) {
                is b_2.a_2 -> plugin.mainHandler.post { replyLocalizationError(result, graphResponse) }
                is b_2.b_3 -> {
                    val data = graphResponse.a().a()
                    if (data != null) {
                        // The data is converted before posting, so mapping work stays off the main
                        // thread's reply step.
                        if (data.localization != null) {
                            val localization = ResponseMapper.toLocalizationMap(data.localization)
                            plugin.mainHandler.post { replyLocalization(result, localization) }
                        } else {
                            plugin.mainHandler.post { replyLocalizationMissing(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyLocalizationNoData(result) }
                    }
                }
            }
        }

        fun handleValueResponse(
            plugin: ShopifyPlugin,
            result: Result,
            graphResponse: b_2<Storefront.wd_2>
        ) {
            when (graphResponse) {
                is b_2.a_2 -> plugin.mainHandler.post { replyValueError(result, graphResponse) }
                is b_2.b_3 -> {
                    val data = graphResponse.a().a()
                    if (data != null) {
                        if (data.v() != null) {
                            val value = data.v().k().k()
                            plugin.mainHandler.post { replyValue(result, value) }
                        } else {
                            plugin.mainHandler.post { replyValueMissing(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyValueNoData(result) }
                    }
                }
            }
        }

        fun selectStringMutationPayloadFirst(query: Storefront.u3_2) {
            query.e().f()
        }

        fun selectPayload(payload: Storefront.p0_2) {
            payload.e { selectPayloadFirst(it) }.f { selectPayloadSecond(it) }
        }

        fun replyCollectionPageError(result: Result, response: b_2<*>) {
            result.error("API_FAIL", (response as b_2.a_2).a().localizedMessage, null)
        }

        fun replyLocalizationError(result: Result, response: b_2<*>) {
            result.error("API_FAIL", (response as b_2.a_2).a().localizedMessage, null)
        }

        fun replyValueError(result: Result, response: b_2<*>) {
            result.error("API_FAIL", (response as b_2.a_2).a().localizedMessage, null)
        }

        fun selectStringMutationPayloadSecond(query: Storefront.oj) {
            query.e().f()
        }
    }
}
