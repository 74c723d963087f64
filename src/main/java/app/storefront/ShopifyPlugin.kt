/*
 * Serves a Flutter MethodChannel by turning each named method call into one Storefront GraphQL
 * query or mutation and sending the converted answer back. onMethodCall picks a handler by method
 * name. A handler reads a map of arguments and answers BAD_ARGS when a required one is absent or
 * has the wrong type. Otherwise it builds a fresh GraphClient through createClient and enqueues
 * the request. The enqueue callback hands the GraphCallResult to a matching resolve or handle
 * function, which checks the response level by level, converts objects through StorefrontMaps and
 * posts the reply through mainHandler. The state shared by all calls is the application context,
 * the current activity and mainHandler, and onAttachedToEngine must store the context before any
 * call because createClient dereferences it.
 */
package app.storefront

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.shopify.buy3.Storefront
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodChannel
import com.google.gson.Gson
import com.shopify.graphql.support.Error
import java.util.ArrayList
import com.shopify.buy3.GraphClient
import com.shopify.buy3.GraphClientBuilder
import com.shopify.buy3.GraphCallResult
import com.shopify.graphql.support.ID
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.UnsupportedEncodingException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import com.shopify.buy3.HttpCachePolicy
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import com.shopify.graphql.support.Input

/**
 * Bridges Flutter method calls to Storefront GraphQL results. Each handle*Response method answers
 * its MethodChannel.Result once on every path, either with success or with an API_FAIL error.
 *
 * Each handler turns one GraphResponse into exactly one reply on the MethodChannel.Result. The
 * reply is always posted to mainHandler because Flutter expects results on the platform main
 * thread. Every branch posts once and then returns or ends, so a result is never answered twice.
 *
 * Flutter plugin that turns Storefront GraphQL results into MethodChannel replies. Every reply is
 * posted to the main looper, never sent from the thread that delivers the GraphQL callback.
 *
 * Handles storefront method calls from Flutter. Each handler checks its required arguments, builds
 * a fresh client for that call, sends one query or mutation, and replies through a resolve*
 * function.
 *
 * Flutter plugin that serves Storefront requests over a method channel. Each handler reads its
 * arguments from a map and needs "shop_domain" and "key". If the arguments are not a map or a
 * required key is missing, it answers through replyBadArgs.
 */
class ShopifyPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Created in onAttachedToEngine and also handed to CheckoutSheetPlugin for
     * open_checkout_sheet. Reading it before attachment throws
     * UninitializedPropertyAccessException. onDetachedFromEngine only clears its handler, so the
     * channel object stays assigned.
     */
    lateinit var channel: MethodChannel
    /**
     * Set in onAttachedToActivity and onReattachedToActivityForConfigChanges, and cleared by both
     * detach callbacks. Only the open_checkout_sheet branch reads it, so that call receives null
     * while no activity is attached, for example during a configuration change.
     */
    var activity: FlutterFragmentActivity? = null
    /**
     * Application context, stored in onAttachedToEngine and set to null in onDetachedFromEngine.
     * createClient reads it with !!, so a handler that runs while it is null throws
     * NullPointerException before any reply is sent.
     */
    var context: Context? = null

    /**
     * Bound to the main looper when the plugin is constructed. Runnables posted to it run on the
     * main thread in posting order. Companion functions reach it through their plugin parameter.
     */
    val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Called from the searchProducts callback, which passes preview as summaryOnly and
   * show_out_of_stock as includeOutOfStock. A Success with data yields a map holding "products"
   * and, when edges exist, "cursor". Example: with 3 edges, the second product unavailable and
   * includeOutOfStock false, the reply holds two product maps, for edges one and three.
   */
  private fun resolveProductsResponse(
      includeOutOfStock: Boolean,
      result: MethodChannel.Result,
      summaryOnly: Boolean,
      includeSellingPlans: Boolean,
      productMetafieldIds: List<Map<*, *>>?,
      variantMetafieldIds: List<Map<*, *>>?,
      graphResponse: GraphCallResult<*>,
  ) {
    when (graphResponse) {
      is GraphCallResult.Success -> {
        // The nullable cast lets a response without data through as null, which is answered with
        // false below. Data of any other type would throw ClassCastException here.
        val q = graphResponse.response.data as Storefront.QueryRoot?
        if (q == null) {
          mainHandler.post { replyNoProductsFound(result) }
          return
        }
        // A QueryRoot without a products connection is also answered with false, so the Dart side
        // gets the same value for missing data and for a missing connection.
        if (q.products == null) {
          mainHandler.post { replyNoProducts(result) }
          return
        }

        // Nodes keep their edge order through map and filter, so "products" follows the server's
        // order with the removed items left out.
        val filtered = filterAvailable(q.products.edges.map { it.node }, includeOutOfStock)

        val page = mutableMapOf<String, Any?>()
        if (q.products.edges.isNotEmpty()) {
          // The cursor comes from the last edge of the unfiltered list, so a page whose products
          // are all filtered out still carries a cursor. With no edges at all, the page has no
          // "cursor" key.
          page["cursor"] = q.products.edges.last().cursor
        }
        // With summaryOnly set, includeSellingPlans and variantMetafieldIds are ignored. Only the full product
        // map uses them.
        page["products"] = filtered.map {
          // Each product that survives filterAvailable becomes exactly one map, so the list length
          // equals the filtered count.
          if (summaryOnly) StorefrontMaps.productSummaryMap(it, productMetafieldIds)
          else           StorefrontMaps.productMap(it, includeSellingPlans, productMetafieldIds, variantMetafieldIds)
        }

        // The page is complete before the post and the lambda only captures it, so the main thread
        // reads a map that nothing writes to afterwards.
        mainHandler.post { replyProductsPage(result, page) }
      }
      is GraphCallResult.Failure -> {
        // replyProductsError lives in the companion and sends API_FAIL with the exception's
        // localized message. Its cast holds because only a Failure reaches it from here.
        mainHandler.post { replyProductsError(result, graphResponse) }
      }
    }
  }

  /**
   * Answers get_untranslated_option_names_for_product. A Success replies the product's option
   * names as a list of strings. Missing data or a missing product replies false, and a Failure
   * replies API_FAIL.
   */
  private fun handleOptionsResponse(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    when (graphResponse) {
      is GraphCallResult.Success -> {
        val q = graphResponse.response.data as Storefront.QueryRoot?
        if (q == null) {
          mainHandler.post { replyNoOptionsFound(result) }
          return
        }
        if (q.product == null) {
          mainHandler.post { replyNoOptions(result) }
          return
        }
        // One name per option, in the order the product returns them. A product with an empty
        // options list replies an empty list, which differs from the false sent when the product
        // itself is absent.
        val values = q.product.options.map { it.name }
        mainHandler.post { replyOptions(result, values) }
      }
      is GraphCallResult.Failure -> {
        mainHandler.post { replyOptionsError(result, graphResponse) }
      }
    }
  }

  // 1) Reply-on-main-thread functions
  private fun replyOptions(result: MethodChannel.Result, values: List<String>) {
    // The reply helpers below are only invoked from runnables posted to mainHandler. Each takes
    // the Result it must answer. Calling two of them for one Result would make Flutter reject the
    // second reply.
    result.success(values)
  }
  private fun replyOptionsError(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    // The cast assumes a Failure. Only the Failure branch of handleOptionsResponse passes the
    // response here.
    val msg = (graphResponse as GraphCallResult.Failure).error.localizedMessage
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoOptionsFound(result: MethodChannel.Result) {
    // false here and in replyNoOptions means no option names were found. The caller cannot tell
    // which of the two null checks failed.
    result.success(false)
  }
  private fun replyNoOptions(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyProductsPage(result: MethodChannel.Result, page: Map<String, Any?>) {
    // The page map from resolveProductsResponse is sent unchanged. The standard method codec turns
    // it into a Dart map with "products" and an optional "cursor".
    result.success(page)
  }

  private fun replyNoProductsFound(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyNoProducts(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replySetDefaultAddressError(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    // Used by resolveSetDefaultAddressResponse for a Failure. The message is the exception's
    // localized text, which can be null.
    val msg = (graphResponse as GraphCallResult.Failure).error.localizedMessage
    result.error("API_FAIL", msg, null)
  }
  private fun replyCartCreationError(result: MethodChannel.Result, msgText: String) {
    // Unlike the API_FAIL replies, this one uses the code CART_CREATION_ERROR. Its message carries
    // the JSON array of cart user errors built in replyWithUserErrors.
    result.error("CART_CREATION_ERROR", msgText, null)
  }

  // In handleRecommendationsResponse:
  private fun replyRecommendationsError(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    val msg = (graphResponse as GraphCallResult.Failure).error.localizedMessage
    // Reached only from the Failure branch of handleRecommendationsResponse, so the cast to
    // Failure holds.
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoRecommendationConnection(result: MethodChannel.Result) {
    // This sends false for a missing productRecommendations list, and replyNoRecommendationData
    // sends the same false for missing data.
    result.success(false)
  }

  private fun replyNoRecommendationData(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyRecommendations(result: MethodChannel.Result, recommendations: List<Map<String, Any?>>) {
    // The list holds one summary map per recommended product that passed filterAvailable, in
    // server order.
    result.success(recommendations)
  }

  private fun replyCartNotFound(result: MethodChannel.Result) {
    // Sent by replyWithUserErrors when there are no user errors and a cart came back, but its
    // getId() is null.
    result.error("API_FAIL", "No cart found [1]", null)
  }

  private fun replyCartNotFoundRetry(result: MethodChannel.Result) {
    // Sent by replyWithUserErrors when there are no user errors and the returned cart is null. The
    // bracketed number tells the two no-cart cases apart in the message text.
    result.error("API_FAIL", "No cart found [2]", null)
  }

  // In handleCollectionResponse:
  private fun replyCollectionError(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    val msg = (graphResponse as GraphCallResult.Failure).error.localizedMessage
    // Reached only from the Failure branch of handleCollectionResponse.
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoCollectionConnection(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyNoCollectionData(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyCollection(result: MethodChannel.Result, q: Storefront.QueryRoot) {
    // Reads q.collection again from the QueryRoot. handleCollectionResponse posts this only after
    // checking that it is not null.
    val collectionMap = StorefrontMaps.collectionMap(q.collection)
    result.success(collectionMap)
  }

  // In handleAddressesResponse:
  private fun replyAddressesError(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    val msg = (graphResponse as GraphCallResult.Failure).error.localizedMessage
    // Reached only from the Failure branch of handleAddressesResponse, with the exception's
    // localized text as message.
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoAddressConnection(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyNoAddressData(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyNoAddresses(result: MethodChannel.Result) {
    // Sent when the response has data but no customer object.
    result.success(false)
  }

  private fun replyAddresses(result: MethodChannel.Result, addresses: List<Map<String, Any?>>) {
    // One address map per address edge, in edge order.
    result.success(addresses)
  }

  // In handlePoliciesResponse:
  private fun replyPoliciesError(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    val msg = (graphResponse as GraphCallResult.Failure).error.localizedMessage
    // Reached only from the Failure branch of handlePoliciesResponse.
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoPolicyData(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyNoPolicies(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyPolicies(result: MethodChannel.Result, policies: ArrayList<Map<String, Any?>>) {
    // The list can be empty when the shop returned none of the four policies.
    result.success(policies)
  }

  // In handleCustomerAddressResponse:
  private fun replyCustomerAddressError(result: MethodChannel.Result, graphResult: GraphCallResult<*>) {
    val msg = (graphResult as GraphCallResult.Failure).error.localizedMessage
    // Reached only from the Failure branch of handleCustomerAddressResponse.
    result.error("API_FAIL", msg, null)
  }
  private fun replyCustomerAddressNotFound(result: MethodChannel.Result) {
    // A Success whose customerAddressUpdate or customerAddress is missing is reported as an error
    // with the fixed message CANT_FIND_ADDRESS, not as false.
    result.error("API_FAIL", "CANT_FIND_ADDRESS", null)
  }
  private fun replyCustomerAddress(result: MethodChannel.Result, payload: Storefront.Mutation) {
    // Passes null as the second argument of addressMap, where handleAddressesResponse passes the
    // customer's defaultAddress.
    val ca = StorefrontMaps.addressMap(payload.customerAddressUpdate.customerAddress, null)
    result.success(ca)
  }

  // In resolveVariantsResponse:
  private fun replyAvailabilityError(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    val msg = (graphResponse as GraphCallResult.Failure).error.localizedMessage
    // Reached only from the Failure branch of resolveVariantsResponse.
    result.error("API_FAIL", msg, null)
  }
  private fun replyNoVariantNodes(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyNoAvailabilityData(result: MethodChannel.Result) {
    result.success(false)
  }
  private fun replyAvailabilityMap(result: MethodChannel.Result, map: Map<String, Any?>) {
    // Map from encoded variant id to its availableForSale value, built in resolveVariantsResponse.
    result.success(map)
  }
  /**
   * Answers get_addresses. Data, customer and the addresses connection are checked in that order,
   * and each missing level replies false. Otherwise every edge node becomes an address map.
   */
  private fun handleAddressesResponse(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    when (graphResponse) {
      is GraphCallResult.Success -> {
        val q = graphResponse.response.data as Storefront.QueryRoot?
        if (q == null) {
          mainHandler.post { replyNoAddressData(result) }
          return
        }
        if (q.customer == null) {
          mainHandler.post { replyNoAddresses(result) }
          return
        }
        if (q.customer.addresses == null) {
          mainHandler.post { replyNoAddressConnection(result) }
          return
        }
        var addresses = q.customer.addresses.edges.map {
          // Every address is mapped against the same customer.defaultAddress, taken from the same
          // query response.
          StorefrontMaps.addressMap(it.node, q.customer.defaultAddress)
        }
        mainHandler.post { replyAddresses(result, addresses) }
      }
      is GraphCallResult.Failure -> {
        mainHandler.post { replyAddressesError(result, graphResponse) }
      }
    }
  }

  /**
   * Answers get_policies. Missing data or a missing shop replies false. Otherwise the reply is a
   * list of zero to four policy maps.
   */
  private fun handlePoliciesResponse(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    when (graphResponse) {
      is GraphCallResult.Success -> {
        val q = graphResponse.response.data as Storefront.QueryRoot?
        if (q == null) {
          mainHandler.post { replyNoPolicyData(result) }
          return
        }
        if (q.shop == null) {
          mainHandler.post { replyNoPolicies(result) }
          return
        }
        var policies = ArrayList<Map<String, Any?>>()
        // Policies are added in a fixed order: privacy, terms of service, refund, shipping, and
        // null ones are skipped. Example: with only termsOfService and shippingPolicy set, the
        // list holds two maps tagged "terms_of_service" then "shipping_policy". With none set, it
        // is an empty list.
        if (null != q.shop.privacyPolicy) {
          policies.add(StorefrontMaps.policyMap(q.shop.privacyPolicy, "privacy_policy"))
        }
        if (null != q.shop.termsOfService) {
          policies.add(StorefrontMaps.policyMap(q.shop.termsOfService, "terms_of_service"))
        }
        if (null != q.shop.refundPolicy) {
          policies.add(StorefrontMaps.policyMap(q.shop.refundPolicy, "refund_policy"))
        }
        if (null != q.shop.shippingPolicy) {
          policies.add(StorefrontMaps.policyMap(q.shop.shippingPolicy, "shipping_policy"))
        }
        mainHandler.post { replyPolicies(result, policies) }
        return
      }
      is GraphCallResult.Failure -> {
        mainHandler.post { replyPoliciesError(result, graphResponse) }
        return
      }
    }
  }

  /**
   * Answers edit_address. A Failure replies the exception text. A Success replies the updated
   * address as a map, or CANT_FIND_ADDRESS when any link of the payload chain is null.
   */
  private fun handleCustomerAddressResponse(result: MethodChannel.Result, graphResult: GraphCallResult<*>) {
    when (graphResult) {
      is GraphCallResult.Failure -> {
        mainHandler.post { replyCustomerAddressError(result, graphResult) }
        return
      }

      is GraphCallResult.Success -> {
        // Nullable cast: null data falls into the safe-call check below and ends in
        // CANT_FIND_ADDRESS.
        val payload = graphResult.response.data as Storefront.Mutation?

        if (payload?.customerAddressUpdate?.customerAddress == null) {
          mainHandler.post { replyCustomerAddressNotFound(result) }
          return
        }

        // payload is known to be non-null here, because the safe-call chain above returned a
        // non-null address.
        mainHandler.post { replyCustomerAddress(result, payload) }
      }
    }
  }

  /**
   * Answers get_variants_availability. A Success with nodes replies a map from encoded variant id
   * to availableForSale. Missing data or nodes replies false.
   */
  private fun resolveVariantsResponse(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    when (graphResponse) {
      is GraphCallResult.Failure -> {
        mainHandler.post { replyAvailabilityError(result, graphResponse) }
        return
      }

      is GraphCallResult.Success -> {
        val q = graphResponse.response.data as Storefront.QueryRoot?
        if (q == null) {
          mainHandler.post { replyNoAvailabilityData(result) }
          return
        }
        if (q.nodes == null) {
          mainHandler.post { replyNoVariantNodes(result) }
          return
        }

        // Example: nodes [variant A available, null, variant B unavailable] give {encoded A: true,
        // encoded B: false}. An empty nodes list gives an empty map rather than false.
        val availabilityById = mutableMapOf<String, Any?>()
        // Entries that are not Storefront.ProductVariant are dropped without notice. If two entries
        // encode to the same key, the later one overwrites the earlier.
        for (variantNode in q.nodes) {
          if (variantNode is Storefront.ProductVariant) {
            // Keys are built with encodeGlobalId from the returned variant id, while
            // getVariantsAvailability applied decodeGlobalId to the incoming ids before querying.
            val key = ShopContextHelper.encodeGlobalId(variantNode.id)
            val value = variantNode.availableForSale
            availabilityById[key] = value
          }
        }

        mainHandler.post { replyAvailabilityMap(result, availabilityById) }
        return
      }
    }
  }

  /**
   * Answers set_address_default: true for any Success, and API_FAIL with the exception text for a
   * Failure.
   */
  private fun resolveSetDefaultAddressResponse(
    result: MethodChannel.Result,
    graphResult: GraphCallResult<*>
  ) {
    when (graphResult) {
      is GraphCallResult.Failure -> {
        mainHandler.post { replySetDefaultAddressError(result, graphResult) }
      }
      is GraphCallResult.Success -> {
        // The mutation replies as soon as the response is a Success. No payload fields are
        // inspected.
        mainHandler.post { replyAddressDefaultSet(result) }
      }
    }
  }

  /**
   * Answers edit_customer. With data, a non-empty customerUpdate.customerUserErrors list replies
   * an error through replyFirstUserError, and an empty list replies null. Without data, the reply
   * is the fixed "Error message".
   */
  private fun handleCustomerResponse(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    when (graphResponse) {
      is GraphCallResult.Failure -> {
        mainHandler.post { replyGraphFailure(result, graphResponse) }
      }
      is GraphCallResult.Success -> {
        val payload = graphResponse.response.data as Storefront.Mutation?
        if (payload != null) {
          // Only emptiness is tested here. The message that is sent comes from
          // replyFirstUserError.
          if (payload.customerUpdate.customerUserErrors.isNotEmpty()) {
            mainHandler.post { replyFirstUserError(result, payload) }
          } else {
            mainHandler.post { replyNullSuccess(result) }
          }
        } else {
          mainHandler.post { replyFallbackErrorCustomer(result) }
        }
      }
    }
  }

  /**
   * Answers get_product_recommendations. Products are filtered by availability unless
   * includeOutOfStock is true, then turned into summary maps, never full product maps.
   */
  private fun handleRecommendationsResponse(
    result: MethodChannel.Result,
    includeOutOfStock: Boolean,
    productMetafieldIds: List<Map<*, *>>?,
    graphResponse: GraphCallResult<*>
  ) {
    when (graphResponse) {
      is GraphCallResult.Failure -> {
        mainHandler.post { replyRecommendationsError(result, graphResponse) }
        return
      }

      is GraphCallResult.Success -> {
        val q = graphResponse.response.data as Storefront.QueryRoot?
        if (q == null) {
          mainHandler.post { replyNoRecommendationData(result) }
          return
        }
        if (q.productRecommendations == null) {
          mainHandler.post { replyNoRecommendationConnection(result) }
          return
        }

        // productRecommendations is already a list of products, so it is filtered directly without
        // unwrapping edges, and its order is kept.
        val filtered = filterAvailable(q.productRecommendations, includeOutOfStock)
        val productList = filtered.map { StorefrontMaps.productSummaryMap(it, productMetafieldIds) }
        mainHandler.post { replyRecommendations(result, productList) }
        return
      }
    }
  }

  /**
   * Answers get_collection_with_handle. A present collection is replied as a collection map.
   * Missing data or a missing collection replies false.
   */
  private fun handleCollectionResponse(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    when (graphResponse) {
      is GraphCallResult.Failure -> {
        mainHandler.post { replyCollectionError(result, graphResponse) }
      }
      is GraphCallResult.Success -> {
        val q = graphResponse.response.data as Storefront.QueryRoot?
        if (q == null) {
          mainHandler.post { replyNoCollectionData(result) }
          return
        }
        if (q.collection != null) {
          mainHandler.post { replyCollection(result, q) }
        } else {
          mainHandler.post { replyNoCollectionConnection(result) }
        }
      }
    }
  }

  private fun replyMutationError(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
    // Shared by handleMutationResponse for every Failure. The message is the exception's localized
    // text.
    val msg = (graphResponse as GraphCallResult.Failure).error.localizedMessage
    result.error("API_FAIL", msg, null)
  }

  private fun replyInvalidRetry(result: MethodChannel.Result) {
    result.error("API_FAIL", "Error retry", null)
  }

  /**
   * Used by deleteAddress, which passes itself as handler. Any Success replies true through
   * replyTrue, and the payload is not read.
   */
  private fun handleMutationResponse(
    handler: ShopifyPlugin,
    result: MethodChannel.Result,
    graphResult: GraphCallResult<*>
  ) {
    when (graphResult) {
      is GraphCallResult.Failure -> {
        handler.mainHandler.post { replyMutationError(result, graphResult) }
      }
      is GraphCallResult.Success -> {
        handler.mainHandler.post { replyTrue(result) }
      }
    }
  }

  private fun replyErrorMessage(result: MethodChannel.Result) {
    result.error("API_FAIL", "Error message", null)
  }

  private fun replyFalseFallback(result: MethodChannel.Result) {
    result.success(false)
  }

  private fun replyAddressDefaultSet(result: MethodChannel.Result) {
    // Success value sent by resolveSetDefaultAddressResponse.
    result.success(true)
  }

  private fun replyNullSuccess(result: MethodChannel.Result) {
    // A success value of null tells the caller that a customer update came back without user
    // errors.
    result.success(null)
  }

  private fun replyFallbackErrorCustomer(result: MethodChannel.Result) {
    // Used when the response to editCustomer has no data.
    result.error("API_FAIL", "Error message", null)
  }

  // Builds the customer mutation and selects the fields of its user errors.
  private fun buildCustomerMutation(token: String, input: Storefront.CustomerUpdateInput, mutation: Storefront.MutationQuery) {
    // Called from the lambda that editCustomer passes to Storefront.a. The token and input become
    // the customerUpdate arguments, and the payload selection is left to selectCustomerUserErrors.
    mutation.customerUpdate(token, input) { payload -> selectCustomerUserErrors(payload) }
  }

  private fun selectCustomerUserErrors(payload: Storefront.CustomerUpdatePayloadQuery) {
    // Only customerUserErrors is selected on the payload, so handleCustomerResponse can read
    // nothing else from customerUpdate.
    payload.customerUserErrors { error -> selectUserErrorFields(error) }
  }

  private fun selectUserErrorFields(error: Storefront.CustomerUserErrorQuery) {
    // Requests field and message of each user error. message is what replyFirstUserError sends.
    error.field().message()
  }

  // Client configuration that keeps the builder's defaults.
  private fun noOpBuilderBlock(builder: GraphClientBuilder) {
  }

/**
 * Converts a Shopify Global ID (Base64 encoded string) into a readable Numeric ID.
 */
fun decodeNumericId(id: String): Long {
    // 1. Decode Base64 to get the raw string
    val decodedBytes = android.util.Base64.decode(id, android.util.Base64.DEFAULT)
    // The decoded bytes are read as UTF-8. Input that is not valid Base64 already made
    // Base64.decode above throw IllegalArgumentException, which is not caught here.
    val gidString = try {
        String(decodedBytes, java.nio.charset.Charset.forName("UTF-8"))
    } catch (e: UnsupportedEncodingException) {
        e.printStackTrace()
        return -1L // Fail safely
    }

    // 2. Parse the string
    // We grab everything after the last forward slash '/'
    val slashIndex = gidString.lastIndexOf('/')

    // lastIndexOf returns -1 when there is no slash, so substring(0) keeps the whole string.
    // Example: "a/b/42" gives "42", and "42" also gives "42".
    val numericSubstring = gidString.substring(slashIndex+1)

    // toLong throws NumberFormatException for an empty or non-numeric tail, such as the empty tail
    // after a trailing slash. resolveCustomerInfoResponse stores the result as customer_id.
    return numericSubstring.toLong()
}

    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    /**
     * Answers get_shopify_page. shop_domain, key and handle are required, and in_context is
     * optional. The reply comes from handlePageResponse: a page map, false when the page is
     * missing, or API_FAIL.
     */
    fun getShopPage(call: MethodCall, result: Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            @Suppress("UNCHECKED_CAST") val myArgs = args as Map<String, *>
            val shop = myArgs["shop_domain"] as? String
            val key = myArgs["key"] as? String
            val handle = myArgs["handle"] as? String
            val inContext = myArgs["in_context"]
            if (shop != null && key != null && handle != null) {
                // The unchecked as? accepts any map, whatever its value types, and yields null for
                // an absent or non-map in_context.
                @Suppress("UNCHECKED_CAST") val context: Map<String, String>? =
                    inContext as? Map<String, String>
                // The query is sent with HttpCachePolicy NETWORK_ONLY, as in most handlers here.
                // getProductWithHandle and a few others make no cachePolicy call.
                createClient(shop, key, context).queryGraph(StorefrontQueries.pageByHandleQuery(context, handle))
                    .cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
                    .enqueue { graphResponse -> handlePageResponse(this, result, graphResponse) }
                // Returning here keeps replyBadArgs below from answering the same Result a second
                // time.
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
    /**
     * Answers get_filters_for_collection. collection_id goes through decodeGlobalId before the
     * query. The reply is a list of filter maps from handleCollectionFiltersResponse.
     */
    fun getFiltersForCollection(call: MethodCall, result: Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            @Suppress("UNCHECKED_CAST") val myArgs = args as Map<String, *>
            val shop = myArgs["shop_domain"] as? String
            val key = myArgs["key"] as? String
            val collectionId = myArgs["collection_id"] as? String
            val inContext = myArgs["in_context"]
            if (shop != null && key != null && collectionId != null) {
                @Suppress("UNCHECKED_CAST") val context: Map<String, String>? =
                    if (inContext is Map<*, *>) {
                        inContext as Map<String, String>?
                    } else {
                        null
                    }
                createClient(shop, key, context).queryGraph(
                    StorefrontQueries.collectionFiltersQuery(
                        ShopContextHelper.decodeGlobalId(collectionId),
                        context
                    )
                )
                    .cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
                    .enqueue { response -> handleCollectionFiltersResponse(this, result, response) }
                // Same early return as in getShopPage, so BAD_ARGS is only sent when no request
                // was enqueued.
                return
            }
        }
        replyBadArgs(result)
    }

    // Keeps only products that are available for sale, unless unavailable ones are wanted too.
    fun filterAvailable(products: List<Storefront.Product>, includeUnavailable: Boolean): List<Storefront.Product> {
        // Example: [A available, B unavailable] with includeUnavailable false gives [A]. With
        // true, the same list object is returned untouched.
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
    /**
     * Answers forgot_password, with email required. The reply comes from
     * handlePasswordRecoveryResponse, which sends null on success and API_FAIL with a message
     * otherwise.
     */
    fun forgotPassword(call: MethodCall, result: Result) {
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
                // The lambda hands the mutation object and the email to recoverPasswordMutation.
                // The !! throws NullPointerException if Storefront.a returns null, before anything
                // is sent or replied.
                val mutation = Storefront.a(ShopContextHelper.buildContextInputs(context)) { mutation ->
                    recoverPasswordMutation(email, mutation)
                }!!
                // Mutations are enqueued without a cachePolicy call, here and in every other
                // mutation handler.
                client.mutateGraph(mutation)
                    .enqueue { response ->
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
    /**
     * Answers create_user. All seven arguments are required, including newsletter_accepted as a
     * Boolean, so a missing or non-Boolean value replies BAD_ARGS.
     */
    fun createUser(call: MethodCall, result: Result) {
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
            if (shop != null && key != null && name != null && surname != null && email != null && password != null && newsletterAccepted != null) {
                @Suppress("UNCHECKED_CAST") val context: Map<String, String>? =
                    myArgs["in_context"] as? Map<String, String>
                val client = createClient(shop, key, context)
                // The required email and password go to the constructor. name, surname and
                // newsletterAccepted go to the chained calls c, d and b, in that order.
                val input = Storefront.CustomerCreateInput(email, password).c(name).d(surname).b(newsletterAccepted)
                val mutation = Storefront.a(ShopContextHelper.buildContextInputs(context)) { mutation ->
                    createCustomerMutation(input, mutation)
                }!!
                // The reply comes from handleCreateCustomerResponse: null on success, otherwise
                // API_FAIL with the text from getErrorMessage or a fixed message.
                client.mutateGraph(mutation)
                    .enqueue { response -> handleCreateCustomerResponse(this, result, response) }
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
    /**
     * Answers get_tags_for_products_in_collection. after_cursor is optional and is passed as null
     * for the first page. show_out_of_stock defaults to true.
     */
    fun getTagsForProductsInCollection(call: MethodCall, result: Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            @Suppress("UNCHECKED_CAST") val myArgs = args as Map<String, *>
            val shop = myArgs["shop_domain"] as? String
            val key = myArgs["key"] as? String
            val collectionId = myArgs["collection_id"] as? String
            if (shop != null && key != null && collectionId != null) {
                val afterCursor = myArgs["after_cursor"] as? String
                @Suppress("UNCHECKED_CAST") val context: Map<String, String>? =
                    myArgs["in_context"] as? Map<String, String>
                // Absent and non-Boolean values both fall back to true, so the tags of every
                // product are counted unless the caller sends false.
                val showOutOfStock = myArgs["show_out_of_stock"] as? Boolean ?: true
                createClient(shop, key, context).queryGraph(
                    StorefrontQueries.collectionProductTagsQuery(
                        ShopContextHelper.decodeGlobalId(collectionId),
                        afterCursor,
                        context
                    )
                )
                    .cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
                    .enqueue { response ->
                        handleCollectionTagsResponse(this, showOutOfStock, result, response)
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
    /**
     * Answers search_collections, with query required. The reply is a list of collection maps,
     * possibly empty, from handleCollectionSearchResponse.
     */
    fun searchCollections(call: MethodCall, result: Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            @Suppress("UNCHECKED_CAST") val myArgs = args as Map<String, *>
            val shop = myArgs["shop_domain"] as? String
            val key = myArgs["key"] as? String
            val query = myArgs["query"] as? String
            if (shop != null && key != null && query != null) {
                @Suppress("UNCHECKED_CAST") val context: Map<String, String>? =
                    myArgs["in_context"] as? Map<String, String>
                createClient(shop, key, context).queryGraph(StorefrontQueries.searchCollectionsQuery(query, context))
                    .cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
                    .enqueue { response -> handleCollectionSearchResponse(this, result, response) }
                return
            }
        }
        replyBadArgs(result)
    }

	//region Flutter plugin

	private fun replyBadArgs(result: Result) {
		// Called directly, not through mainHandler, on the thread that delivered onMethodCall.
		// Every handler calls it at most once, and only on paths that send no request.
		result.error("BAD_ARGS", "Wrong arguments", null)
	}

	/**
	 * Answers edit_customer. shop_domain, key and access_token are required. first_name,
	 * last_name, phone and newsletter_accepted are optional and are passed on even when null.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun editCustomer(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			// The bare cast smart-casts args for the rest of the block. It cannot fail, because
			// args was just checked to be a Map.
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>

			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val token = args["access_token"] as? String

			if (shopDomain != null && apiKey != null && token != null) {
				// in_context is cast to Map<String, Any?> without a check. createClient and
				// buildContextInputs both receive the same map or null.
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(shopDomain, apiKey, inContext)

				val firstName = args["first_name"] as? String
				val lastName = args["last_name"] as? String
				val phone = args["phone"] as? String
				val acceptsMarketing = args["newsletter_accepted"] as? Boolean
				// Each nullable value goes to one chained call, c, d, e and b, in the order first
				// name, last name, phone and newsletter flag. Null values are not skipped.
				val input = Storefront.CustomerUpdateInput().apply {
					c(firstName)
					d(lastName)
					e(phone)
					b(acceptsMarketing)
				}
				// Unlike in forgotPassword, the result of Storefront.a is used without !!.
				val mutation = Storefront.a(ShopContextHelper.buildContextInputs(inContext)) {
					buildCustomerMutation(token, input, it)
				}

				// The reply comes from handleCustomerResponse, which checks
				// customerUpdate.customerUserErrors.
				client.mutateGraph(mutation)
					.enqueue { handleCustomerResponse(result, it) }
			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	/**
	 * Answers get_addresses. The token is read from customer_access_token, not from access_token
	 * as in editCustomer and fetchCustomer.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getAddresses(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val token = args["customer_access_token"] as? String
			if (shopDomain != null && apiKey != null && token != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(shopDomain, apiKey, inContext)
				// Both the token and the context go into the query. The reply is built in
				// handleAddressesResponse.
				val query = StorefrontQueries.customerAddressesQuery(
					token, inContext
				)
				client.queryGraph(query)
					.cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
					.enqueue { response ->
						handleAddressesResponse(result, response)
					}
			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	/**
	 * Answers get_untranslated_option_names_for_product. The client is created with a null
	 * context, so no language_code reaches GraphClient.build. productOptionNamesQuery receives
	 * only the product id, which is not passed through decodeGlobalId.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getUntranslatedOptionNamesForProduct(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val productId = args["product_id"] as? String

			if (shopDomain != null && apiKey != null && productId != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(shopDomain, apiKey, null)
				val query = StorefrontQueries.productOptionNamesQuery(productId)
				client.queryGraph(query)
					.cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
					.enqueue { response ->
						handleOptionsResponse(result, response)
					}

			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	/**
	 * Answers search_products, with query required. limit defaults to 10, preview and
	 * load_selling_plans to false, and show_out_of_stock to true.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun searchProducts(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val query = args["query"] as? String
			val cursor = args["cursor"] as? String
			// The standard method codec delivers Dart ints that fit in 32 bits as Integer and
			// larger ones as Long. A Long limit fails this cast and becomes 10 below.
			val limit = args["limit"] as? Int
			val previewMode = args["preview"] as? Boolean ?: false
			val loadSellingPlans = args["load_selling_plans"] as? Boolean ?: false
			val metafieldsToLoad = args["metafields_to_load"] as? List<Map<String, String>>
			val variantMetafieldsToLoad = args["variant_metafields_to_load"] as? List<Map<String, String>>
			val showOutOfStock = args["show_out_of_stock"] as? Boolean ?: true

			if (shopDomain != null && apiKey != null && query != null) {
				// Example: a call with only shop_domain, key and query requests 10 products and
				// replies full product maps that include out-of-stock products.
				val found = limit ?: 10
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(shopDomain, apiKey, inContext)
				val graphQuery = StorefrontQueries.searchProductsQuery(
					query,
					found,
					cursor,
					previewMode,
					loadSellingPlans,
					metafieldsToLoad,
					variantMetafieldsToLoad,
					inContext
				)

				// preview is used twice: in the query and as summaryOnly in
				// resolveProductsResponse, so both steps use the same flag.
				client.queryGraph(graphQuery)
					.cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
					.enqueue { response ->
						resolveProductsResponse(
							showOutOfStock,
							result,
							previewMode,
							loadSellingPlans,
							metafieldsToLoad,
							variantMetafieldsToLoad,
							response
						)
					}


			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	/**
	 * Answers get_variants_availability, with variant_ids required as a list. The cast does not
	 * check elements, so a non-String element fails only when decodeGlobalId is called with it.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getVariantsAvailability(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val variantIds = args["variant_ids"] as? List<String>
			if (shopDomain != null && apiKey != null && variantIds != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(shopDomain, apiKey, inContext)
				// Every id is converted with decodeGlobalId before the query is built. An empty list still
				// sends a query.
				val params = variantIds.map { ShopContextHelper.decodeGlobalId(it) }
				// The reply comes from resolveVariantsResponse as a map from encoded id to
				// availability.
				client
					.queryGraph(StorefrontQueries.variantsByIdsQuery(params, inContext))
					.cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
					.enqueue {
						resolveVariantsResponse(result, it)
					}

			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	/**
	 * Answers get_product_recommendations. metafields_to_load goes both into the query and to the
	 * summary maps built in handleRecommendationsResponse. product_id is passed without
	 * decodeGlobalId.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getProductRecommendations(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val productId = args["product_id"] as? String
			val metafieldsToLoad = args["metafields_to_load"] as? List<Map<String, String>>
			val showOutOfStock = args["show_out_of_stock"] as? Boolean ?: true

			if (shopDomain != null && apiKey != null && productId != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(shopDomain, apiKey, inContext)
				val query =
					StorefrontQueries.relatedProductsQuery(
						productId,
						inContext,
						metafieldsToLoad
					)
				client.queryGraph(query)
					.cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
					.enqueue {
						handleRecommendationsResponse(
							result,
							showOutOfStock,
							metafieldsToLoad,
							it
						)
					}

			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	/**
	 * Answers get_policies. Only shop_domain and key are required.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getShopPolicies(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			if (shopDomain != null && apiKey != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(shopDomain, apiKey, inContext)
				val query = StorefrontQueries.shopPoliciesQuery(inContext)
				client.queryGraph(query)
					.cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
					.enqueue {
						handlePoliciesResponse(result, it)
					}
			} else {
				replyBadArgs(result)
			}

		} else {
			replyBadArgs(result)
		}
	}

	/**
	 * Answers edit_address. shop_domain, key, customer_access_token and address_id are required.
	 * The ten address fields are optional and reach updateAddressByIdMutation as null when absent.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun editAddress(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val customerAccessToken = args["customer_access_token"] as? String
			val id = args["address_id"] as? String

			val firstName = args["first_name"] as? String
			val lastName = args["last_name"] as? String
			val phone = args["phone"] as? String
			val countryCode = args["country_code"] as? String
			val provinceCode = args["province_code"] as? String
			val address1 = args["address1"] as? String
			val address2 = args["address2"] as? String
			val company = args["company"] as? String
			val city = args["city"] as? String
			val zipCode = args["zip_code"] as? String

			if (shopDomain != null && apiKey != null && customerAccessToken != null && id != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				// address_id is decoded with decodeGlobalId before it goes into the mutation. The
				// other fields are passed by name as received.
				val mutation = CustomerAddressMutations.updateAddressByIdMutation(
					customerAccessToken = customerAccessToken,
					addressId = ShopContextHelper.decodeGlobalId(id),
					firstName = firstName,
					lastName = lastName,
					phone = phone,
					country = countryCode,
					province = provinceCode,
					address1 = address1,
					address2 = address2,
					company = company,
					city = city,
					zip = zipCode,
					shopContext = inContext
				)
				// The client is built after the mutation here, unlike editCustomer. The two steps
				// do not depend on each other.
				val client = createClient(shopDomain, apiKey, inContext)
				client.mutateGraph(mutation)
					.enqueue { handleCustomerAddressResponse(result, it) }
			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	/**
	 * Answers delete_address. The reply is true for any Success, via handleMutationResponse, which
	 * does not look at the payload.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun deleteAddress(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val customerAccessToken = args["customer_access_token"] as? String
			val id = args["address_id"] as? String

			if (shopDomain != null && apiKey != null && customerAccessToken != null && id != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val mutation =
					CustomerAddressMutations.deleteAddressMutation(
						customerAccessToken = customerAccessToken,
						addressId = ShopContextHelper.decodeGlobalId(id),
						shopContext = inContext
					)
				createClient(
					shopDomain = shopDomain,
					apiKey = apiKey,
					inContext = inContext
				).mutateGraph(mutation).enqueue { response -> handleMutationResponse(this, result, response) }
			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	/**
	 * Answers get_orders. The reply is a list of order maps from handleOrdersResponse, or false
	 * when data, customer or orders are missing.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getOrders(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val customerAccessToken = args["customer_access_token"] as? String
			if (shopDomain != null && apiKey != null && customerAccessToken != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(
					shopDomain = shopDomain,
					apiKey = apiKey,
					inContext = inContext
				)
				val query = StorefrontQueries.customerOrdersQuery(customerAccessToken = customerAccessToken, contextCodes = inContext)

				client
					.queryGraph(query)
					.cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
					.enqueue { handleOrdersResponse(this, result, it) }
			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	/**
	 * Answers get_collection_with_handle, with collection_handle required.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getCollectionWithHandle(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>

			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val collectionHandle = args["collection_handle"] as? String

			if (shopDomain != null && apiKey != null && collectionHandle != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(shopDomain, apiKey, inContext)
				val query =
					StorefrontQueries.collectionByHandleQuery(collectionHandle, contextCodes = inContext)
				client.queryGraph(query)
					.cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
					.enqueue { response ->
						handleCollectionResponse(result, response)
					}

			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	// Without user errors the cart is replied, otherwise the errors as JSON.
	private fun replyWithUserErrors(
		results: List<Storefront.CartUserError>, bestCart: Storefront.Cart?, result: Result
	) {
		// Called from handleCartCreateResponse on the callback thread, and posts exactly one
		// reply. Example: no errors and a cart with an id give cartMap. No errors and no cart give
		// "No cart found [2]". One or more errors give CART_CREATION_ERROR even when a cart came
		// back.
		if (results.isEmpty()) {
			if (bestCart == null) {
				mainHandler.post {
					replyCartNotFoundRetry(result)
				}
			} else {
				if (bestCart.getId() == null) {
					mainHandler.post {
						replyCartNotFound(result)
					}
				} else {
					// cartMap runs before the post, so the conversion happens on the callback
					// thread and only the finished map is handed over.
					val map = StorefrontMaps.cartMap(bestCart)
					mainHandler.post {
						replyMap(result, map)
					}
				}
			}
		} else {
			//ERROR
			val map = results.map { StorefrontMaps.userErrorMap(it) }
			// Gson writes the list of error maps as a JSON array string, and toString on that
			// String returns it unchanged. Example: two errors give "[{...},{...}]" as the error
			// message.
			val stacktrace = Gson().toJson(map).toString()
			mainHandler.post {
				replyCartCreationError(result, stacktrace)
			}
		}
	}

	//endregion

	//region Helpers

	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun createClient(
		shopDomain: String, apiKey: String, inContext: Map<String, *>?
	): GraphClient {
		// language_code is read only when in_context is given and the value is a String. Any other
		// type gives null.
		val lang = if (inContext != null) {
			inContext["language_code"] as? String
		} else {
			null
		}
		// A new client is built for every request, and nothing is kept between calls. The !! on
		// context throws when the plugin is not attached to an engine. lang can be null.
		return GraphClient.build(
			context!!,
			shopDomain,
			apiKey,
			::noOpBuilderBlock,
			lang,
		)
	}

	//endregion

    fun getProductWithHandle(call: MethodCall, result: MethodChannel.Result) {
        // Answers get_product_with_handle. Each required argument is checked in turn, and the
        // first missing one replies BAD_ARGS and leaves the function through run { ...; return }.
        val args = call.arguments as? Map<*, *> ?: run {replyBadArgs(result); return}
        val shopDomain = args["shop_domain"] as? String ?: run {replyBadArgs(result); return}
        val key = args["key"] as? String ?: run {replyBadArgs(result); return}
        val productHandle =
            args["product_handle"] as? String ?: run {replyBadArgs(result); return}
        // preview and load_selling_plans default to false, and show_out_of_stock defaults to true.
        val preview = args["preview"] as? Boolean ?: false
        val loadSellingPlan = args["load_selling_plans"] as? Boolean ?: false
        val productMetafieldsToLoad = (args["metafields_to_load"]) as? List<Map<String, String>>
        val variantMetafieldsToLoad =
            (args["variant_metafields_to_load"]) as? List<Map<String, String>>
        val showOutOfStock = args["show_out_of_stock"] as? Boolean ?: true

        val shopInContext = args["in_context"] as? Map<String, *>

        val client = createClient(shopDomain, key, shopInContext)
        // No cachePolicy call is made here, unlike searchProducts. preview reaches both the query
        // and the resolver as basicFieldsOnly, and show_out_of_stock becomes displayAll.
        client.queryGraph(
            StorefrontQueries.productByHandleWithVariantsQuery(
                productHandle = productHandle,
                contextCodes = shopInContext,
                basicFieldsOnly = preview,
                includeSellingPlans = loadSellingPlan,
                tags = productMetafieldsToLoad,
                variantMetafieldIds = variantMetafieldsToLoad
            )
        ).enqueue { response ->
            resolveProductVariantResponse(
                this,
                displayAll = showOutOfStock,
                preview,
                loadSellingPlan,
                productMetafieldsToLoad,
                variantMetafieldsToLoad,
                result,
                response
            )
        }
    }

    /**
     * Answers get_product_with_variant_id. The variant id is decoded, and the reply is the map of
     * the variant's parent product. There is no show_out_of_stock option here.
     */
    fun getProductWithVariantId(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: run {replyBadArgs(result); return}
        val shopDomain = args["shop_domain"] as? String ?: run {replyBadArgs(result); return}
        val key = args["key"] as? String ?: run {replyBadArgs(result); return}
        val variantId = args["variant_id"] as? String ?: run {replyBadArgs(result); return}
        val preview = args["preview"] as? Boolean ?: false
        val loadSellingPlan = args["load_selling_plans"] as? Boolean ?: false
        val productMetafieldsToLoad = (args["metafields_to_load"]) as? List<Map<String, String>>
        val variantMetafieldsToLoad =
            (args["variant_metafields_to_load"]) as? List<Map<String, String>>

        val shopInContext = args["in_context"] as? Map<String, *>

        val client = createClient(shopDomain, key, shopInContext)
        client.queryGraph(
            StorefrontQueries.productByVariantIdQuery(
                variantId = ShopContextHelper.decodeGlobalId(variantId),
                contextCodes = shopInContext,
                basicFieldsOnly = preview,
                includeSellingPlans = loadSellingPlan,
                tags = productMetafieldsToLoad,
                variantMetafieldIds = variantMetafieldsToLoad
            ),
        ).enqueue { response ->
            resolveVariantResponse(
                this,
                preview,
                loadSellingPlan,
                productMetafieldsToLoad,
                variantMetafieldsToLoad,
                result,
                response
            )
        }
    }


    /**
     * Answers login. Each guard uses return replyBadArgs(result), which returns the Unit from
     * replyBadArgs and so ends the function after one reply.
     */
    fun login(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val email = args["email"] as? String ?: return replyBadArgs(result)
        val password = args["password"] as? String ?: return replyBadArgs(result)

        val shopInContext = args["in_context"] as? Map<String, *>

        val client = createClient(shopDomain, key, shopInContext)

        // email and password go only into this input and are not stored anywhere else in the
        // plugin.
        val tokenInput = Storefront.CustomerAccessTokenCreateInput(
            email, password
        )

        val loginMutation = Storefront.a(ShopContextHelper.buildContextInputs(shopInContext)) { mutation ->
            createAccessTokenMutation(
                tokenInput,
                mutation
            )
        }
        // The reply comes from resolveCustomerLoginResponse: the access token string on success,
        // or API_FAIL with a message.
        client.mutateGraph(loginMutation).enqueue { response ->
            resolveCustomerLoginResponse(
                this,
                result,
                response
            )
        }
    }

    /**
     * Answers add_address. Only shop_domain, key and customer_access_token are required, and the
     * address fields are optional.
     */
    fun addAddress(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val access = args["customer_access_token"] as? String ?: return replyBadArgs(result)
        val firstName = (args["first_name"] as? String)
        val lastName = (args["last_name"] as? String)
        val phone = (args["phone"] as? String)
        val countryCode = (args["country_code"] as? String)
        val provinceCode = (args["province_code"] as? String)
        val address1 = (args["address1"] as? String)
        val address2 = (args["address2"] as? String)
        val company = (args["company"] as? String)
        val city = (args["city"] as? String)
        val zipCode = (args["zip_code"] as? String)
        val shopInContext = args["in_context"] as? Map<String, *>

        val gql = CustomerAddressMutations.addAddressMutation(
            customerAccessToken = access,
            firstName = firstName,
            lastName = lastName,
            phone = phone,
            country = countryCode,
            province = provinceCode,
            address1 = address1,
            address2 = address2,
            company = company,
            city = city,
            zip = zipCode,
            shopContext = shopInContext
        )

        val client = createClient(shopDomain, key, shopInContext)
        // The reply is the created address as a map, or CANT_FIND_ADDRESS when the payload has no
        // address.
        client.mutateGraph(gql).enqueue { response ->

            resolveCreatedAddressResponse(
                this,
                result,
                response
            )

        }
    }

    /**
     * Answers set_address_default. address_id is decoded, and the reply is true on any Success.
     */
    fun setAddressDefault(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val access = args["customer_access_token"] as? String ?: return replyBadArgs(result)
        val addressId = args["address_id"] as? String ?: return replyBadArgs(result)
        val shopInContext = args["in_context"] as? Map<String, *>

        val gql = CustomerAddressMutations.setDefaultAddressMutation(
            access,
            ShopContextHelper.decodeGlobalId(addressId),
            shopInContext
        )
        val client = createClient(shopDomain, key, shopInContext)
        client.mutateGraph(gql).enqueue { response ->
            resolveSetDefaultAddressResponse(
                result,
                response
            )
        }
    }

    /**
     * Answers fetch_customer. fetch_user_tags defaults to false. It goes to queryCustomer, where
     * it decides whether tags are requested, and to resolveCustomerInfoResponse, where it decides
     * whether the reply has a "tags" key.
     */
    fun fetchCustomer(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val accessToken = args["access_token"] as? String ?: return replyBadArgs(result)
        val shopInContext = args["in_context"] as? Map<String, *>
        val fetchUserTags = args["fetch_user_tags"] as? Boolean ?: false

        val client = createClient(shopDomain, key, shopInContext)
        // The lambda hands the root query object from Storefront.b to queryCustomer, together with
        // the token and the tags flag.
        val customerQuery = Storefront.b(ShopContextHelper.buildContextInputs(shopInContext)) { query ->
            queryCustomer(
                accessToken,
                fetchUserTags,
                query
            )
        }
        client.queryGraph(customerQuery).enqueue { response ->
            resolveCustomerInfoResponse(
                this,
                fetchUserTags,
                result,
                response
            )
        }
    }

    /**
     * Answers get_collections_with_ids. Every id is decoded before nodesByIdsQuery, and the reply
     * is a list of collection maps.
     */
    fun getCollectionsWithIds(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val collectionIds = args["collection_ids"] as? List<String> ?: return replyBadArgs(result)
        val shopInContext = args["in_context"] as? Map<String, *>

        val client = createClient(shopDomain, key, shopInContext)
        client.queryGraph(StorefrontQueries.nodesByIdsQuery(collectionIds.map {
            ShopContextHelper.decodeGlobalId(it)
        }, shopInContext)).enqueue { response ->
            resolveCollectionListResponse(this, result, response)
        }
    }

    /**
     * Answers get_collections_for_product. product_id is passed to productCollectionsQuery as
     * received, without decodeGlobalId.
     */
    fun getCollectionsForProduct(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val productId = args["product_id"] as? String ?: return replyBadArgs(result)
        val shopInContext = args["in_context"] as? Map<String, *>

        val client = createClient(shopDomain, key, shopInContext)
        client.queryGraph(StorefrontQueries.productCollectionsQuery(productId, shopInContext)).enqueue { response ->
            resolveProductCollectionsResponse(this, result, response)
        }

    }

    /**
     * Answers check_cart. The reply is true when the cart node exists and false otherwise. No cart
     * fields are read.
     */
    fun checkCart(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val cartId = args["cart_id"] as? String ?: return replyBadArgs(result)
        val shopInContext = args["in_context"] as? Map<String, *>

        val client = createClient(shopDomain, key, shopInContext)
        val cartGlobalId = ShopContextHelper.decodeGlobalId(cartId)
        // queryCartNode requests the node with an empty selection, and resolveCartResponse only
        // checks whether it came back.
        val cartQuery = Storefront.b(ShopContextHelper.buildContextInputs(shopInContext)) { query ->
            queryCartNode(cartGlobalId, query)
        }
        client.queryGraph(cartQuery).enqueue { response ->
            resolveCartResponse(this, result, response)
        }

    }

    /**
     * The hard cast throws ClassCastException when the host activity is not a
     * FlutterFragmentActivity.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterFragmentActivity
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Calls reach this plugin only when the Dart side uses the same channel name.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "shoppy_mobile_buy")
        // Keeps the application context available to code outside the plugin
        ContextStore.setContext(flutterPluginBinding.applicationContext.also { context = it })
        // The handler is registered only after context is stored, so no call can reach
        // createClient before the context exists.
        channel.setMethodCallHandler(this)
    }

    /**
     * Until an activity is attached again, open_checkout_sheet receives null.
     */
    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    /**
     * context is cleared first and the handler removed second. A request already enqueued still
     * holds its Result and posts its reply through mainHandler.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
        channel.setMethodCallHandler(null)
    }

    /**
     * Dispatches on the method name: each name reaches exactly one handler, and unknown names get
     * notImplemented. Exceptions thrown inside a handler, such as those from the casts in
     * createCart, are not caught here.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "get_products_with_ids" -> getProductsWithIds(call, result)
            "get_complementary_products" -> getComplementaryProducts(call, result)
            "fetch_customer" -> fetchCustomer(call, result)
            "get_variants_availability" -> getVariantsAvailability(call, result)
            "forgot_password" -> forgotPassword(call, result)
            "open_checkout_sheet" -> CheckoutSheetPlugin.handlePresentCall(call, result, activity, channel, mainHandler)
            "refresh_token" -> refreshToken(call, result)
            "get_product_with_handle" -> getProductWithHandle(call, result)
            "get_policies" -> getShopPolicies(call, result)
            "get_collections_with_ids" -> getCollectionsWithIds(call, result)
            "delete_address" -> deleteAddress(call, result)
            "get_untranslated_option_names_for_product" -> getUntranslatedOptionNamesForProduct(call, result)
            "get_collection_with_handle" -> getCollectionWithHandle(call, result)
            "fetch_products_for_collections" -> fetchProductsForCollections(call, result)
            "edit_address" -> editAddress(call, result)
            "check_cart" -> checkCart(call, result)
            "create_cart" -> createCart(call, result)
            "create_user" -> createUser(call, result)
            "search_products" -> searchProducts(call, result)
            "login" -> login(call, result)
            "edit_customer" -> editCustomer(call, result)
            "add_address" -> addAddress(call, result)
            "get_product_with_variant_id" -> getProductWithVariantId(call, result)
            "set_address_default" -> setAddressDefault(call, result)
            "get_filters_for_collection" -> getFiltersForCollection(call, result)
            "search_collections" -> searchCollections(call, result)
            "get_orders" -> getOrders(call, result)
            "get_collections_for_product" -> getCollectionsForProduct(call, result)
            "get_shopify_page" -> getShopPage(call, result)
            "get_tags_for_products_in_collection" -> getTagsForProductsInCollection(call, result)
            "get_addresses" -> getAddresses(call, result)
            "get_product_recommendations" -> getProductRecommendations(call, result)
            "get_shop_domain" -> getShopDomain(call, result)
            "fetch_products_of_collection" -> fetchProductsOfCollection(call, result)
            "get_countries" -> getCountries(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * Same hard cast as in onAttachedToActivity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity as FlutterFragmentActivity
    }

    /**
     * Answers fetch_products_for_collections. The ids come from "collections_ids", and the reply
     * maps each encoded collection id to its list of product maps.
     */
    fun fetchProductsForCollections(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val key = args["key"] as? String
            // The key is spelled collections_ids, so a call that sends only collection_ids gets
            // BAD_ARGS.
            val collectionIds = args["collections_ids"] as? List<String>
            // Collections by IDs default to preview = true when the key is absent, while
            // getProductsWithIds and fetchProductsOfCollection default to false.
            val preview = args["preview"] as? Boolean ?: true
            val loadSellingPlans = args["load_selling_plans"] as? Boolean ?: false
            val metafieldsToLoad = args["metafields_to_load"] as? List<Map<String, String>>
            val variantMetafieldsToLoad = args["variant_metafields_to_load"] as? List<Map<String, String>>
            val showOutOfStock =  args["show_out_of_stock"] as? Boolean ?: true
            if (shopDomain != null && key != null && collectionIds != null) {
                val context = args["in_context"] as? Map<String, Any?>
                val client = createClient(shopDomain, key, context)
                // No cachePolicy call is made. The decoded ids are copied into a mutable list for
                // collectionsByIdsQuery.
                client
                    .queryGraph(
                        StorefrontQueries.collectionsByIdsQuery(
                            collectionIds.map { ShopContextHelper.decodeGlobalId(it) }.toMutableList(),
                            context,
                            preview,
                            loadSellingPlans,
                            metafieldsToLoad,
                            variantMetafieldsToLoad
                        )
                    )
                    .enqueue { resolveProductsByCollectionResponse(this, showOutOfStock,
                        preview, loadSellingPlans, metafieldsToLoad, variantMetafieldsToLoad, result, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    /**
     * Answers get_complementary_products. The reply is built by resolveRecommendationsResponse, so
     * products come back as summary maps only.
     */
    fun getComplementaryProducts(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val key = args["key"] as? String
            val productId = args["product_id"] as? String
            val metafieldsToLoad = args["metafields_to_load"] as? List<Map<String, String>>
            val showOutOfStock =  args["show_out_of_stock"] as? Boolean ?: true
            if (shopDomain != null && key != null && productId != null) {
                // A non-map in_context becomes null. A map is cast without checking its entries.
                val context = if (args["in_context"] !is Map<*, *>) null else args["in_context"] as Map<String, Any?>?
                val client = createClient(shopDomain, key, context)
                client
                    .queryGraph(StorefrontQueries.complementaryProductsQuery(productId, context, metafieldsToLoad))
                    .cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
                    .enqueue { resolveRecommendationsResponse(this, showOutOfStock, result, metafieldsToLoad, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    /**
     * Answers get_products_with_ids. Ids are decoded in order, and postProducts keeps that order
     * while skipping nodes that come back null.
     */
    fun getProductsWithIds(call: MethodCall, result: MethodChannel.Result) {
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
                    .queryGraph(
                        StorefrontQueries.productsByIdsQuery(
                            productIds.map { ShopContextHelper.decodeGlobalId(it) },
                            context,
                            preview,
                            loadSellingPlans,
                            metafieldsToLoad,
                            variantMetafieldsToLoad
                        )
                    )
                    .cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
                    .enqueue { postProducts(this, showOutOfStock,
                        preview, loadSellingPlans, metafieldsToLoad, variantMetafieldsToLoad, result, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    /**
     * Answers refresh_token. The token goes through renewAccessTokenMutation, and the reply comes
     * from handleAccessTokenResponse.
     */
    fun refreshToken(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val key = args["key"] as? String
            val token = args["token"] as? String
            if (shopDomain != null && key != null && token != null) {
                val context = if(args["in_context"] !is Map<*, *>) null else args["in_context"] as Map<String, Any?>?
                val client = createClient(shopDomain, key, context)
                client
                    .mutateGraph(Storefront.a(ShopContextHelper.buildContextInputs(context)) {
                        renewAccessTokenMutation(token, it)
                    })
                    .enqueue { handleAccessTokenResponse(this, result, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    // Message of the first customer user error, or a generic fallback.
    fun getErrorMessage(payload: Storefront.CustomerCreatePayload?): String {
        // The conditions are checked left to right, each one guarding the next. Example: a null
        // payload, a null list, an empty list, a null first element, or null or empty text all
        // give "Error Retry". Otherwise the first element's l() text is returned.
        return if (payload == null || payload.l() == null || payload.l().isEmpty() || payload.l()[0]?.l() == null || payload.l()[0]!!.l().isNullOrEmpty()) "Error Retry" else payload.l()[0]!!.l()
    }

    /**
     * Answers create_cart, with cart_items required. email and access_token together add a buyer
     * identity, and address_id is used only with them. notes and attributes are optional.
     */
    fun createCart(call: MethodCall, result: MethodChannel.Result) {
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
                val lines = mutableListOf<Storefront.CartLineInput>()
                // Each cart item must carry variant.graphQLId as a String and quantity as an Int,
                // otherwise a !! or a hard cast throws before any reply. Lines keep the order of
                // cart_items.
                for (i in cartItems.indices) {
                    val line = cartItems[i]
                    val variant = line["variant"] as? Map<*, *>
                    val graphQLId = variant!!["graphQLId"] as? String
                    val id = ShopContextHelper.decodeGlobalId(graphQLId!!)
                    val quantity = line["quantity"] as Int
                    val sellingId = line["sellingPlan"] as? Map<*, *>
                    // sellingPlan is optional, but when present its "id" must be a String. That id
                    // is decoded and set on the line.
                    val sellingPlanIdEncoded = if (sellingId == null) null else sellingId["id"] as String
                    val lineInput = Storefront.CartLineInput(id)
                    lineInput.b(quantity)
                    if (sellingPlanIdEncoded != null) {
                        lineInput.c(ShopContextHelper.decodeGlobalId(sellingPlanIdEncoded))
                    }
                    lines.add(lineInput)
                }
                val cartInput = Storefront.CartInput()
                // The lines list is wrapped with Input.value even when cart_items was empty.
                cartInput.d(Input.value(lines))
                // Example: with email and access_token set but no address_id, the identity has no
                // delivery address. address_id without email or token is ignored.
                if (email != null && token != null) {
                    val buyerIdentity = Storefront.CartBuyerIdentityInput().d(email).b(token)
                    if (addressId != null) {
                        val addressForIdentity = Storefront.DeliveryAddressInput()
                        addressForIdentity.b(ShopContextHelper.decodeGlobalId(addressId))
                        // The delivery address list always holds exactly one entry, the decoded
                        // address_id.
                        val list = mutableListOf<Storefront.DeliveryAddressInput?>()
                        list.add(addressForIdentity)
                        buyerIdentity.c(list)

                    }
                    cartInput.c(buyerIdentity)
                }
                if (notes != null) {
                    cartInput.e(notes)
                }
                if (attributes != null) {
                    // Every attribute key and value must be a String, or the cast throws.
                    // Attributes follow the map's iteration order.
                    val list = mutableListOf<Storefront.AttributeInput?>();
                    for (entry in attributes.entries) {
                        list.add(Storefront.AttributeInput(entry.key as String, entry.value as String))
                    }
                    cartInput.b(list)
                }
                // The argument and payload selections are built first and joined by applyMutation
                // inside the Storefront.a lambda. The reply comes from handleCartCreateResponse.
                val mutationBuilder = Storefront.MutationQuery.CartCreateArgumentsDefinition {
                    applyInput(
                        cartInput,
                        it
                    )
                }
                val queryBuilder = Storefront.CartCreatePayloadQueryDefinition { selectCartCreatePayload(it) }
                client
                    .mutateGraph(Storefront.a(ShopContextHelper.buildContextInputs(context)) {
                        applyMutation(mutationBuilder, queryBuilder, it)
                    })
                    .enqueue { handleCartCreateResponse(this, result, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    /**
     * Answers fetch_products_of_collection, with collection_id required. limit defaults to 10,
     * preview and load_selling_plans to false, and show_out_of_stock to true.
     */
    fun fetchProductsOfCollection(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val key = args["key"] as? String
            val collectionId = args["collection_id"] as? String
            val cursor = args["cursor"] as? String
            var limit = args["limit"] as? Int
            val preview = args["preview"] as? Boolean ?: false
            val loadSellingPlans = args["load_selling_plans"] as? Boolean ?: false
            val metafieldsToLoad = args["metafields_to_load"] as? List<Map<String, String>>
            val variantMetafieldsToLoad = args["variant_metafields_to_load"] as? List<Map<String, String>>
            val showOutOfStock =  args["show_out_of_stock"] as? Boolean ?: true
            if (shopDomain != null && key != null && collectionId != null) {
                if (limit == null) {
                    limit = 10
                }
                var filterArgs = args["filters"] as? List<Any>
                // Example: filters [{...}, "x", {...}] give two maps. An absent filters argument
                // gives null, not an empty list.
                val filterMaps = if (filterArgs == null) null else ArrayList<Map<String, Any>>()

                // Loop through list and keep only the items that are Map<*, *>
                filterArgs?.forEach { item ->
                    if (item is Map<*, *>) {
                        filterMaps?.add(item as Map<String, Any>)
                    }
                }
                // sort and sort_reverse may be null and are passed through unchanged.
                val sort = args["sort"] as? String
                val sortReverse = args["sort_reverse"] as? Boolean
                val context = if (args["in_context"] !is Map<*, *>) null else args["in_context"] as Map<String, Any?>?
                val client = createClient(shopDomain, key, context)
                // The reply comes from handleCollectionPageResponse as a map with cursor and
                // products.
                client
                    .queryGraph(
                        StorefrontQueries.collectionProductsQuery(
                            ShopContextHelper.decodeGlobalId(collectionId),
                            limit,
                            filterMaps,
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
                    .cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY)
                    .enqueue { handleCollectionPageResponse(this, showOutOfStock,
                        result, preview, loadSellingPlans, metafieldsToLoad, variantMetafieldsToLoad, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    /**
     * Answers get_countries. The "key" argument is stored under the name accessToken and used as
     * the client key.
     */
    fun getCountries(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val accessToken = args["key"] as? String
            val context = if(args["in_context"] !is Map<*, *>) null else args["in_context"] as Map<String, Any?>?
            if (shopDomain != null && accessToken != null) {
                // The reply is the localization map, or false when data or localization is
                // missing.
                createClient(shopDomain, accessToken, context).queryGraph(StorefrontQueries.localizationQuery(context)).cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY).enqueue { handleLocalizationResponse(this, result, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    /**
     * Answers get_shop_domain. The reply is a single String value or false.
     */
    fun getShopDomain(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args is Map<*, *>) {
            val shopDomain = args["shop_domain"] as? String
            val accessToken = args["key"] as? String
            if (shopDomain != null && accessToken != null) {
                val context = if(args["in_context"] !is Map<*, *>) null else args["in_context"] as Map<String, Any?>?
                createClient(shopDomain, accessToken, context).queryGraph(StorefrontQueries.primaryDomainQuery(context)).cachePolicy(HttpCachePolicy.Default.NETWORK_ONLY).enqueue { handleShopDomainResponse(this, result, it) }
                return
            }
        }
        replyBadArgs(result)
    }

    companion object {

        /**
         * Called from the e block of selectCartCreatePayload, for the cart part of the payload.
         */
        @JvmStatic
        fun selectCartFields(fields: Storefront.CartQuery) {
            fields.e()
        }

        /**
         * Used by replyWithUserErrors to send the cart map.
         */
        @JvmStatic
        fun replyMap(result: MethodChannel.Result, map: Map<*, *>) { result.success(map) }

        @JvmStatic
        fun sendMap(result: MethodChannel.Result, map: Map<*, *>) { result.success(map) }

        @JvmStatic
        fun replyString(result: MethodChannel.Result, value: String) { result.success(value) }

        // A transport failure (GraphCallResult.Failure) becomes API_FAIL with the exception's localized message.
        // For a Success, a non-empty error list wins over a present token and only its first entry
        // is sent. A present token with a null or empty error list is returned as a plain string.
        // With no token, the first user error is sent if there is one, else a fixed message.
        @JvmStatic
        fun handleAccessTokenResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            // Example: with m() and k() present, l() = [] replies the token, and l() = [e1, e2]
            // replies API_FAIL with e1.k(). With k() absent and l() = [], the reply is "Error
            // message".
            when (graphResponse) {
                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyAccessTokenFailure(result, graphResponse) }
                }
                is GraphCallResult.Success -> {
                    val mutation = graphResponse.response.data as Storefront.Mutation?
                    if (mutation != null) {
                        if (mutation.m() != null) {
                            if (mutation.m().k() != null) {
                                val errors: List<Storefront.UserError>? = mutation.m().l()
                                if (errors != null) {
                                    if (errors.isEmpty()) {
                                        val token: String = mutation.m().k().accessToken
                                        plugin.mainHandler.post { replyToken(result, token) }
                                    } else {
                                        val error = errors[0]
                                        plugin.mainHandler.post { replyTokenUserError(result, error) }
                                    }
                                } else {
                                    val token: String = mutation.m().k().accessToken
                                    plugin.mainHandler.post { replyTokenWithoutErrors(result, token) }
                                }
                            } else {
                                val errors: List<Storefront.UserError>? = mutation.m().l()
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

        /**
         * Called from the f block of selectCartCreatePayload for the cart user error fields.
         */
        @JvmStatic
        fun selectCartUserErrorFields(fields: Storefront.CartUserErrorQuery) {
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

        // Callers pass this only from the Failure branch. Any other subtype would throw
        // ClassCastException before result is answered.
        @JvmStatic
        fun replyAccessTokenFailure(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            result.error("API_FAIL", (graphResponse as GraphCallResult.Failure).error.localizedMessage, null)
        }

        /**
         * Called inside the Storefront.a lambda of createCart. It passes both prepared definitions
         * to mutation.f.
         */
        @JvmStatic
        fun applyMutation(arguments: Storefront.MutationQuery.CartCreateArgumentsDefinition, payloadQuery: Storefront.CartCreatePayloadQueryDefinition, mutation: Storefront.MutationQuery) {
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

        /**
         * Answers create_cart. With data and a non-null k(), the user errors and k().k() go to
         * replyWithUserErrors. A null k() gives "Error Retry2", and null data gives "Error
         * Retry3".
         */
        @JvmStatic
        fun handleCartCreateResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            when (graphResponse) {
                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyUserErrorsFailure(result, graphResponse) }
                }
                is GraphCallResult.Success -> {
                    val mutation = graphResponse.response.data as Storefront.Mutation?
                    if (mutation != null) {
                        if (mutation.k() != null) {
                            val userErrors: List<Storefront.CartUserError> = mutation.k().userErrors
                            // Not wrapped in post, because replyWithUserErrors builds its map here
                            // and posts the reply itself.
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
        fun replyTokenUserError(result: MethodChannel.Result, error: Storefront.UserError) {
            result.error("API_FAIL", error.k(), null)
        }

        @JvmStatic
        fun replyUserErrorsFailure(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            result.error("API_FAIL", (graphResponse as GraphCallResult.Failure).error.localizedMessage, null)
        }

        @JvmStatic
        fun answerFalse(result: MethodChannel.Result) { result.success(false) }

        /**
         * Answers get_shopify_page. A present r() replies pageMap of it. An absent r() or absent
         * data replies false.
         */
        @JvmStatic
        fun handlePageResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            when (graphResponse) {
                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyPageFailure(result, graphResponse) }
                }
                is GraphCallResult.Success -> {
                    val queryRoot = graphResponse.response.data as Storefront.QueryRoot?
                    if (queryRoot != null) {
                        if (queryRoot.r() != null) {
                            val map = StorefrontMaps.pageMap(queryRoot.r()!!)
                            plugin.mainHandler.post { replyPage(result, map) }
                        } else {
                            plugin.mainHandler.post { replyMissingPage(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingPageData(result) }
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

        /**
         * Answers get_filters_for_collection. p() must be a Collection, and each entry of
         * collection.m().l() becomes a filterMap. A null entry makes the !! throw.
         */
        @JvmStatic
        fun handleCollectionFiltersResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            when (graphResponse) {
                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyCollectionFiltersFailure(result, graphResponse) }
                }
                is GraphCallResult.Success -> {
                    val queryRoot = graphResponse.response.data as Storefront.QueryRoot?
                    if (queryRoot != null) {
                        // A null p() also fails the is check, so both a missing node and a node of
                        // another type reply false.
                        if (queryRoot.p() != null && queryRoot.p() is Storefront.Collection) {
                            val collection = queryRoot.p() as Storefront.Collection
                            if (collection.m().l() != null) {
                                val items = ArrayList<Any?>()
                                for (node in collection.m().l()) {
                                    items.add(StorefrontMaps.filterMap(node!!))
                                }
                                // An empty filter list is replied as an empty list, not as false.
                                plugin.mainHandler.post { replyCollectionFilters(result, items) }
                            } else {
                                plugin.mainHandler.post { replyMissingCollectionFilters(result) }
                            }
                        } else {
                            plugin.mainHandler.post { replyFiltersNotACollection(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingCollectionFiltersData(result) }
                    }
                }
            }
        }

        @JvmStatic
        fun replyPageFailure(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            result.error("API_FAIL", (graphResponse as GraphCallResult.Failure).error.localizedMessage, null)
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
        fun replyCollectionFiltersFailure(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            result.error("API_FAIL", (graphResponse as GraphCallResult.Failure).error.localizedMessage, null)
        }

        @JvmStatic
        fun replyPage(result: MethodChannel.Result, map: Map<*, *>) { result.success(map) }

        @JvmStatic
        fun replyMissingTokenUserError(result: MethodChannel.Result, error: Storefront.UserError) {
            result.error("API_FAIL", error.k(), null)
        }

        // The mutation's payload selection is supplied as a lambda. The fields chosen in
        // selectRecoverPayload decide what the response can later be read for.
        @JvmStatic
        fun recoverPasswordMutation(value: String, mutation: Storefront.MutationQuery) {
            mutation.n(value) { query -> selectRecoverPayload(query) }
        }

        @JvmStatic
        fun replyCollectionFilters(result: MethodChannel.Result, items: List<*>) { result.success(items) }

        @JvmStatic
        fun replyMissingPage(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingTokenNoErrors(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error message", null)
        }

        /**
         * Passes input and the selection from selectCustomerCreatePayload to mutation.l.
         * handleCreateCustomerResponse reads the result through mutation.p().
         */
        @JvmStatic
        fun createCustomerMutation(input: Storefront.CustomerCreateInput, mutation: Storefront.MutationQuery) {
            mutation.l(input) { query -> selectCustomerCreatePayload(query) }
        }

        /**
         * The e block of the recover payload gets its fields from selectRecoverErrorFields.
         */
        @JvmStatic
        fun selectRecoverPayload(query: Storefront.CustomerRecoverPayloadQuery) {
            query.e { fields -> selectRecoverErrorFields(fields) }
        }

        @JvmStatic
        fun replyMissingCollectionFilters(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingPageData(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingTokenPayload(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error message", null)
        }

        @JvmStatic
        fun selectCustomerCreatePayload(query: Storefront.CustomerCreatePayloadQuery) {
            // Two blocks are selected on the payload: e through selectCustomerFields and f through
            // selectCustomerCreateErrorFields.
            query.e { customer -> selectCustomerFields(customer) }.f { fields -> selectCustomerCreateErrorFields(fields) }
        }

        @JvmStatic
        fun selectRecoverErrorFields(fields: Storefront.CustomerUserErrorQuery) {
            fields.f().g()
        }

        @JvmStatic
        fun replyFiltersNotACollection(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingTokenData(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error message", null)
        }

        /**
         * This one-argument overload serves selectCustomerCreatePayload. The two-argument one
         * further down serves queryCustomer.
         */
        @JvmStatic
        fun selectCustomerFields(customer: Storefront.CustomerQuery) {
            customer.n().m().o().l()
        }

        /**
         * Answers forgot_password. The first branch that matches decides the reply.
         */
        @JvmStatic
        fun handlePasswordRecoveryResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            when (graphResponse) {
                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyErrorsFailure(result, graphResponse) }
                }
                is GraphCallResult.Success -> {
                    val mutation = graphResponse.response.data as Storefront.Mutation?
                    val graphErrors = graphResponse.response.errors
                    // Example: q() with k() = [e1] replies the l() text of e1. q() with an empty
                    // or null k() replies null as success. With q() null and top-level errors, the
                    // first error's message() is sent. Otherwise the reply is "Error message".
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
                            // The first graph error must be an Error; any other element type throws
                            // ClassCastException here.
                            val firstError = graphErrors.first() as Error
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
        fun replyMissingCollectionFiltersData(result: MethodChannel.Result) { result.success(false) }

        /**
         * Answers get_tags_for_products_in_collection. The reply map always holds "tags", and
         * holds "cursor" only for a page of at least 250 edges.
         */
        @JvmStatic
        fun handleCollectionTagsResponse(plugin: ShopifyPlugin, includeAll: Boolean, result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            when (graphResponse) {
                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyCollectionTagsFailure(result, graphResponse) }
                }
                is GraphCallResult.Success -> {
                    val queryRoot = graphResponse.response.data as Storefront.QueryRoot?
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
                                        // contains keeps each tag once, in first-seen order.
                                        // Example: included products tagged [a, b] and [b, c] give
                                        // [a, b, c]. A null tag makes the !! throw.
                                        if (!tags.contains(tag)) {
                                            tags.add(tag!!)
                                        }
                                    }
                                }
                                map["tags"] = tags
                                val edges: List<Storefront.Edge<Storefront.Product>> = collection.m().edges
                                // A full page also returns the cursor of its last edge
                                if (edges.size >= 250) {
                                    // With fewer than 250 edges no cursor key is added, so the
                                    // reply holds only "tags".
                                    val pageEdges: List<Storefront.Edge<Storefront.Product>> = collection.m().edges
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
        fun selectCustomerCreateErrorFields(fields: Storefront.CustomerUserErrorQuery) {
            fields.f().g()
        }

        @JvmStatic
        fun replyErrorsFailure(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            result.error("API_FAIL", (graphResponse as GraphCallResult.Failure).error.localizedMessage, null)
        }

        @JvmStatic
        fun replyCollectionTagsFailure(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            result.error("API_FAIL", (graphResponse as GraphCallResult.Failure).error.localizedMessage, null)
        }

        /**
         * Answers search_collections. With m() present, the reply is a list of collection maps,
         * empty when m().k() is null. Null edges are skipped.
         */
        @JvmStatic
        fun handleCollectionSearchResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            when (graphResponse) {
                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyCollectionsFailure(result, graphResponse) }
                }
                is GraphCallResult.Success -> {
                    val queryRoot = graphResponse.response.data as Storefront.QueryRoot?
                    if (queryRoot != null) {
                        if (queryRoot.m() != null) {
                            val collections = ArrayList<Any?>()
                            if (queryRoot.m().k() != null) {
                                for (edge in queryRoot.m().k()) {
                                    if (edge != null) {
                                        val collection: Storefront.Collection = edge.node
                                        collections.add(StorefrontMaps.collectionMap(collection))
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

        /**
         * Answers create_user. A null p().k() replies an error with the text from getErrorMessage,
         * and a non-null one replies success with null. A null p() gives "Error retry", and null
         * data gives "Error message".
         */
        @JvmStatic
        fun handleCreateCustomerResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            when (graphResponse) {
                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyCustomerFailure(result, graphResponse) }
                }
                is GraphCallResult.Success -> {
                    val mutation = graphResponse.response.data as Storefront.Mutation?
                    if (mutation != null) {
                        if (mutation.p() != null) {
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

        /**
         * Answers get_orders. n() and n().q() must both be present. Every edge node becomes an
         * order map in edge order, and no edges give an empty list.
         */
        @JvmStatic
        fun handleOrdersResponse(plugin: ShopifyPlugin, result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            when (graphResponse) {
                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyOrdersFailure(result, graphResponse) }
                }
                is GraphCallResult.Success -> {
                    val queryRoot = graphResponse.response.data as Storefront.QueryRoot?
                    if (queryRoot != null) {
                        if (queryRoot.n() != null) {
                            if (queryRoot.n().q() != null) {
                                val edges: Iterable<Storefront.Edge<Storefront.Order>> = queryRoot.n().q().edges
                                val items = edges.map { edge ->
                                    val node: Storefront.Order = edge.node
                                    StorefrontMaps.orderMap(node)
                                }
                                plugin.mainHandler.post { replyOrders(result, items) }
                            } else {
                                plugin.mainHandler.post { replyMissingOrders(result) }
                            }
                        } else {
                            plugin.mainHandler.post { replyMissingOrdersCustomer(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyMissingOrdersData(result) }
                    }
                }
            }
        }

        @JvmStatic
        fun replyTags(result: MethodChannel.Result, map: Map<*, *>) { result.success(map) }

        @JvmStatic
        fun replyCollectionsFailure(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            result.error("API_FAIL", (graphResponse as GraphCallResult.Failure).error.localizedMessage, null)
        }

        @JvmStatic
        fun replyCustomerFailure(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            result.error("API_FAIL", (graphResponse as GraphCallResult.Failure).error.localizedMessage, null)
        }

        // Only the first entry is reported, and it must be a Storefront.CustomerUserError, or the cast throws.
        @JvmStatic
        fun replyFirstError(result: MethodChannel.Result, errors: List<*>) {
            result.error("API_FAIL", (errors[0] as Storefront.CustomerUserError).l(), null)
        }

        @JvmStatic
        fun replyOrdersFailure(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            result.error("API_FAIL", (graphResponse as GraphCallResult.Failure).error.localizedMessage, null)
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
        fun replyOrders(result: MethodChannel.Result, items: List<*>) { result.success(items) }

        @JvmStatic
        fun replyTagsNotACollection(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingCollections(result: MethodChannel.Result) { result.success(false) }

        /**
         * The message comes from getErrorMessage on mutation.p(), so "Error Retry" is used when no
         * customer user error text exists.
         */
        @JvmStatic
        fun replyCustomerErrorMessage(result: MethodChannel.Result, plugin: ShopifyPlugin, mutation: Storefront.Mutation) {
            result.error("API_FAIL", plugin.getErrorMessage(mutation.p()), null)
        }

        @JvmStatic
        fun replyFirstGraphError(result: MethodChannel.Result, error: Error) {
            result.error("API_FAIL", error.message(), null)
        }

        @JvmStatic
        fun replyMissingOrders(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingOrdersCustomer(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingOrdersData(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyNoGraphErrors(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error message", null)
        }

        @JvmStatic
        fun replyMissingErrorsData(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error message", null)
        }

        @JvmStatic
        fun replyMissingCustomerData(result: MethodChannel.Result) {
            result.error("API_FAIL", "Error message", null)
        }

        @JvmStatic
        fun replyMissingCollectionTagsData(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyMissingCollectionsData(result: MethodChannel.Result) { result.success(false) }

        @JvmStatic
        fun replyRetryError(result: MethodChannel.Result) { result.error("API_FAIL", "Error retry", null) }

        /**
         * Answers login. Only the first customer user error is examined, and a non-empty error
         * list wins over a present token.
         */
        @JvmStatic
        fun resolveCustomerLoginResponse(
            plugin: ShopifyPlugin,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.Mutation>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        if (it.customerAccessTokenCreate != null) {
                            if (it.customerAccessTokenCreate.customerAccessToken != null) {
                                if (it.customerAccessTokenCreate.customerUserErrors == null) {
                                    val accessToken = it.customerAccessTokenCreate.customerAccessToken.accessToken
                                    plugin.mainHandler.post { replyAccessToken(result, accessToken) }
                                } else {
                                    if (it.customerAccessTokenCreate.customerUserErrors.isEmpty()) {
                                        val accessToken =
                                            it.customerAccessTokenCreate.customerAccessToken.accessToken
                                        plugin.mainHandler.post { replyAccessToken(result, accessToken) }
                                    } else {
                                        // Example: errors [UNIDENTIFIED_CUSTOMER, other] reply the
                                        // fixed unidentified message, and errors [other] reply the
                                        // message of other. Both happen whether or not a token
                                        // came back.
                                        if (it.customerAccessTokenCreate.customerUserErrors[0].code == Storefront.CustomerErrorCode.UNIDENTIFIED_CUSTOMER) {
                                            plugin.mainHandler.post { replyUnidentifiedCustomer(result) }
                                        } else {
                                            val userError = it.customerAccessTokenCreate.customerUserErrors[0]
                                            plugin.mainHandler.post { replyUserError(result, userError) }
                                        }
                                    }
                                }
                            } else {
                                // No token and no errors to report end in the generic "Error
                                // message".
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

        /**
         * Answers fetch_customer. The reply map has customer_id, name, surname, email, telephone,
         * newsletter_accepted and, with includeTags, tags. Null data replies "Error message".
         */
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
                        // The id is encoded with encodeGlobalId and then turned into a Long by
                        // decodeNumericId, which keeps only the part after the last slash of the
                        // decoded text.
                        val id = ShopContextHelper.encodeGlobalId(customer.id)
                        val name = customer.firstName
                        val surName = customer.lastName
                        val email = customer.email
                        val phone = customer.phone
                        val newsletterAccepted = customer.acceptsMarketing
                        val map = mutableMapOf<String, Any?>().apply {
                            val decodedId = plugin.decodeNumericId(id)
                            put("customer_id", decodedId)
                            put("name", name)
                            put("surname", surName)
                            put("email", email)
                            put("telephone", phone)
                            put("newsletter_accepted", newsletterAccepted)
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

        /**
         * Answers add_address, with the created address as a map or the CANT_FIND_ADDRESS error.
         */
        @JvmStatic
        fun resolveCreatedAddressResponse(
            plugin: ShopifyPlugin,
            result: MethodChannel.Result,
            graphResult: GraphCallResult<Storefront.Mutation>
        ) {
            when (graphResult) {
                is GraphCallResult.Success -> {
                    val data = graphResult.response.data
                    val addressPayload = data?.n()?.customerAddress
                    if (addressPayload == null) {
                        plugin.mainHandler.post { replyAddressNotFound(result) }
                    } else {
                        // data!! holds, because a non-null addressPayload can only come from
                        // non-null data.
                        plugin.mainHandler.post { replyCreatedAddress(result, data!!) }
                    }
                }

                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyGraphFailure(result, graphResult) }
                }
            }
        }

        /**
         * Answers get_collections_with_ids. Null nodes are skipped. A non-null node that is not a
         * Collection makes the cast throw.
         */
        @JvmStatic
        fun resolveCollectionListResponse(
            plugin: ShopifyPlugin,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        it.nodes?.let { nodes ->
                            val list = ArrayList<Any?>()
                            for (obj in nodes) {
                                obj?.let { node ->
                                    list.add(StorefrontMaps.collectionMap(node as Storefront.Collection))
                                }
                            }
                            plugin.mainHandler.post { replyCollectionList(result, list) }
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

        /**
         * Answers get_collections_for_product. Null entries of product.collections.nodes are
         * skipped, and a missing product or missing data replies false.
         */
        @JvmStatic
        fun resolveProductCollectionsResponse(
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
                            for (obj in productData.collections.nodes) {
                                obj?.let { node ->
                                    allCollections.add(StorefrontMaps.collectionMap(node))
                                }
                            }
                            plugin.mainHandler.post { replyProductCollections(result, allCollections) }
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

        /**
         * Answers get_product_with_variant_id. The node is cast to ProductVariant, and the reply
         * describes its parent product, not the variant alone.
         */
        @JvmStatic
        fun resolveVariantResponse(
            plugin: ShopifyPlugin,
            basicFieldsOnly: Boolean,
            includeSellingPlans: Boolean,
            productMetafieldIds: List<Map<*, *>>?,
            variantMetafieldIds: List<Map<*, *>>?,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        it.node?.let { productData ->
                            val product = (productData as Storefront.ProductVariant).product
                            // basicFieldsOnly false builds the full productMap. True builds
                            // productSummaryMap, which takes only productMetafieldIds, so includeSellingPlans
                            // and variantMetafieldIds have no effect in that case.
                            if (!basicFieldsOnly) {
                                val map = StorefrontMaps.productMap(
                                    product,
                                    includeSellingPlans,
                                    productMetafieldIds,
                                    variantMetafieldIds
                                )
                                plugin.mainHandler.post { replyVariantMap(result, map) }
                            } else {
                                val map =
                                    StorefrontMaps.productSummaryMap(product, productMetafieldIds)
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

        /**
         * Answers get_product_with_handle. An unavailable product with displayAll false replies
         * null, which differs from the false sent when data or product is missing.
         */
        @JvmStatic
        fun resolveProductVariantResponse(
            plugin: ShopifyPlugin,
            displayAll: Boolean,
            basicFieldsOnly: Boolean,
            includeSellingPlans: Boolean,
            productMetafieldIds: List<Map<*, *>>?,
            variantMetafieldIds: List<Map<*, *>>?,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        it.product?.let { product ->
                            if (!displayAll && !product.availableForSale) {
                                plugin.mainHandler.post { replyNull(result) }
                            } else {
                                // basicFieldsOnly false gives the full productMap, and true gives
                                // the summary map. This is the same split as in
                                // resolveVariantResponse.
                                if (!basicFieldsOnly) {
                                    val map = StorefrontMaps.productMap(
                                        product,
                                        includeSellingPlans,
                                        productMetafieldIds,
                                        variantMetafieldIds
                                    )
                                    plugin.mainHandler.post { replyProductMap(result, map) }
                                } else {
                                    val map =
                                        StorefrontMaps.productSummaryMap(
                                            product,
                                            productMetafieldIds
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
            // Sends the user error's message as it is. resolveCustomerLoginResponse sends
            // UNIDENTIFIED_CUSTOMER errors to replyUnidentifiedCustomer instead.
            result.error("API_FAIL", userError.message, null)
        }

        @JvmStatic
        fun replyFirstUserError(result: MethodChannel.Result, mutation: Storefront.Mutation) {
            // first() throws NoSuchElementException on an empty list, so this only suits a caller
            // that found errors.
            val userErrors = mutation.r().customerUserErrors
            result.error("API_FAIL", userErrors.first().message, null)
        }

        @JvmStatic
        fun replyFallbackError(result: MethodChannel.Result) {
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
        fun replyCreatedAddress(result: MethodChannel.Result, data: Storefront.Mutation) {
            // Reads data.n().customerAddress again, which resolveCreatedAddressResponse checked
            // with safe calls before posting. The null second argument is the same as in
            // replyCustomerAddress.
            result.success(StorefrontMaps.addressMap(data.n().customerAddress, null))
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
            val errorMsg = (graphResponse as GraphCallResult.Failure).error.localizedMessage
            result.error("API_FAIL", errorMsg, null)
        }

        @JvmStatic
        fun replyUnidentifiedCustomer(result: MethodChannel.Result) {
            // The message is a fixed string rather than the server's text, so this case can be
            // recognized by its message alone.
            result.error("API_FAIL", "Storefront.CustomerErrorCode.unidentifiedCustomer", null)
        }

        @JvmStatic
        fun replyCollectionList(result: MethodChannel.Result, list: ArrayList<Any?>) {
            result.success(list)
        }

        @JvmStatic
        fun replyProductCollections(result: MethodChannel.Result, list: ArrayList<Any?>) {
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
            result.success(null)
        }

        @JvmStatic
        fun replyCartFound(result: MethodChannel.Result) {
            result.success(true)
        }

        @JvmStatic
        fun replyCartMissing(result: MethodChannel.Result) {
            result.success(false)
        }

        @JvmStatic
        fun replyNoCartData(result: MethodChannel.Result) {
            result.success(false)
        }

        @JvmStatic
        fun replyRecommendationList(result: MethodChannel.Result, list: ArrayList<Any?>) {
            result.success(list)
        }

        @JvmStatic
        fun replyNoRecommendations(result: MethodChannel.Result) {
            result.success(false)
        }

        @JvmStatic
        fun replyNoRecommendationsData(result: MethodChannel.Result) {
            result.success(false)
        }

        @JvmStatic
        fun replyGraphFailureRecommendations(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            result.error("API_FAIL", (graphResponse as GraphCallResult.Failure).error.localizedMessage, null)
        }

        @JvmStatic
        fun replyProductsByCollection(result: MethodChannel.Result, map: Map<String, Any?>) {
            result.success(map)
        }

        @JvmStatic
        fun replyNoCollectionNodes(result: MethodChannel.Result) {
            result.success(false)
        }

        @JvmStatic
        fun replyNoCollectionsData(result: MethodChannel.Result) {
            result.success(false)
        }

        @JvmStatic
        fun replyProductsByCollectionError(result: MethodChannel.Result, graphResponse: GraphCallResult<*>) {
            result.error("API_FAIL", (graphResponse as GraphCallResult.Failure).error.localizedMessage, null)
        }

        /**
         * Answers check_cart. Only the presence of k() is checked: present gives true, and absent
         * or no data gives false.
         */
        @JvmStatic
        fun resolveCartResponse(
            plugin: ShopifyPlugin,
            result: MethodChannel.Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        it.k()?.let {
                            plugin.mainHandler.post { replyCartFound(result) }
                        } ?: run {
                            plugin.mainHandler.post { replyCartMissing(result) }
                        }
                    } ?: run {
                        plugin.mainHandler.post { replyNoCartData(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyGraphFailure(result, graphResponse) }
                }
            }
        }

        /**
         * Answers get_complementary_products. The reply has the same shape as in
         * handleRecommendationsResponse: a filtered list of summary maps, or false when data or
         * productRecommendations is missing.
         */
        @JvmStatic
        fun resolveRecommendationsResponse(
            plugin: ShopifyPlugin,
            includeOutOfStock: Boolean,
            result: MethodChannel.Result,
            productMetafieldIds: List<Map<*, *>>?,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    data?.let {
                        it.productRecommendations?.let { productRecommendations ->
                            val list = plugin.filterAvailable(productRecommendations, includeOutOfStock)
                            val outputList = ArrayList<Any?>()
                            for (product in list) {
                                outputList.add(
                                    StorefrontMaps.productSummaryMap(
                                        product,
                                        productMetafieldIds
                                    )
                                )
                            }
                            plugin.mainHandler.post { replyRecommendationList(result, outputList) }
                        } ?: run {
                            plugin.mainHandler.post { replyNoRecommendations(result) }
                        }
                    } ?: run {
                        plugin.mainHandler.post { replyNoRecommendationsData(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    plugin.mainHandler.post { replyGraphFailureRecommendations(result, graphResponse) }
                }
            }
        }

        /**
         * Answers fetch_products_for_collections. Nodes that are not collections are skipped. Each
         * collection adds one key with its filtered product maps, and two nodes with the same id
         * leave only the later list.
         */
        @JvmStatic
        fun resolveProductsByCollectionResponse(
            plugin: ShopifyPlugin,
            includeOutOfStock: Boolean,
            basicFieldsOnly: Boolean,
            includeSellingPlans: Boolean,
            productMetafieldIds: List<Map<*, *>>?,
            variantMetafieldIds: List<Map<*, *>>?,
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
                                if (node !is Storefront.Collection) continue
                                val products = mutableListOf<Storefront.Product>()
                                // Edges are unwrapped to their products in edge order before
                                // filtering.
                                val edges = node.products.edges
                                for (edge in edges) {
                                    products.add(edge.node)
                                }
                                // includeOutOfStock is passed straight to filterAvailable.
                                // The filtering rule lives there.
                                val filteredProducts =
                                    plugin.filterAvailable(products, includeOutOfStock)
                                val productDetailsList = ArrayList<Any?>()
                                for (product in filteredProducts) {
                                    // Same split as elsewhere: productMap when basicFieldsOnly is
                                    // false, and productSummaryMap otherwise.
                                    val productDetails = if (!basicFieldsOnly) {
                                        StorefrontMaps.productMap(
                                            product,
                                            includeSellingPlans,
                                            productMetafieldIds,
                                            variantMetafieldIds
                                        )
                                    } else {
                                        StorefrontMaps.productSummaryMap(
                                            product,
                                            productMetafieldIds
                                        )
                                    }
                                    productDetailsList.add(productDetails)
                                }
                                // Example: collection C with products [P1 available, P2
                                // unavailable] and includeOutOfStock false gives {encoded C: [map
                                // of P1]}. A collection whose products are all filtered out still
                                // gets a key with an empty list.
                                val collectionKey = ShopContextHelper.encodeGlobalId(node.id)
                                collectionMap.put(collectionKey, productDetailsList)
                            }
                            plugin.mainHandler.post { replyProductsByCollection(result, collectionMap) }
                        } ?: run {
                            plugin.mainHandler.post { replyNoCollectionNodes(result) }
                        }
                    } ?: run {
                        plugin.mainHandler.post { replyNoCollectionsData(result) }
                    }
                }

                is GraphCallResult.Failure -> {
                    // Failures go through replyProductsByCollectionError here, not replyGraphFailure.
                    plugin.mainHandler.post { replyProductsByCollectionError(result, graphResponse) }
                }
            }
        }

        @JvmStatic
        fun queryCustomer(
            accessToken: String,
            withTags: Boolean,
            q: Storefront.QueryRootQuery
        ) {
            // Passes the access token to customer and selects the fields through the two-argument
            // selectCustomerFields.
            q.customer(accessToken) { customerQuery -> selectCustomerFields(withTags, customerQuery) }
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
        fun queryCartNode(
            cartId: ID,
            rootQuery: Storefront.QueryRootQuery
        ) {
            // The empty selection lambda requests the node without extra fields.
            // resolveCartResponse only checks whether it exists.
            rootQuery.node(cartId) { nodeQuery -> leaveNodeQueryEmpty(nodeQuery) }
        }

        @JvmStatic
        fun leaveNodeQueryEmpty(nodeQuery: Storefront.NodeQuery) {
        }

        @JvmStatic
        fun createAccessTokenMutation(
            tokenInput: Storefront.CustomerAccessTokenCreateInput,
            mutation: Storefront.MutationQuery
        ) {
            // The payload selection is left to selectTokenCreatePayload.
            // resolveCustomerLoginResponse reads customerAccessToken and customerUserErrors from
            // the result.
            mutation.customerAccessTokenCreate(tokenInput) { payloadQuery ->
                selectTokenCreatePayload(payloadQuery)
            }
        }

        // Converts the requested nodes into product maps and posts them on the main thread.
        fun postProducts(
            plugin: ShopifyPlugin,
            includeUnavailable: Boolean,
            summaryOnly: Boolean,
            includeSellingPlans: Boolean,
            productMetafieldIds: List<Map<*, *>>?,
            metafields: List<Map<*, *>>?,
            result: Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            // Example: ids [A, B, C] where B comes back null and C is unavailable, with
            // includeUnavailable false, give [map of A]. The last list parameter carries the
            // variant metafield ids from getProductsWithIds.
            when (graphResponse) {
                is GraphCallResult.Failure -> plugin.mainHandler.post { replyProductsError(result, graphResponse) }
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    if (data != null) {
                        if (data.q() != null) {
                            val products = ArrayList<Any?>()
                            // data.q() is iterated in response order, and null nodes are skipped
                            // without a reply entry.
                            for (node in data.q()) {
                                if (node != null) {
                                    // This cast throws ClassCastException if a non-null node is
                                    // not a Product.
                                    val product = node as Storefront.Product
                                    if (!includeUnavailable && !product.availableForSale) {
                                        continue
                                    }
                                    products.add(
                                        if (!summaryOnly) {
                                            StorefrontMaps.productMap(product, includeSellingPlans, productMetafieldIds, metafields)
                                        } else {
                                            StorefrontMaps.productSummaryMap(product, productMetafieldIds)
                                        }
                                    )
                                }
                            }
                            plugin.mainHandler.post { replyProducts(result, products) }
                        } else {
                            plugin.mainHandler.post { replyProductsMissing(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyProductsNoData(result) }
                    }
                }
            }
        }

        fun selectTokenCreatePayload(query: Storefront.CustomerAccessTokenCreatePayloadQuery) {
            // The e block selects token fields through selectCreatedTokenFields, and the f block
            // selects error fields through selectTokenCreateErrorFields.
            query.e { selectCreatedTokenFields(it) }.f { selectTokenCreateErrorFields(it) }
        }

        /**
         * Callers must pass the Failure variant, because the cast throws ClassCastException otherwise.
         * The error code is always "API_FAIL" with the cause's localized message and no details.
         */
        fun replyMapError(result: Result, response: GraphCallResult<*>) {
            result.error("API_FAIL", (response as GraphCallResult.Failure).error.localizedMessage, null)
        }

        fun replyListError(result: Result, response: GraphCallResult<*>) {
            result.error("API_FAIL", (response as GraphCallResult.Failure).error.localizedMessage, null)
        }

        /**
         * This is only reached from the Failure branch of postProducts, so the cast holds there.
         */
        fun replyProductsError(result: Result, response: GraphCallResult<*>) {
            result.error("API_FAIL", (response as GraphCallResult.Failure).error.localizedMessage, null)
        }

        fun selectCreatedTokenFields(query: Storefront.CustomerAccessTokenQuery) {
            query.e().f()
        }

        fun replyList(result: Result, list: List<*>) {
            result.success(list)
        }

        fun replyProducts(result: Result, products: ArrayList<Any?>) {
            result.success(products)
        }

        fun selectTokenCreateErrorFields(query: Storefront.CustomerUserErrorQuery) {
            query.e().f().g()
        }

        fun replyNoResult(result: Result) {
            result.success(false)
        }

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

        fun renewAccessTokenMutation(value: String, mutation: Storefront.MutationQuery) {
            // Passes the old token to mutation.h, with selectRenewPayload as the payload
            // selection. handleAccessTokenResponse reads the result through mutation.m().
            mutation.h(value) { selectRenewPayload(it) }
        }

        fun selectRenewPayload(payload: Storefront.CustomerAccessTokenRenewPayloadQuery) {
            payload.e { selectRenewedTokenFields(it) }.f { selectRenewErrorFields(it) }
        }

        fun applyInput(input: Storefront.CartInput, arguments: Storefront.MutationQuery.CartCreateArguments) {
            // Called from the CartCreateArgumentsDefinition lambda in createCart. It puts the
            // prepared CartInput into the arguments through c.
            arguments.c(input)
        }

        // Builds a page map with the last edge's cursor and the converted products of a collection.
        fun handleCollectionPageResponse(
            plugin: ShopifyPlugin,
            includeUnavailable: Boolean,
            result: Result,
            summaryOnly: Boolean,
            includeSellingPlans: Boolean,
            productMetafieldIds: List<Map<*, *>>?,
            metafields: List<Map<*, *>>?,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            // Unlike resolveProductsResponse, an empty page still has a "cursor" key, set to null,
            // plus an empty products list. Example: 2 edges with the second unavailable and
            // includeUnavailable false give the last edge's cursor and one product map.
            when (graphResponse) {
                is GraphCallResult.Failure -> plugin.mainHandler.post { replyCollectionPageError(result, graphResponse) }
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    if (data != null) {
                        if (data.p() != null) {
                            if (data.p() is Storefront.Collection) {
                                val collection = data.p() as Storefront.Collection
                                val page = LinkedHashMap<String, Any?>()
                                if (collection.m().edges.isNotEmpty()) {
                                    // The cursor is taken from the last edge before filtering, so
                                    // it is set even when every product is filtered out.
                                    page["cursor"] = collection.m().edges.last().k()
                                    val nodes = collection.m().edges.map { it.l() }
                                    val products = plugin.filterAvailable(nodes, includeUnavailable).map { product ->
                                        if (!summaryOnly) {
                                            StorefrontMaps.productMap(product, includeSellingPlans, productMetafieldIds, metafields)
                                        } else {
                                            StorefrontMaps.productSummaryMap(product, productMetafieldIds)
                                        }
                                    }
                                    page["products"] = products
                                    plugin.mainHandler.post { replyCollectionPage(result, page) }
                                } else {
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

        /**
         * Answers get_countries. A Success replies localizationMap of data.localization, and false
         * when either is missing.
         */
        fun handleLocalizationResponse(
            plugin: ShopifyPlugin,
            result: Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Failure -> plugin.mainHandler.post { replyLocalizationError(result, graphResponse) }
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    if (data != null) {
                        if (data.localization != null) {
                            val localization = StorefrontMaps.localizationMap(data.localization)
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

        /**
         * Answers get_shop_domain. The value is data.v().k().k(), and replyShopDomain accepts
         * null.
         */
        fun handleShopDomainResponse(
            plugin: ShopifyPlugin,
            result: Result,
            graphResponse: GraphCallResult<Storefront.QueryRoot>
        ) {
            when (graphResponse) {
                is GraphCallResult.Failure -> plugin.mainHandler.post { replyShopDomainError(result, graphResponse) }
                is GraphCallResult.Success -> {
                    val data = graphResponse.response.data
                    if (data != null) {
                        if (data.v() != null) {
                            val value = data.v().k().k()
                            plugin.mainHandler.post { replyShopDomain(result, value) }
                        } else {
                            plugin.mainHandler.post { replyMissingPrimaryDomain(result) }
                        }
                    } else {
                        plugin.mainHandler.post { replyShopDomainNoData(result) }
                    }
                }
            }
        }

        fun selectRenewedTokenFields(query: Storefront.CustomerAccessTokenQuery) {
            query.e().f()
        }

        fun selectCartCreatePayload(payload: Storefront.CartCreatePayloadQuery) {
            // Selects the cart through selectCartFields and the user errors through
            // selectCartUserErrorFields. handleCartCreateResponse reads them as mutation.k().k()
            // and userErrors.
            payload.e { selectCartFields(it) }.f { selectCartUserErrorFields(it) }
        }

        fun replyCollectionPageError(result: Result, response: GraphCallResult<*>) {
            result.error("API_FAIL", (response as GraphCallResult.Failure).error.localizedMessage, null)
        }

        fun replyLocalizationError(result: Result, response: GraphCallResult<*>) {
            result.error("API_FAIL", (response as GraphCallResult.Failure).error.localizedMessage, null)
        }

        fun replyShopDomainError(result: Result, response: GraphCallResult<*>) {
            result.error("API_FAIL", (response as GraphCallResult.Failure).error.localizedMessage, null)
        }

        fun replyCollectionPage(result: Result, page: Map<String, Any?>) {
            result.success(page)
        }

        fun replyEmptyCollectionPage(result: Result, page: Map<String, Any?>) {
            result.success(page)
        }

        fun replyLocalization(result: Result, localization: Map<String, Any?>) {
            result.success(localization)
        }

        fun replyShopDomain(result: Result, value: String?) {
            result.success(value)
        }

        fun replyNotCollection(result: Result) {
            result.success(false)
        }

        fun replyCollectionMissing(result: Result) {
            result.success(false)
        }

        fun replyCollectionNoData(result: Result) {
            result.success(false)
        }

        fun replyLocalizationMissing(result: Result) {
            result.success(false)
        }

        fun replyLocalizationNoData(result: Result) {
            result.success(false)
        }

        fun replyMissingPrimaryDomain(result: Result) {
            result.success(false)
        }

        fun replyShopDomainNoData(result: Result) {
            result.success(false)
        }

        fun selectRenewErrorFields(query: Storefront.UserErrorQuery) {
            // Used by the f block of selectRenewPayload for the error fields.
            query.e().f()
        }
    }
}
