package app.storefront

import android.os.Handler
import android.os.Looper
import com.shopify.buy3.GraphCallResult
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter plugin that turns Storefront GraphQL results into MethodChannel replies. Every reply is
 * posted to the main looper, never sent from the thread that delivers the GraphQL callback.
 */
class ShopifyPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Must be assigned before first use. Reading a lateinit property earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel
    /**
     * MethodChannel.Result must be answered on the platform main thread, so every reply below goes
     * through this handler.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    companion object {

        @JvmStatic
        fun resolveCustomerLoginResponse(
            plugin: ShopifyPlugin,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.Mutation>
        ) {
            // Each branch posts exactly one reply, so the Dart caller's future always completes
            // once.
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        // Decision order: a token with a null or empty error list is a success.
                        // Otherwise only the first error decides the reply. With no token and no
                        // errors, the generic fallback error is sent.
                        if (it.customerAccessTokenCreate != null) {
                            if (it.customerAccessTokenCreate.customerAccessToken != null) {
                                if (it.customerAccessTokenCreate.customerUserErrors == null) {
                                    // The token is read before posting, so the lambda captures
                                    // only the string and not the payload.
                                    val accessToken = it.customerAccessTokenCreate.customerAccessToken.accessToken
                                    plugin.mainHandler.post { replyAccessToken(result, accessToken) }
                                } else {
                                    // An empty error list is treated the same as a null one, and
                                    // the token is returned.
                                    if (it.customerAccessTokenCreate.customerUserErrors.isEmpty()) {
                                        val accessToken =
                                            it.customerAccessTokenCreate.customerAccessToken.accessToken
                                        plugin.mainHandler.post { replyAccessToken(result, accessToken) }
                                    } else {
                                        // Only the first user error is inspected.
                                        // UNIDENTIFIED_CUSTOMER gets its own fixed message, and
                                        // any other code forwards the server message.
                                        if (it.customerAccessTokenCreate.customerUserErrors[0].code == Storefront.CustomerErrorCode.UNIDENTIFIED_CUSTOMER) {
                                            plugin.mainHandler.post { replyUnidentifiedCustomer(result) }
                                        } else {
                                            val userError = it.customerAccessTokenCreate.customerUserErrors[0]
                                            plugin.mainHandler.post { replyUserError(result, userError) }
                                        }
                                    }
                                }
                            } else {
                                // No token and no errors means there is nothing specific to
                                // report, so the generic API_FAIL message is used.
                                if (it.customerAccessTokenCreate.customerUserErrors == null) {
                                    plugin.mainHandler.post { replyFallbackError(result) }
                                } else {
                                    if (it.customerAccessTokenCreate.customerUserErrors.isEmpty()) {
                                        plugin.mainHandler.post { replyFallbackError(result) }
                                    } else {
                                        if (it.customerAccessTokenCreate.customerUserErrors[0].code == Storefront.CustomerErrorCode.UNIDENTIFIED_CUSTOMER) {
                                            plugin.mainHandler.post { replyUnidentifiedCustomer(result) }
                                        } else {
                                            val userError = it.customerAccessTokenCreate.customerUserErrors[0]
                                            plugin.mainHandler.post { replyUserError(result, userError) }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A null payload and a null data object both end in the same generic
                            // error.
                            plugin.mainHandler.post { replyFallbackError(result) }
                        }
                    } ?: run {
                        plugin.mainHandler.post { replyFallbackError(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyGraphFailure(result, graphResponse) }
                }
            }
        }

        @JvmStatic
        fun resolveCustomerInfoResponse(
            plugin: ShopifyPlugin,
            includeTags: Boolean,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        val customer = it.customer
                        // The customer id goes through encodeGlobalId and then decodeNumericId
                        // before it is stored under customer_id.
                        val id = ShopContextHelper.encodeGlobalId(customer.id)
                        val name = customer.firstName
                        val surName = customer.lastName
                        val email = customer.email
                        val phone = customer.phone
                        val newsletterAccepted = customer.acceptsMarketing
                        // These key names are what the Dart side receives. Null field values are
                        // kept as null entries rather than dropped.
                        val map = mutableMapOf<String, Any?>().apply {
                            val decodedId = plugin.decodeNumericId(id)
                            put("customer_id", decodedId)
                            put("name", name)
                            put("surname", surName)
                            put("email", email)
                            put("telephone", phone)
                            put("newsletter_accepted", newsletterAccepted)
                            // When includeTags is false the tags key is absent, not null.
                            if (includeTags) {
                                put("tags", customer.tags)
                            }
                        }
                        plugin.mainHandler.post { replyCustomerInfo(result, map) }
                    } ?: run {
                        plugin.mainHandler.post { replyCustomerInfoError(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyGraphFailure(result, graphResponse) }
                }
            }
        }

        @JvmStatic
        fun resolveDefaultAddressResponse(
            plugin: ShopifyPlugin,
            result: MethodChannel.Result,
            graphResult: GraphCallResult<Storefront.Mutation>
        ) {
            when (graphResult) {
                is GraphCallResult.Success -> {
                    val data = graphResult.response.data
                    // Null data and a null address both count as "not found" here.
                    val addressPayload = data?.n()?.customerAddress
                    if (addressPayload == null) {
                        plugin.mainHandler.post { replyAddressNotFound(result) }
                    } else {
                        // data cannot be null here, because addressPayload was read through it and
                        // is non-null.
                        plugin.mainHandler.post { replyDefaultAddress(result, data!!) }
                    }
                }

                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyGraphFailure(result, graphResult) }
                }
            }
        }

        @JvmStatic
        fun resolveCustomerTagsResponse(
            plugin: ShopifyPlugin,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        // Null nodes reply false as a success value, not as an error.
                        it.nodes?.let { nodes ->
                            val list = ArrayList<Any?>()
                            // Null entries in the node list are skipped, so the reply can be
                            // shorter than the requested id list. Every non-null node is cast to
                            // Storefront.Collection.
                            for (obj in nodes) {
                                obj?.let { node ->
                                    list.add(StorefrontMaps.mapper.collectionMap(node as Storefront.Collection))
                                }
                            }
                            plugin.mainHandler.post { replyTagList(result, list) }
                        } ?: run {
                            plugin.mainHandler.post { replyFalse(result) }
                        }
                    } ?: run {
                        plugin.mainHandler.post { replyFalse(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyGraphFailure(result, graphResponse) }
                }
            }
        }

        @JvmStatic
        fun resolveCustomerListResponse(
            plugin: ShopifyPlugin,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        it.product?.let { productData ->
                            val allCollections = ArrayList<Any?>()
                            // Null collection nodes are dropped. The order of the remaining ones
                            // follows the response.
                            for (obj in productData.collections.nodes) {
                                obj?.let { node ->
                                    allCollections.add(StorefrontMaps.mapper.collectionMap(node))
                                }
                            }
                            plugin.mainHandler.post { replyCustomerList(result, allCollections) }
                        } ?: run {
                            plugin.mainHandler.post { replyFalse(result) }
                        }
                    } ?: run {
                        plugin.mainHandler.post { replyFalse(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyGraphFailure(result, graphResponse) }
                }
            }
        }

        @JvmStatic
        fun resolveVariantResponse(
            plugin: ShopifyPlugin,
            withDescendants: Boolean,
            skipOptions: Boolean,
            attributeList: List<*>?,
            imageList: List<*>?,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        // The node is cast to ProductVariant, and the reply describes its parent
                        // product, not the variant itself.
                        it.node?.let { productData ->
                            val product = (productData as Storefront.ProductVariant).product
                            // withDescendants false builds the full productMap. True builds
                            // productSummaryMap, which takes only attributeList, so skipOptions
                            // and imageList have no effect in that case.
                            if (!withDescendants) {
                                val map = StorefrontMaps.mapper.productMap(
                                    product,
                                    skipOptions,
                                    attributeList,
                                    imageList
                                )
                                plugin.mainHandler.post { replyVariantMap(result, map) }
                            } else {
                                val map =
                                    StorefrontMaps.mapper.productSummaryMap(product, attributeList)
                                plugin.mainHandler.post { replyVariantMap(result, map) }
                            }
                        } ?: run {
                            plugin.mainHandler.post { replyFalse(result) }
                        }
                    } ?: run {
                        plugin.mainHandler.post { replyFalse(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyGraphFailure(result, graphResponse) }
                }
            }
        }

        @JvmStatic
        fun resolveProductVariantResponse(
            plugin: ShopifyPlugin,
            displayAll: Boolean,
            withDescendants: Boolean,
            skipOptions: Boolean,
            attributeList: List<*>?,
            imageList: List<*>?,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        // A missing product replies false, while an unavailable product with
                        // displayAll false replies null. This lets the caller tell "not found"
                        // from "not for sale".
                        it.product?.let { product ->
                            if (!displayAll && !product.availableForSale) {
                                plugin.mainHandler.post { replyNull(result) }
                            } else {
                                // withDescendants false gives the full productMap, and true gives
                                // the summary map. This is the same split as in
                                // resolveVariantResponse.
                                if (!withDescendants) {
                                    val map = StorefrontMaps.mapper.productMap(
                                        product,
                                        skipOptions,
                                        attributeList,
                                        imageList
                                    )
                                    plugin.mainHandler.post { replyProductMap(result, map) }
                                } else {
                                    val map =
                                        StorefrontMaps.mapper.productSummaryMap(
                                            product,
                                            attributeList
                                        )
                                    plugin.mainHandler.post { replyProductMap(result, map) }
                                }
                            }
                        } ?: run {
                            plugin.mainHandler.post { replyFalse(result) }
                        }
                    } ?: run {
                        plugin.mainHandler.post { replyFalse(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyGraphFailure(result, graphResponse) }
                }
            }
        }

        @JvmStatic
        fun replyAccessToken(result: MethodChannel.Result, token: String) {
            result.success(token)
        }

        @JvmStatic
        fun replyUserError(
            result: MethodChannel.Result,
            userError: Storefront.CustomerUserError
        ) {
            result.error("API_FAIL", userError.message, null)
        }

        @JvmStatic
        fun replyFirstUserError(result: MethodChannel.Result, mutation: Storefront.Mutation) {
            val userErrors = mutation.r().customerUserErrors
            // Precondition: the payload must hold at least one user error. first() throws
            // NoSuchElementException on an empty list.
            result.error("API_FAIL", userErrors.first().message, null)
        }

        @JvmStatic
        fun replyFallbackError(result: MethodChannel.Result) {
            // Fixed message used whenever the response carries nothing more specific.
            result.error("API_FAIL", "Error message", null)
        }

        @JvmStatic
        fun replyCustomerInfo(result: MethodChannel.Result, map: Map<String, Any?>) {
            result.success(map)
        }

        @JvmStatic
        fun replyCustomerInfoError(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error message", null)
        }

        @JvmStatic
        fun replyDefaultAddress(result: MethodChannel.Result, data: Storefront.Mutation) {
            result.success(StorefrontMaps.mapper.addressMap(data.n().customerAddress, null))
        }

        @JvmStatic
        fun replyAddressNotFound(result: MethodChannel.Result) {
            result.error("API_FAIL", "CANT_FIND_ADDRESS", null)
        }

        @JvmStatic
        fun replyGraphFailure(
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<*>
        ) {
            // Only valid for a Failure. Any other subtype throws ClassCastException on this cast.
            // localizedMessage may be null, and it is then passed on as a null message.
            val errorMsg = (graphResponse as GraphCallResult.Failure).error.localizedMessage
            result.error("API_FAIL", errorMsg, null)
        }

        @JvmStatic
        fun replyUnidentifiedCustomer(result: MethodChannel.Result) {
            // A fixed message rather than the server text, so this case can be told apart from
            // other API_FAIL errors.
            result.error("API_FAIL", "Storefront.CustomerErrorCode.unidentifiedCustomer", null)
        }

        @JvmStatic
        fun replyTagList(result: MethodChannel.Result, list: ArrayList<Any?>) {
            result.success(list)
        }

        @JvmStatic
        fun replyCustomerList(result: MethodChannel.Result, list: ArrayList<Any?>) {
            result.success(list)
        }

        @JvmStatic
        fun replyVariantMap(result: MethodChannel.Result, map: Map<String, Any?>) {
            result.success(map)
        }

        @JvmStatic
        fun replyProductMap(result: MethodChannel.Result, map: Map<String, Any?>) {
            result.success(map)
        }

        @JvmStatic
        fun replyTrue(result: MethodChannel.Result) {
            result.success(true)
        }

        @JvmStatic
        fun replyNull(result: MethodChannel.Result) {
            // A success with null, which is different from replyFalse. See
            // resolveProductVariantResponse.
            result.success(null)
        }

        @JvmStatic
        fun replyFalse(result: MethodChannel.Result) {
            result.success(false)
        }

        @JvmStatic
        fun resolveAvailabilityResponse(
            plugin: ShopifyPlugin,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        // Only whether k() is non-null matters. Its value is never read.
                        it.k()?.let {
                            plugin.mainHandler.post { replyAvailable(result) }
                        } ?: run {
                            plugin.mainHandler.post { replyNullAvailability(result) }
                        }
                    } ?: run {
                        // Null data uses a different reply from a null k() result.
                        plugin.mainHandler.post { replyNoCart(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyGraphFailure(result, graphResponse) }
                }
            }
        }

        @JvmStatic
        fun resolveRecommendationsResponse(
            plugin: ShopifyPlugin,
            excludeOosse: Boolean,
            result: MethodChannel.Result,
            attributeList: List<*>?,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        it.productRecommendations?.let { productRecommendations ->
                            val list = plugin.filterAvailable(productRecommendations, excludeOosse)
                            val outputList = ArrayList<Any?>()
                            for (product in list) {
                                outputList.add(
                                    StorefrontMaps.mapper.productSummaryMap(
                                        product,
                                        attributeList
                                    )
                                )
                            }
                            plugin.mainHandler.post { replyList2(result, outputList) }
                        } ?: run {
                            // A null recommendations field and null data lead to two different
                            // replies.
                            plugin.mainHandler.post { replyNoLocalization(result) }
                        }
                    } ?: run {
                        plugin.mainHandler.post { replyNoHandle(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    // Failures here use their own reply function instead of replyGraphFailure.
                    plugin.mainHandler.post { replyGraphFailureRecommendations(result, graphResponse) }
                }
            }
        }

        @JvmStatic
        fun resolveProductsByCollectionResponse(
            plugin: ShopifyPlugin,
            shouldExcludeOutOfStock: Boolean,
            withDescendants: Boolean,
            skipOptions: Boolean,
            attributeList: List<*>?,
            imageList: List<*>?,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        it.nodes?.let { nodes ->
                            val collectionMap = mutableMapOf<String, Any?>()
                            for (node in nodes) {
                                // Skips null entries and any node that is not a Collection, since
                                // null fails the is-check too.
                                if (node !is Storefront.Collection) continue
                                val products = mutableListOf<Storefront.Product>()
                                // Only products present in the fetched edges are included. Their
                                // order follows the edge order.
                                val edges = node.products.edges
                                for (edge in edges) {
                                    products.add(edge.node)
                                }
                                // shouldExcludeOutOfStock is passed straight to filterAvailable.
                                // The filtering rule lives there.
                                val filteredProducts =
                                    plugin.filterAvailable(products, shouldExcludeOutOfStock)
                                val productDetailsList = ArrayList<Any?>()
                                for (product in filteredProducts) {
                                    // Same split as elsewhere: productMap when withDescendants is
                                    // false, and productSummaryMap otherwise.
                                    val productDetails = if (!withDescendants) {
                                        StorefrontMaps.mapper.productMap(
                                            product,
                                            skipOptions,
                                            attributeList,
                                            imageList
                                        )
                                    } else {
                                        StorefrontMaps.mapper.productSummaryMap(
                                            product,
                                            attributeList
                                        )
                                    }
                                    productDetailsList.add(productDetails)
                                }
                                val collectionKey = ShopContextHelper.encodeGlobalId(node.id)
                                // A collection with no remaining products still gets a key, with
                                // an empty list. A repeated id overwrites the earlier entry.
                                collectionMap.put(collectionKey, productDetailsList)
                            }
                            plugin.mainHandler.post { replyMap2(result, collectionMap) }
                        } ?: run {
                            // Null nodes and null data lead to different replies.
                            plugin.mainHandler.post { replyNoCollection(result) }
                        }
                    } ?: run {
                        plugin.mainHandler.post { replyNoCheckout(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    // Failures go through replyCartError here, not replyGraphFailure.
                    plugin.mainHandler.post { replyCartError(result, graphResponse) }
                }
            }
        }

        @JvmStatic
        fun updateCustomerSubscription(
            email: String,
            subscribe: Boolean,
            q: Storefront.QueryRootQuery
        ) {
            q.customer(email) { customerQuery -> selectCustomerFields(subscribe, customerQuery) }
        }

        // Field selection for the customer query; the last field only when requested.
        @JvmStatic
        fun selectCustomerFields(includeTags: Boolean, customerQuery: Storefront.CustomerQuery) {
            customerQuery.n().m().o().l().q().e()
            if (includeTags) {
                customerQuery.r()
            }
        }

        @JvmStatic
        fun queryProductsByCollectionId(
            collectionId: ID,
            rootQuery: Storefront.QueryRootQuery
        ) {
            // The node selection is built by leaveNodeQueryEmpty, whose body adds no fields.
            rootQuery.node(collectionId) { nodeQuery -> leaveNodeQueryEmpty(nodeQuery) }
        }

        @JvmStatic
        fun leaveNodeQueryEmpty(nodeQuery: Storefront.NodeQuery) {
        }

        @JvmStatic
        fun queryCustomerAddress(
            customerToken: Storefront.CustomerAccessTokenCreateInput,
            checkout: Storefront.MutationQuery
        ) {
            checkout.customerAccessTokenCreate(customerToken) { payloadQuery ->
                attachCheckoutCallbacks(payloadQuery)
            }
        }
    }
}
