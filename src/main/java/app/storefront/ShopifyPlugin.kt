package app.storefront

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.shopify.buy3.Storefront
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodChannel
import qc.b_2
import tc.d_2

/**
 * Bridges Flutter method calls to Storefront GraphQL results. Each handle*Response method answers
 * its MethodChannel.Result once on every path, either with success or with an API_FAIL error.
 */
class ShopifyPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    var channel: MethodChannel? = null
    var activity: FlutterFragmentActivity? = null
    var context: Context? = null

    /**
     * Flutter expects MethodChannel.Result to be answered on the platform thread. The handlers
     * therefore post each reply here instead of calling it on the thread that delivered the
     * GraphQL response.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    companion object {

        @JvmStatic
        fun selectSingleField(fields: Storefront.w1_2) {
            fields.e()
        }

        @JvmStatic
        fun replyMap(result: MethodChannel.Result, map: Map<*, *>) { result.success(map) }

        @JvmStatic
        fun sendMap(result: MethodChannel.Result, map: Map<*, *>) { result.success(map) }

        @JvmStatic
        fun replyString(result: MethodChannel.Result, value: String) { result.success(value) }

        // A transport failure (b_2.a_2) becomes API_FAIL with the exception's localized message.
        // For b_2.b_3, a non-empty error list wins over a present token and only its first entry
        // is sent. A present token with a null or empty error list is returned as a plain string.
        // With no token, the first user error is sent if there is one, else a fixed message.
        @JvmStatic
        fun handleAccessTokenResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: b_2) {
            when (graphResponse) {
                is b_2.a_2 -> {
                    plugin.mainHandler.post { replyAccessTokenFailure(result, graphResponse) }
                }
                is b_2.b_3 -> {
                    val mutation = graphResponse.a().a() as Storefront.ha_2?
                    if (mutation != null) {
                        if (mutation.m() != null) {
                            if (mutation.m().k() != null) {
                                val errors: List<Storefront.nj>? = mutation.m().l()
                                if (errors != null) {
                                    // Null and empty error lists both let the token through. Only
                                    // a non-empty list replaces it with an error.
                                    if (errors.isEmpty()) {
                                        val token: String = mutation.m().k().accessToken
                                        plugin.mainHandler.post { replyToken(result, token) }
                                    } else {
                                        // Later entries in the error list are dropped; Flutter
                                        // sees one message.
                                        val error = errors[0]
                                        plugin.mainHandler.post { replyTokenUserError(result, error) }
                                    }
                                } else {
                                    val token: String = mutation.m().k().accessToken
                                    plugin.mainHandler.post { replyTokenWithoutErrors(result, token) }
                                }
                            } else {
                                val errors: List<Storefront.nj>? = mutation.m().l()
                                if (errors != null) {
                                    if (!errors.isEmpty()) {
                                        val error = errors[0]
                                        plugin.mainHandler.post { replyMissingTokenUserError(result, error) }
                                    } else {
                                        plugin.mainHandler.post { replyMissingTokenEmptyErrors(result) }
                                    }
                                } else {
                                    plugin.mainHandler.post { replyMissingTokenNoErrors(result) }
                                }
                            }
                        } else {
                            plugin.mainHandler.post { replyMissingTokenPayload(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingTokenData(result) }
                    }
                }
            }
        }

        @JvmStatic
        fun selectThreeFields(fields: Storefront.c2_2) {
            fields.e()
            fields.f()
            fields.g()
        }

        @JvmStatic
        fun returnMap(result: MethodChannel.Result, map: Map<*, *>) { result.success(map) }

        @JvmStatic
        fun replyFalse(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyFalseResult(result: MethodChannel.Result) { result.success(false) }

        // Callers pass this only from the b_2.a_2 branch. Any other subtype would throw
        // ClassCastException before result is answered.
        @JvmStatic
        fun replyAccessTokenFailure(result: MethodChannel.Result, graphResponse: b_2) {
            result.error("API_FAIL", (graphResponse as b_2.a_2).a().localizedMessage, null)
        }

        @JvmStatic
        fun applyMutationArguments(arguments: Storefront.ia_2.b_2, payloadQuery: Storefront.q0_2, mutation: Storefront.ia_2) {
            mutation.f(arguments, payloadQuery)
        }

        @JvmStatic
        fun sendFalse(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun sendFalseResult(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun returnFalse(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyToken(result: MethodChannel.Result, token: String) { result.success(token) }

        @JvmStatic
        fun handleUserErrorsResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: b_2) {
            when (graphResponse) {
                is b_2.a_2 -> {
                    plugin.mainHandler.post { replyUserErrorsFailure(result, graphResponse) }
                }
                is b_2.b_3 -> {
                    val mutation = graphResponse.a().a() as Storefront.ha_2?
                    if (mutation != null) {
                        if (mutation.k() != null) {
                            val userErrors: List<Storefront.b2_2> = mutation.k().userErrors
                            plugin.replyWithUserErrors(userErrors, mutation.k().k(), result)
                        } else {
                            plugin.mainHandler.post { replyMissingUserErrorsPayload(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingUserErrorsData(result) }
                    }
                }
            }
        }

        @JvmStatic
        fun returnFalseResult(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyTokenUserError(result: MethodChannel.Result, error: Storefront.nj) {
            result.error("API_FAIL", error.k(), null)
        }

        @JvmStatic
        fun replyUserErrorsFailure(result: MethodChannel.Result, graphResponse: b_2) {
            result.error("API_FAIL", (graphResponse as b_2.a_2).a().localizedMessage, null)
        }

        @JvmStatic
        fun answerFalse(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun handleRootObjectResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: b_2) {
            when (graphResponse) {
                is b_2.a_2 -> {
                    plugin.mainHandler.post { replyRootObjectFailure(result, graphResponse) }
                }
                is b_2.b_3 -> {
                    val queryRoot = graphResponse.a().a() as Storefront.wd_2?
                    if (queryRoot != null) {
                        if (queryRoot.r() != null) {
                            val map = StorefrontMapper.mapRootObject(queryRoot.r()!!)
                            plugin.mainHandler.post { replyRootObject(result, map) }
                        } else {
                            plugin.mainHandler.post { replyMissingRootObject(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingRootObjectData(result) }
                    }
                }
            }
        }

        @JvmStatic
        fun replyTokenWithoutErrors(result: MethodChannel.Result, token: String) { result.success(token) }

        @JvmStatic
        fun replyMissingUserErrorsPayload(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error Retry2", null)
        }

        @JvmStatic
        fun handleCollectionItemsResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: b_2) {
            when (graphResponse) {
                is b_2.a_2 -> {
                    plugin.mainHandler.post { replyCollectionItemsFailure(result, graphResponse) }
                }
                is b_2.b_3 -> {
                    val queryRoot = graphResponse.a().a() as Storefront.wd_2?
                    if (queryRoot != null) {
                        // Both checks are needed: p() may be present but hold a different node
                        // type.
                        if (queryRoot.p() != null && queryRoot.p() is Storefront.Collection) {
                            val collection = queryRoot.p() as Storefront.Collection
                            if (collection.m().l() != null) {
                                val items = ArrayList<Any?>()
                                for (node in collection.m().l()) {
                                    items.add(StorefrontMapper.mapCollectionItem(node!!))
                                }
                                plugin.mainHandler.post { replyCollectionItems(result, items) }
                            } else {
                                plugin.mainHandler.post { replyMissingCollectionItems(result) }
                            }
                        } else {
                            plugin.mainHandler.post { replyItemsNotACollection(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingCollectionItemsData(result) }
                    }
                }
            }
        }

        @JvmStatic
        fun replyRootObjectFailure(result: MethodChannel.Result, graphResponse: b_2) {
            result.error("API_FAIL", (graphResponse as b_2.a_2).a().localizedMessage, null)
        }

        @JvmStatic
        fun replyMissingTokenEmptyErrors(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error message", null)
        }

        @JvmStatic
        fun replyMissingUserErrorsData(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error Retry3", null)
        }

        @JvmStatic
        fun replyCollectionItemsFailure(result: MethodChannel.Result, graphResponse: b_2) {
            result.error("API_FAIL", (graphResponse as b_2.a_2).a().localizedMessage, null)
        }

        @JvmStatic
        fun replyRootObject(result: MethodChannel.Result, map: Map<*, *>) { result.success(map) }

        @JvmStatic
        fun replyMissingTokenUserError(result: MethodChannel.Result, error: Storefront.nj) {
            result.error("API_FAIL", error.k(), null)
        }

        // The mutation's payload selection is supplied as a lambda. The fields chosen in
        // buildStringMutationPayload decide what the response can later be read for.
        @JvmStatic
        fun buildStringMutation(value: String, mutation: Storefront.ia_2) {
            mutation.n(value) { query -> buildStringMutationPayload(query) }
        }

        @JvmStatic
        fun replyCollectionItems(result: MethodChannel.Result, items: List<*>) { result.success(items) }

        @JvmStatic
        fun replyMissingRootObject(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingTokenNoErrors(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error message", null)
        }

        // Both the customer fields and the payload fields are selected. A handler reading either
        // part needs the matching selection here.
        @JvmStatic
        fun buildCustomerMutation(input: Storefront.k4_2, mutation: Storefront.ia_2) {
            mutation.l(input) { query -> buildCustomerPayload(query) }
        }

        @JvmStatic
        fun buildStringMutationPayload(query: Storefront.v4_2) {
            query.e { fields -> selectStringMutationFields(fields) }
        }

        @JvmStatic
        fun replyMissingCollectionItems(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingRootObjectData(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingTokenPayload(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error message", null)
        }

        // The second selection is chained onto the result of the first, so both apply to the same
        // query.
        @JvmStatic
        fun buildCustomerPayload(query: Storefront.m4_2) {
            query.e { customer -> selectCustomerFields(customer) }.f { fields -> selectCustomerPayloadFields(fields) }
        }

        @JvmStatic
        fun selectStringMutationFields(fields: Storefront.e5_2) {
            fields.f().g()
        }

        @JvmStatic
        fun replyItemsNotACollection(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingTokenData(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error message", null)
        }

        @JvmStatic
        fun selectCustomerFields(customer: Storefront.s4_2) {
            customer.n().m().o().l()
        }

        @JvmStatic
        fun handleErrorsResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: b_2) {
            when (graphResponse) {
                is b_2.a_2 -> {
                    plugin.mainHandler.post { replyErrorsFailure(result, graphResponse) }
                }
                is b_2.b_3 -> {
                    val mutation = graphResponse.a().a() as Storefront.ha_2?
                    val graphErrors = graphResponse.a().b()
                    if (mutation != null) {
                        if (mutation.q() != null) {
                            val errors: List<*>? = mutation.q().k()
                            if (errors != null) {
                                if (!errors.isEmpty()) {
                                    plugin.mainHandler.post { replyFirstError(result, errors) }
                                } else {
                                    plugin.mainHandler.post { replyEmptyErrors(result) }
                                }
                            } else {
                                plugin.mainHandler.post { replyNullErrors(result) }
                            }
                        } else if (!graphErrors.isEmpty()) {
                            // The first graph error must be a d_2; any other element type throws
                            // ClassCastException here.
                            val firstError = graphErrors.first() as d_2
                            plugin.mainHandler.post { replyFirstGraphError(result, firstError) }
                        } else {
                            plugin.mainHandler.post { replyNoGraphErrors(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingErrorsData(result) }
                    }
                }
            }
        }

        @JvmStatic
        fun replyMissingCollectionItemsData(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun handleCollectionTagsResponse(plugin: ShopifyPlugin, includeAll: Boolean, result: MethodChannel.Result, graphResponse: b_2) {
            when (graphResponse) {
                is b_2.a_2 -> {
                    plugin.mainHandler.post { replyCollectionTagsFailure(result, graphResponse) }
                }
                is b_2.b_3 -> {
                    val queryRoot = graphResponse.a().a() as Storefront.wd_2?
                    if (queryRoot != null) {
                        if (queryRoot.p() != null && queryRoot.p() is Storefront.Collection) {
                            val collection = queryRoot.p() as Storefront.Collection
                            if (collection.m().edges != null) {
                                val map = LinkedHashMap<String, Any?>()
                                val tags = ArrayList<String>()
                                // Unless includeAll is set, only edges whose node flag is set contribute tags
                                for (edge in collection.m().edges) {
                                    val node = edge.l()
                                    if (!includeAll && !node.k()) {
                                        continue
                                    }
                                    for (tag in edge.l().x()) {
                                        // contains is a linear scan, so deduplication costs grow
                                        // with the square of the tag count. For example, 250 edges
                                        // with 10 tags each means 2,500 checks against a list of
                                        // up to 2,500 entries.
                                        if (!tags.contains(tag)) {
                                            tags.add(tag!!)
                                        }
                                    }
                                }
                                map["tags"] = tags
                                val edges: List<Storefront.kc_2> = collection.m().edges
                                // A full page also returns the cursor of its last edge
                                if (edges.size >= 250) {
                                    val pageEdges: List<Storefront.kc_2> = collection.m().edges
                                    map["cursor"] = pageEdges.last().k()
                                }
                                plugin.mainHandler.post { replyTags(result, map) }
                            } else {
                                plugin.mainHandler.post { replyMissingCollectionTags(result) }
                            }
                        } else {
                            plugin.mainHandler.post { replyTagsNotACollection(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingCollectionTagsData(result) }
                    }
                }
            }
        }

        @JvmStatic
        fun selectCustomerPayloadFields(fields: Storefront.e5_2) {
            fields.f().g()
        }

        @JvmStatic
        fun replyErrorsFailure(result: MethodChannel.Result, graphResponse: b_2) {
            result.error("API_FAIL", (graphResponse as b_2.a_2).a().localizedMessage, null)
        }

        @JvmStatic
        fun replyCollectionTagsFailure(result: MethodChannel.Result, graphResponse: b_2) {
            result.error("API_FAIL", (graphResponse as b_2.a_2).a().localizedMessage, null)
        }

        @JvmStatic
        fun handleCollectionsResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: b_2) {
            when (graphResponse) {
                is b_2.a_2 -> {
                    plugin.mainHandler.post { replyCollectionsFailure(result, graphResponse) }
                }
                is b_2.b_3 -> {
                    val queryRoot = graphResponse.a().a() as Storefront.wd_2?
                    if (queryRoot != null) {
                        if (queryRoot.m() != null) {
                            val collections = ArrayList<Any?>()
                            if (queryRoot.m().k() != null) {
                                for (edge in queryRoot.m().k()) {
                                    if (edge != null) {
                                        val collection: Storefront.Collection = edge.node
                                        collections.add(StorefrontMapper.mapCollection(collection))
                                    }
                                }
                            }
                            plugin.mainHandler.post { replyCollections(result, collections) }
                        } else {
                            plugin.mainHandler.post { replyMissingCollections(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingCollectionsData(result) }
                    }
                }
            }
        }

        @JvmStatic
        fun handleCustomerResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: b_2) {
            when (graphResponse) {
                is b_2.a_2 -> {
                    plugin.mainHandler.post { replyCustomerFailure(result, graphResponse) }
                }
                is b_2.b_3 -> {
                    val mutation = graphResponse.a().a() as Storefront.ha_2?
                    if (mutation != null) {
                        if (mutation.p() != null) {
                            // The test is on k() being null; any non-null value counts as success
                            // without being inspected.
                            if (mutation.p().k() == null) {
                                plugin.mainHandler.post { replyCustomerErrorMessage(result, plugin, mutation) }
                            } else {
                                plugin.mainHandler.post { replyCustomerSuccess(result) }
                            }
                        } else {
                            plugin.mainHandler.post { replyRetryError(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingCustomerData(result) }
                    }
                }
            }
        }

        @JvmStatic
        fun replyEmptyErrors(result: MethodChannel.Result) { result.success(null) }

        @JvmStatic
        fun handleNestedNodesResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: b_2) {
            when (graphResponse) {
                is b_2.a_2 -> {
                    plugin.mainHandler.post { replyNestedNodesFailure(result, graphResponse) }
                }
                is b_2.b_3 -> {
                    val queryRoot = graphResponse.a().a() as Storefront.wd_2?
                    if (queryRoot != null) {
                        if (queryRoot.n() != null) {
                            if (queryRoot.n().q() != null) {
                                val edges: Iterable<Storefront.sa_2> = queryRoot.n().q().edges
                                val items = edges.map { edge ->
                                    val node: Storefront.na_2 = edge.node
                                    StorefrontMapper.mapNestedNode(node)
                                }
                                plugin.mainHandler.post { replyNestedNodes(result, items) }
                            } else {
                                plugin.mainHandler.post { replyMissingNestedConnection(result) }
                            }
                        } else {
                            plugin.mainHandler.post { replyMissingNestedParent(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingNestedNodesData(result) }
                    }
                }
            }
        }

        @JvmStatic
        fun replyTags(result: MethodChannel.Result, map: Map<*, *>) { result.success(map) }

        @JvmStatic
        fun replyCollectionsFailure(result: MethodChannel.Result, graphResponse: b_2) {
            result.error("API_FAIL", (graphResponse as b_2.a_2).a().localizedMessage, null)
        }

        @JvmStatic
        fun replyCustomerFailure(result: MethodChannel.Result, graphResponse: b_2) {
            result.error("API_FAIL", (graphResponse as b_2.a_2).a().localizedMessage, null)
        }

        // Only the first entry is reported, and it must be a Storefront.d5_2, or the cast throws.
        @JvmStatic
        fun replyFirstError(result: MethodChannel.Result, errors: List<*>) {
            result.error("API_FAIL", (errors[0] as Storefront.d5_2).l(), null)
        }

        @JvmStatic
        fun replyNestedNodesFailure(result: MethodChannel.Result, graphResponse: b_2) {
            result.error("API_FAIL", (graphResponse as b_2.a_2).a().localizedMessage, null)
        }

        @JvmStatic
        fun replyMissingCollectionTags(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyCollections(result: MethodChannel.Result, collections: ArrayList<*>) { result.success(collections) }

        @JvmStatic
        fun replyCustomerSuccess(result: MethodChannel.Result) { result.success(null) }

        @JvmStatic
        fun replyNullErrors(result: MethodChannel.Result) { result.success(null) }

        @JvmStatic
        fun replyNestedNodes(result: MethodChannel.Result, items: List<*>) { result.success(items) }

        @JvmStatic
        fun replyTagsNotACollection(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingCollections(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyCustomerErrorMessage(result: MethodChannel.Result, plugin: ShopifyPlugin, mutation: Storefront.ha_2) {
            result.error("API_FAIL", plugin.getErrorMessage(mutation.p()), null)
        }

        @JvmStatic
        fun replyFirstGraphError(result: MethodChannel.Result, error: d_2) {
            result.error("API_FAIL", error.a(), null)
        }

        @JvmStatic
        fun replyMissingNestedConnection(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingCollectionTagsData(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingCollectionsData(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyRetryError(result: MethodChannel.Result) { result.error("API_FAIL", "Error retry", null) }
    }
}
