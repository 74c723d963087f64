package app.storefront

import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import qc.h_2
import qc.m_2
import tc.f_2

/**
 * Flutter plugin that serves Storefront requests over a method channel. Each handler reads its
 * arguments from a map and needs "shop_domain" and "key". If the arguments are not a map or a
 * required key is missing, it answers through replyBadArgs.
 */
class ShopifyPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    companion object

    /**
     * Null until the plugin is attached, so every use must allow for that.
     */
    var channel: MethodChannel? = null
    var activity: FlutterFragmentActivity? = null

    /**
     * The cast requires the host activity to be a FlutterFragmentActivity. Any other activity
     * throws here.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterFragmentActivity
    }

    fun getCollectionsByIds(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val key = args["key"] as? String
            val collectionIds = args["collections_ids"] as? List<String>
            // Collections by IDs default to preview = true when the key is absent, while
            // getProductsByIds and getCollectionProducts2 default to false.
            val preview = args["preview"] as? Boolean ?: true
            val loadSellingPlans = args["load_selling_plans"] as? Boolean ?: false
            val metafieldsToLoad = args["metafields_to_load"] as? List<Map<String, String>>
            val variantMetafieldsToLoad = args["variant_metafields_to_load"] as? List<Map<String, String>>
            val showOutOfStock =  args["show_out_of_stock"] as? Boolean ?: true
            if (shopDomain != null && key != null && collectionIds != null) {
                // A safe cast, so any non-map "in_context" becomes null.
                val context = args["in_context"] as? Map<String, Any?>
                val client = createClient(shopDomain, key, context)
                client
                    .b(
                        StorefrontQueries.collectionsByIdsQuery(
                            collectionIds.map { ShopContextHelper.decodeGlobalId(it) }.toMutableList(),
                            context,
                            preview,
                            loadSellingPlans,
                            metafieldsToLoad,
                            variantMetafieldsToLoad
                        )
                    )
                    .d { resolveProductsByCollectionResponse(this, showOutOfStock,
                        preview, loadSellingPlans, metafieldsToLoad, variantMetafieldsToLoad, result, it) }
                // The reply comes later from the callback. Returning here keeps replyBadArgs from
                // answering the same result a second time.
                return
            }
        }
        replyBadArgs(result)
    }

    fun getProduct2(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val key = args["key"] as? String
            val productId = args["product_id"] as? String
            val metafieldsToLoad = args["metafields_to_load"] as? List<Map<String, String>>
            val showOutOfStock =  args["show_out_of_stock"] as? Boolean ?: true
            if (shopDomain != null && key != null && productId != null) {
                // A missing or non-map "in_context" gives a null context, so the client and query
                // are built without it.
                val context = if (args["in_context"] !is Map<*, *>) null else args["in_context"] as Map<String, Any?>?
                val client = createClient(shopDomain, key, context)
                client
                    .b(StorefrontQueries.productWithIdQuery(productId, context, metafieldsToLoad))
                    .C(h_2.a_2.b)
                    .d { resolveRecommendationsResponse(this, showOutOfStock, result, metafieldsToLoad, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    fun getProductsByIds(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val key = args["key"] as? String
            val productIds = args["product_ids"] as? List<String>
            val preview = args["preview"] as? Boolean ?: false
            val loadSellingPlans= args["load_selling_plans"] as? Boolean ?: false
            val metafieldsToLoad = args["metafields_to_load"] as? List<Map<String, String>>
            val variantMetafieldsToLoad = args["variant_metafields_to_load"] as? List<Map<String, String>>
            val showOutOfStock =  args["show_out_of_stock"] as? Boolean ?: true
            if (shopDomain != null && key != null && productIds != null) {
                val context = args["in_context"] as? Map<String, Any?>
                val client = createClient(shopDomain, key, context)
                client
                    .b(
                        StorefrontQueries.productsByIdsQuery(
                            productIds.map { ShopContextHelper.decodeGlobalId(it) },
                            context,
                            preview,
                            loadSellingPlans,
                            metafieldsToLoad,
                            variantMetafieldsToLoad
                        )
                    )
                    .C(h_2.a_2.b)
                    .d { postProducts(this, showOutOfStock,
                        preview, loadSellingPlans, metafieldsToLoad, variantMetafieldsToLoad, result, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    fun loginCustomer(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val key = args["key"] as? String
            val token = args["token"] as? String
            if (shopDomain != null && key != null && token != null) {
                val context = if(args["in_context"] !is Map<*, *>) null else args["in_context"] as Map<String, Any?>?
                val client = createClient(shopDomain, key, context)
                client
                    .a(m_2.a(ShopContextHelper.buildContextInputs(context)) {
                        queryByHandle(token, it)
                    })
                    .d { handleAccessTokenResponse(this, result, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    // Message of the first customer user error, or a generic fallback.
    fun getErrorMessage(payload: m_2.l4_2?): String {
        // Only the first user error is read. A null payload, a null or empty list, a null first
        // element or a null or empty message all give "Error Retry".
        return if (payload == null || payload.l() == null || payload.l().isEmpty() || payload.l()[0]?.l() == null || payload.l()[0]!!.l().isNullOrEmpty()) "Error Retry" else payload.l()[0]!!.l()
    }

    fun createCheckout(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val key = args["key"] as? String
            val cartItems = args["cart_items"] as? List<Map<String, Any>>
            val email = args["email"] as? String
            val token = args["access_token"] as? String
            val addressId = args["address_id"] as? String
            val notes = args["notes"] as? String
            val attributes = args["attributes"] as? Map<*, *>
            if (shopDomain != null && key != null && cartItems != null) {
                val context = if (args["in_context"] !is Map<*, *>) null else args["in_context"] as Map<String, Any?>?
                val client = createClient(shopDomain, key, context)
                val lines = mutableListOf<m_2.m1_2>()
                for (i in cartItems.indices) {
                    val line = cartItems[i]
                    val variant = line["variant"] as? Map<*, *>
                    // Every cart line must hold a "variant" map with a string "graphQLId" and an
                    // Int "quantity". Without them this throws instead of reaching replyBadArgs.
                    val graphQLId = variant!!["graphQLId"] as? String
                    val id = ShopContextHelper.decodeGlobalId(graphQLId!!)
                    val quantity = line["quantity"] as Int
                    val sellingId = line["sellingPlan"] as? Map<*, *>
                    // When a line has a "sellingPlan" map, its "id" must be a String. The ID is
                    // decoded like the variant ID before it is set on the line.
                    val sellingPlanIdEncoded = if (sellingId == null) null else sellingId["id"] as String
                    val id1 = m_2.m1_2(id)
                    id1.b(quantity)
                    if (sellingPlanIdEncoded != null) {
                        id1.c(ShopContextHelper.decodeGlobalId(sellingPlanIdEncoded))
                    }
                    lines.add(id1)
                }
                val checkoutRoot = m_2.h1_2()
                checkoutRoot.d(f_2.e(lines))
                // The identity block is added only when both email and access token are present.
                // An address_id without them is ignored.
                if (email != null && token != null) {
                    val idAccess = m_2.d0_2().d(email).b(token)
                    // At most one address is sent, as a single-item list.
                    if (addressId != null) {
                        val addressForIdentity = m_2.h5_2()
                        addressForIdentity.b(ShopContextHelper.decodeGlobalId(addressId))
                        val list = mutableListOf<m_2.h5_2?>()
                        list.add(addressForIdentity)
                        idAccess.c(list)

                    }
                    checkoutRoot.c(idAccess)
                }
                if (notes != null) {
                    checkoutRoot.e(notes)
                }
                if (attributes != null) {
                    val list = mutableListOf<m_2.j_2?>();
                    for (entry in attributes.entries) {
                        // Every attribute key and value must be a String, or the cast throws.
                        list.add(m_2.j_2(entry.key as String, entry.value as String))
                    }
                    checkoutRoot.b(list)
                }
                val mutationBuilder = m_2.ia_2.b_2 {
                    applyInput(
                        checkoutRoot,
                        it
                    )
                }
                val queryBuilder = m_2.q0_2 { attachMutationCallbacks(it) }
                client
                    .a(m_2.a(ShopContextHelper.buildContextInputs(context)) {
                        applyMutation(mutationBuilder, queryBuilder, it)
                    })
                    .d { handleUserErrorsResponse(this, result, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    fun getCollectionProducts2(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val key = args["key"] as? String
            val collectionId = args["collection_id"] as? String
            // A null cursor is passed through as is.
            val cursor = args["cursor"] as? String
            var limit = args["limit"] as? Int
            val preview = args["preview"] as? Boolean ?: false
            val loadSellingPlans = args["load_selling_plans"] as? Boolean ?: false
            val metafieldsToLoad = args["metafields_to_load"] as? List<Map<String, String>>
            val variantMetafieldsToLoad = args["variant_metafields_to_load"] as? List<Map<String, String>>
            val showOutOfStock =  args["show_out_of_stock"] as? Boolean ?: true
            if (shopDomain != null && key != null && collectionId != null) {
                // With no "limit" argument, or one that is not an Int, a page holds 10 products.
                if (limit == null) {
                    limit = 10
                }
                // Non-list "filters" values are treated as absent.
                var filtters = args["filters"] as? List<Any>
                // Null when no "filters" list was sent, but an empty list when one was sent with
                // no maps in it, so the query can tell the two apart. For example, [{...}, "x", 3]
                // keeps only the one map.
                val filtterss = if (filtters == null) null else ArrayList<Map<String, Any>>()

                // Loop through list and keep only the items that are Map<*, *>
                filtters?.forEach { item ->
                    if (item is Map<*, *>) {
                        filtterss?.add(item as Map<String, Any>)
                    }
                }
                val sort = args["sort"] as? String
                // Left null when absent, so the query builder decides the default order.
                val sortReverse = args["sort_reverse"] as? Boolean
                val context = if (args["in_context"] !is Map<*, *>) null else args["in_context"] as Map<String, Any?>?
                val client = createClient(shopDomain, key, context)
                client
                    .b(
                        StorefrontQueries.collectionProductsQuery(
                            ShopContextHelper.decodeGlobalId(collectionId),
                            limit,
                            filtterss,
                            sort,
                            sortReverse,
                            cursor,
                            preview,
                            loadSellingPlans,
                            metafieldsToLoad,
                            variantMetafieldsToLoad,
                            context
                        )
                    )
                    .C(h_2.a_2.b)
                    .d { handleCollectionResponse(this, showOutOfStock,
                        result, preview, loadSellingPlans, metafieldsToLoad, variantMetafieldsToLoad, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    fun getShop2(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val accessToken = args["key"] as? String
            // Context is read before the required-argument check, but it is only used once that
            // check passes.
            val context = if(args["in_context"] !is Map<*, *>) null else args["in_context"] as Map<String, Any?>?
            if (shopDomain != null && accessToken != null) {
                createClient(shopDomain, accessToken, context).b(StorefrontQueries.shopInfoQuery(context)).C(h_2.a_2.b).d { handleLocalizationResponse(this, result, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    fun getShopPolicies(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val accessToken = args["key"] as? String
            if (shopDomain != null && accessToken != null) {
                val context = if(args["in_context"] !is Map<*, *>) null else args["in_context"] as Map<String, Any?>?
                createClient(shopDomain, accessToken, context).b(StorefrontQueries.shopLocalesQuery(context)).C(h_2.a_2.b).d { handleProductLookupResponse(this, result, it) }
                return
            }
        }
        replyBadArgs(result)
    }
}
