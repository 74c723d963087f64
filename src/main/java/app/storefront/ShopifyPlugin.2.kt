package app.storefront

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList
import graph.GraphClient
import graph.GraphQuery
import graph.GraphResponse

/**
 * Each handler turns one GraphResponse into exactly one reply on the MethodChannel.Result. The
 * reply is always posted to mainHandler because Flutter expects results on the platform main
 * thread. Every branch posts once and then returns or ends, so a result is never answered twice.
 */
class ShopifyPlugin : MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
  companion object

  /** Posts replies on the main thread. */
  private val mainHandler : Handler = Handler(Looper.getMainLooper())

  private fun handleProductsResponse(
      onlyAvailable: Boolean,
      result: MethodChannel.Result,
      summaryOnly: Boolean,
      detailed: Boolean,
      selectedOptions: List<*>,
      fallbackOptions: List<*>,
      graphResponse: GraphResponse,
  ) {
    when (graphResponse) {
      is GraphResponse.Success -> {
        val q = graphResponse.response<GraphQuery.Query>().data()
        // A null data object and a null productConnection both reply false. The caller cannot tell
        // the two cases apart.
        if (q == null) {
          mainHandler.post { replyNoProductsFound(result) }
          return
        }
        if (q.productConnection == null) {
          mainHandler.post { replyNoProducts(result) }
          return
        }

        val filtered = filterAvailable(q.productConnection.edges.map { it.node }, onlyAvailable)

        val page = mutableMapOf<String, Any?>()
        if (q.productConnection.edges.isNotEmpty()) {
          // The cursor comes from the first edge of the unfiltered list, so a page whose products
          // are all filtered out still carries a cursor. With no edges at all, the page has no
          // "cursor" key.
          page["cursor"] = q.productConnection.edges.first().cursor
        }
        // With summaryOnly set, detailed and fallbackOptions are ignored. Only the full product
        // map uses them.
        page["products"] = filtered.map {
          if (summaryOnly) ProductMapper.mapper.productSummaryMap(it, selectedOptions)
          else           ProductMapper.mapper.productMap(it, detailed, selectedOptions, fallbackOptions)
        }

        mainHandler.post { replyProductsPage(result, page) }
      }
      is GraphResponse.Error -> {
        mainHandler.post { replyProductsError(result, graphResponse) }
      }
    }
  }

  private fun handleOptionsResponse(result: MethodChannel.Result, graphResponse: GraphResponse) {
    when (graphResponse) {
      is GraphResponse.Success -> {
        val q = graphResponse.response<GraphQuery.Query>().data()
        if (q == null) {
          mainHandler.post { replyNoOptionsFound(result) }
          return
        }
        if (q.optionValues == null) {
          mainHandler.post { replyNoOptions(result) }
          return
        }
        // Only each option's value string is sent back; the rest of each option is discarded.
        val values = q.optionValues.options.map { it.value }
        mainHandler.post { replyOptions(result, values) }
      }
      is GraphResponse.Error -> {
        mainHandler.post { replyOptionsError(result, graphResponse) }
      }
    }
  }

  // 1) Reply-on-main-thread functions
  private fun replyOptions(result: MethodChannel.Result, values: List<String>) {
    result.success(values)
  }
  private fun replyOptionsError(result: MethodChannel.Result, graphResponse: GraphResponse) {
    // This cast throws unless the response is an Error. All error replies share this precondition
    // and are only posted from the Error branch.
    val msg = (graphResponse as GraphResponse.Error).exception().localizedMessage
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoOptionsFound(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyNoOptions(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyProductsPage(result: MethodChannel.Result, page: Map<String, Any?>) {
    result.success(page)
  }

  private fun replyProductsError(result: MethodChannel.Result, graphResponse: GraphResponse) {
    val msg = (graphResponse as GraphResponse.Error).exception().localizedMessage
    result.error("API_FAIL", msg, null)
  }

  private fun replyNoProductsFound(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyNoProducts(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyCartMutationError(result: MethodChannel.Result, graphResponse: GraphResponse) {
    val msg = (graphResponse as GraphResponse.Error).exception().localizedMessage
    result.error("API_FAIL", msg, null)
  }
  /**
   * This is the only reply that uses a code other than API_FAIL, so the caller can tell cart
   * creation failures apart.
   */
  private fun replyCartCreationError(result: MethodChannel.Result, msgText: String) {
    result.error("CART_CREATION_ERROR", msgText, null)
  }
  private fun replyTrue(result: MethodChannel.Result) {
    result.success(true)
  }
  private fun replyFalse(result: MethodChannel.Result) {
    result.success(false)
  }

  // In handleRecommendationsResponse:
  private fun replyRecommendationsError(result: MethodChannel.Result, graphResponse: GraphResponse) {
    val msg = (graphResponse as GraphResponse.Error).exception().localizedMessage
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoRecommendationConnection(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyNoRecommendationData(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyRecommendations(result: MethodChannel.Result, recommendations: List<Map<String, Any?>>) {
    result.success(recommendations)
  }

  private fun replyCartNotFound(result: MethodChannel.Result) {
    // The bracketed suffix is the only thing that separates this message from the one in
    // replyCartNotFoundRetry.
    result.error("API_FAIL", "No cart found [1]", null)
  }

  private fun replyCartNotFoundRetry(result: MethodChannel.Result) {
    result.error("API_FAIL", "No cart found [2]", null)
  }

  // In handleCollectionResponse:
  private fun replyCollectionError(result: MethodChannel.Result, graphResponse: GraphResponse) {
    val msg = (graphResponse as GraphResponse.Error).exception().localizedMessage
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoCollectionConnection(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyNoCollectionData(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyCollection(result: MethodChannel.Result, q: GraphQuery.Query) {
    val collectionMap = ProductMapper.mapper.collectionMap(q.collection)
    result.success(collectionMap)
  }

  // In handleAddressesResponse:
  private fun replyAddressesError(result: MethodChannel.Result, graphResponse: GraphResponse) {
    val msg = (graphResponse as GraphResponse.Error).exception().localizedMessage
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoAddressConnection(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyNoAddressData(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyNoAddresses(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyAddresses(result: MethodChannel.Result, addresses: List<Map<String, Any?>>) {
    result.success(addresses)
  }

  // In handlePoliciesResponse:
  private fun replyPoliciesError(result: MethodChannel.Result, graphResponse: GraphResponse) {
    val msg = (graphResponse as GraphResponse.Error).exception().localizedMessage
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoPolicyData(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyNoPolicies(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyPolicies(result: MethodChannel.Result, policies: ArrayList<Map<String, Any?>>) {
    result.success(policies)
  }

  // In handleCustomerAddressResponse:
  private fun replyCustomerAddressError(result: MethodChannel.Result, graphResult: GraphResponse) {
    val msg = (graphResult as GraphResponse.Error).exception().localizedMessage
    result.error("API_FAIL", msg, null)
  }
  /**
   * A missing address is reported as an error with a fixed code in the message, not as false like
   * the other "no data" cases.
   */
  private fun replyCustomerAddressNotFound(result: MethodChannel.Result) {
    result.error("API_FAIL", "CANT_FIND_ADDRESS", null)
  }
  private fun replyCustomerAddress(result: MethodChannel.Result, payload: GraphQuery.CustomerPayload) {
    // The default address is null here because a single address is mapped without reference to the
    // customer's default.
    val ca = ProductMapper.mapper.addressMap(payload.customerAddressData.customerAddress, null)
    result.success(ca)
  }

  // In handleMetafieldsResponse:
  private fun replyMetafieldsError(result: MethodChannel.Result, graphResponse: GraphResponse) {
    val msg = (graphResponse as GraphResponse.Error).exception().localizedMessage
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoMetafieldsConnection(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyNoMetafieldData(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyMetafieldMap(result: MethodChannel.Result, map: Map<String, Any?>) {
    result.success(map)
  }
  private fun handleAddressesResponse(result: MethodChannel.Result, graphResponse: GraphResponse) {
    when (graphResponse) {
      is GraphResponse.Success -> {
        val q = graphResponse.response<GraphQuery.Query>().data()
        if (q == null) {
          mainHandler.post { replyNoAddressData(result) }
          return
        }
        if (q.customerAddresses == null) {
          mainHandler.post { replyNoAddresses(result) }
          return
        }
        if (q.customerAddresses.addressConnection == null) {
          mainHandler.post { replyNoAddressConnection(result) }
          return
        }
        var addresses = q.customerAddresses.addressConnection.edges.map {
          // The same defaultAddress is passed when mapping every node, so each entry can be
          // compared against it.
          ProductMapper.mapper.addressMap(it.node, q.customerAddresses.defaultAddress)
        }
        mainHandler.post { replyAddresses(result, addresses) }
      }
      is GraphResponse.Error -> {
        mainHandler.post { replyAddressesError(result, graphResponse) }
      }
    }
  }

  private fun handlePoliciesResponse(result: MethodChannel.Result, graphResponse: GraphResponse) {
    when (graphResponse) {
      is GraphResponse.Success -> {
        val q = graphResponse.response<GraphQuery.Query>().data()
        if (q == null) {
          mainHandler.post { replyNoPolicyData(result) }
          return
        }
        if (q.policies == null) {
          mainHandler.post { replyNoPolicies(result) }
          return
        }
        // Policies are added in a fixed order: privacy, terms, refund, shipping. Absent ones are
        // skipped, so a shop with none of them gets an empty list rather than false.
        var policies = ArrayList<Map<String, Any?>>()
        if (null != q.policies.privacyPolicy) {
          policies.add(ProductMapper.mapper.policyMap(q.policies.privacyPolicy, "privacy_policy"))
        }
        if (null != q.policies.termsOfService) {
          policies.add(ProductMapper.mapper.policyMap(q.policies.termsOfService, "terms_of_service"))
        }
        if (null != q.policies.refundPolicy) {
          policies.add(ProductMapper.mapper.policyMap(q.policies.refundPolicy, "refund_policy"))
        }
        if (null != q.policies.shippingPolicy) {
          policies.add(ProductMapper.mapper.policyMap(q.policies.shippingPolicy, "shipping_policy"))
        }
        mainHandler.post { replyPolicies(result, policies) }
        return
      }
      is GraphResponse.Error -> {
        mainHandler.post { replyPoliciesError(result, graphResponse) }
        return
      }
    }
  }

  private fun handleCustomerAddressResponse(result: MethodChannel.Result, graphResult: GraphResponse) {
    when (graphResult) {
      is GraphResponse.Error -> {
        mainHandler.post { replyCustomerAddressError(result, graphResult) }
        return
      }

      is GraphResponse.Success -> {
        val payload = graphResult.response<GraphQuery.CustomerPayload?>().data()

        // The safe-call chain covers a null payload, null address data and a null address in one
        // check. This guarantees replyCustomerAddress sees a non-null customerAddress.
        if (payload?.customerAddressData?.customerAddress == null) {
          mainHandler.post { replyCustomerAddressNotFound(result) }
          return
        }

        mainHandler.post { replyCustomerAddress(result, payload) }
      }
    }
  }

  private fun handleMetafieldsResponse(result: MethodChannel.Result, graphResponse: GraphResponse) {
    when (graphResponse) {
      is GraphResponse.Error -> {
        mainHandler.post { replyMetafieldsError(result, graphResponse) }
        return
      }

      is GraphResponse.Success -> {
        val q = graphResponse.response<GraphQuery.Query>().data()
        if (q == null) {
          mainHandler.post { replyNoMetafieldData(result) }
          return
        }
        if (q.metafields == null) {
          mainHandler.post { replyNoMetafieldsConnection(result) }
          return
        }

        val metafieldsMapConverted = mutableMapOf<String, Any?>()
        // Entries that are not GraphQuery.Metafield are dropped without notice. If two entries
        // encode to the same key, the later one overwrites the earlier.
        for (metafieldAny in q.metafields) {
          if (metafieldAny is GraphQuery.Metafield) {
            val key = ShopContextHelper.encodeGlobalId(metafieldAny.id)
            val value = metafieldAny.value
            metafieldsMapConverted[key] = value
          }
        }

        mainHandler.post { replyMetafieldMap(result, metafieldsMapConverted) }
        return
      }
    }
  }

  private fun handleCartMutationResponse(
    result: MethodChannel.Result,
    graphResult: GraphResponse
  ) {
    when (graphResult) {
      is GraphResponse.Error -> {
        mainHandler.post { replyCartMutationError(result, graphResult) }
      }
      is GraphResponse.Success -> {
        // Cart mutations reply as soon as the response is a Success. No payload fields are
        // inspected.
        mainHandler.post { replyTrue2(result) }
      }
    }
  }

  private fun handleCustomerResponse(result: MethodChannel.Result, graphResponse: GraphResponse) {
    when (graphResponse) {
      is GraphResponse.Error -> {
        mainHandler.post { replyGraphFailure(result, graphResponse) }
      }
      is GraphResponse.Success -> {
        val payload = graphResponse.response<GraphQuery.CustomerPayload?>().data()
        if (payload != null) {
          // A payload with a non-empty customerUserErrors list is answered as user errors even
          // though the request itself succeeded.
          if (payload.customerResult.customerUserErrors.isNotEmpty()) {
            mainHandler.post { replyCustomerUserErrors(result, payload) }
          } else {
            mainHandler.post { replyNullSuccess(result) }
          }
        } else {
          // A Success with no payload is treated as an error, not as a null success.
          mainHandler.post { replyFallbackErrorCustomer(result) }
        }
      }
    }
  }

  private fun handleRecommendationsResponse(
    result: MethodChannel.Result,
    onlyAvailable: Boolean,
    selectedOptions: List<*>,
    graphResponse: GraphResponse
  ) {
    when (graphResponse) {
      is GraphResponse.Error -> {
        mainHandler.post { replyRecommendationsError(result, graphResponse) }
        return
      }

      is GraphResponse.Success -> {
        val q = graphResponse.response<GraphQuery.Query>().data()
        if (q == null) {
          mainHandler.post { replyNoRecommendationData(result) }
          return
        }
        if (q.productRecommendations == null) {
          mainHandler.post { replyNoRecommendationConnection(result) }
          return
        }

        // The recommendations list is used directly, with no edges, so no cursor is produced.
        // Recommendations are always mapped as summaries.
        val filtered = filterAvailable(q.productRecommendations, onlyAvailable)
        val productList = filtered.map { ProductMapper.mapper.productSummaryMap(it, selectedOptions) }
        mainHandler.post { replyRecommendations(result, productList) }
        return
      }
    }
  }

  private fun handleCollectionResponse(result: MethodChannel.Result, graphResponse: GraphResponse) {
    when (graphResponse) {
      is GraphResponse.Error -> {
        mainHandler.post { replyCollectionError(result, graphResponse) }
      }
      is GraphResponse.Success -> {
        val q = graphResponse.response<GraphQuery.Query>().data()
        if (q == null) {
          mainHandler.post { replyNoCollectionData(result) }
          return
        }
        // A present data object with a null collection replies false, the same as missing data.
        if (q.collection != null) {
          mainHandler.post { replyCollection(result, q) }
        } else {
          mainHandler.post { replyNoCollectionConnection(result) }
        }
      }
    }
  }

  private fun replyMap(result: MethodChannel.Result, collectionMap: Map<String, Any?>) {
    result.success(collectionMap)
  }

  private fun replyMutationError(result: MethodChannel.Result, graphResponse: GraphResponse) {
    val msg = (graphResponse as GraphResponse.Error).exception().localizedMessage
    result.error("API_FAIL", msg, null)
  }

  private fun replyInvalidRetry(result: MethodChannel.Result) {
    result.error("API_FAIL", "Error retry", null)
  }

  private fun handleMutationResponse(
    handler: ShopifyPlugin,
    result: MethodChannel.Result,
    graphResult: GraphResponse
  ) {
    when (graphResult) {
      is GraphResponse.Error -> {
        // The reply is posted on the passed handler's mainHandler, while the reply function still
        // belongs to this instance.
        handler.mainHandler.post { replyMutationError(result, graphResult) }
      }
      is GraphResponse.Success -> {
        handler.mainHandler.post { replyTrue(result) }
      }
    }
  }

  private fun replyErrorMessage(result: MethodChannel.Result) {
    result.error("API_FAIL", "Error message", null)
  }

  private fun replyFallbackError(result: MethodChannel.Result) {
    result.error("API_FAIL", "Error message", null)
  }

  private fun replyFalseFallback(result: MethodChannel.Result) {
    result.success(false)
  }

  // Builds the customer mutation and selects the fields of its user errors.
  private fun buildCustomerMutation(token: String, input: GraphQuery.CustomerInput, mutation: GraphQuery.MutationQuery) {
    // The lambda chooses which fields the mutation returns. Without it, user errors would not be
    // in the response that handleCustomerResponse checks.
    mutation.customerMutation(token, input) { payload -> selectCustomerUserErrors(payload) }
  }

  private fun selectCustomerUserErrors(payload: GraphQuery.CustomerPayloadQuery) {
    payload.customerUserErrors { error -> selectUserErrorFields(error) }
  }

  private fun selectUserErrorFields(error: GraphQuery.CustomerUserErrorQuery) {
    // The field and message of each user error are the only selections. Anything else read from an
    // error must be added here first.
    error.field().message()
  }

  // Client configuration that keeps the builder's defaults.
  private fun configureClient(builder: GraphClient.Builder) {
  }
}
