package app.storefront

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import graph.GraphQuery
import graph.Schedulers

class ShopifyPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    ActivityAware {
    companion object
    lateinit var channel: MethodChannel
    private var context: Context? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var activity: FlutterFragmentActivity? = null

    fun getProductWithHandle(call: MethodCall, result: MethodChannel.Result) {
        // A missing or wrongly typed required argument replies once through replyBadArgs and
        // returns before any client is built, so the result is never answered twice.
        val args = call.arguments as? Map<*, *> ?: run {replyBadArgs(result); return}
        val shopDomain = args["shop_domain"] as? String ?: run {replyBadArgs(result); return}
        val key = args["key"] as? String ?: run {replyBadArgs(result); return}
        val productHandle =
            args["product_handle"] as? String ?: run {replyBadArgs(result); return}
        // Optional flags fall back to false when absent or not a Boolean.
        val preview = args["preview"] as? Boolean ?: false
        val loadSellingPlan = args["load_selling_plans"] as? Boolean ?: false
        // Metafield lists stay null when absent and are passed on as null to both the query and
        // the resolver.
        val productMetafieldsToLoad = (args["metafields_to_load"]) as? List<Pair<String, String>>
        val variantMetafieldsToLoad =
            (args["variant_metafields_to_load"]) as? List<Pair<String, String>>
        // Unlike the other flags, this one defaults to true, so out-of-stock variants are kept
        // unless the caller sends false.
        val showOutOfStock = args["101show_out_of_stock"] as? Boolean ?: true

        // The context map is optional; null is forwarded to the client and the query builders as
        // is.
        val shopInContext = args["in_context"] as? Map<String, *>

        // A new client is built for every call from the domain, key and context; nothing is cached
        // between calls.
        val client = createClient(shopDomain, key, shopInContext)
        // Switching to the main thread before replying keeps MethodChannel.Result on the platform
        // thread, as Flutter requires.
        client.query(
            StorefrontQueries.productByHandleWithVariantsQuery(
                productHandle = productHandle,
                shopContextValues = shopInContext,
                preview = preview,
                loadSellingPlan = loadSellingPlan,
                metafieldsToLoad = productMetafieldsToLoad,
                variantMetafieldsToLoad = variantMetafieldsToLoad
            )
        ).observeOn(Schedulers.Default.mainThread).subscribe { response ->
            resolveProductVariantResponse(
                showOutOfStock = showOutOfStock,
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
     * Same argument rules as getProductWithHandle, but the product is found through one of its
     * variants.
     */
    fun getProductWithVariantId(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: run {replyBadArgs(result); return}
        val shopDomain = args["shop_domain"] as? String ?: run {replyBadArgs(result); return}
        val key = args["key"] as? String ?: run {replyBadArgs(result); return}
        val variantId = args["variant_id"] as? String ?: run {replyBadArgs(result); return}
        val preview = args["preview"] as? Boolean ?: false
        val loadSellingPlan = args["load_selling_plans"] as? Boolean ?: false
        val productMetafieldsToLoad = (args["metafields_to_load"]) as? List<Pair<String, String>>
        val variantMetafieldsToLoad =
            (args["variant_metafields_to_load"]) as? List<Pair<String, String>>

        val shopInContext = args["in_context"] as? Map<String, *>

        val client = createClient(shopDomain, key, shopInContext)
        client.query(
            StorefrontQueries.variantByIdQuery(
                id = ShopContextHelper.decodeGlobalId(variantId),
                shopContextValues = shopInContext,
                preview = preview,
                loadSellingPlan = loadSellingPlan,
                metafieldsToLoad = productMetafieldsToLoad,
                variantMetafieldsToLoad = variantMetafieldsToLoad
            ),
        ).observeOn(Schedulers.Default.mainThread).subscribe { response ->
            resolveVariantResponse(
                preview,
                loadSellingPlan,
                productMetafieldsToLoad,
                variantMetafieldsToLoad,
                result,
                response
            )
        }
    }


    fun login(call: MethodCall, result: MethodChannel.Result) {
        // Returning the Unit from replyBadArgs works the same as the run form above: reply once,
        // then stop.
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val email = args["email"] as? String ?: return replyBadArgs(result)
        val password = args["password"] as? String ?: return replyBadArgs(result)

        val shopInContext = args["in_context"] as? Map<String, *>

        val client = createClient(shopDomain, key, shopInContext)

        // The credentials are sent only inside the login mutation.
        val input2 = GraphQuery.LoginInput(
            email, password
        )

        val q2 = GraphQuery.mutation(ShopContextHelper.buildContextInputs(shopInContext)) { mutation ->
            queryCustomerAddress(
                input2,
                mutation
            )
        }
        client.mutate(q2).subscribe { response ->
            resolveCustomerLoginResponse(
                result,
                response
            )
        }
    }

    fun addAddress(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val access = args["customer_access_token"] as? String ?: return replyBadArgs(result)
        // Address fields are optional; any that are absent or not strings reach the mutation as
        // null.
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

        val gql = CustomerMutations.createAddressMutation(
            access,
            firstName,
            lastName,
            phone,
            countryCode,
            provinceCode,
            address1,
            address2,
            company,
            city,
            zipCode,
            shopInContext
        )

        val client = createClient(shopDomain, key, shopInContext)
        client.mutate(gql).subscribe { response ->

            resolveDefaultAddressResponse(
                result,
                response
            )

        }
    }

    fun setAddressDefault(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val access = args["customer_access_token"] as? String ?: return replyBadArgs(result)
        // The address id is required, and it is decoded before the mutation is built.
        val addressId = args["address_id"] as? String ?: return replyBadArgs(result)
        val shopInContext = args["in_context"] as? Map<String, *>

        val gql = CustomerMutations.setDefaultAddressMutation(
            access,
            ShopContextHelper.decodeGlobalId(addressId),
            shopInContext
        )
        val client = createClient(shopDomain, key, shopInContext)
        client.mutate(gql).subscribe { response ->
            resolveSetDefaultAddressResponse(
                result,
                response
            )
        }
    }

    fun fetchCustomer(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val accessToken = args["access_token"] as? String ?: return replyBadArgs(result)
        val shopInContext = args["in_context"] as? Map<String, *>
        // The same flag is passed to the query and the resolver so the tags are both requested and
        // parsed.
        val fetchUserTags = args["fetch_user_tags"] as? Boolean ?: false

        val client = createClient(shopDomain, key, shopInContext)
        val customerQuery = GraphQuery.query(ShopContextHelper.buildContextInputs(shopInContext)) { query ->
            queryCustomer(
                accessToken,
                fetchUserTags,
                query
            )
        }
        client.query(customerQuery).subscribe { response ->
            resolveCustomerResponse(
                fetchUserTags,
                result,
                response
            )
        }
    }

    fun getCollectionsWithIds(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        // The cast does not check the element type. Each id is decoded before querying, and an
        // empty list is passed on unchanged.
        val collectionIds = args["collection_ids"] as? List<String> ?: return replyBadArgs(result)
        val shopInContext = args["in_context"] as? Map<String, *>

        val client = createClient(shopDomain, key, shopInContext)
        client.query(StorefrontQueries.collectionsByIdsQuery(collectionIds.map {
            ShopContextHelper.decodeGlobalId(it)
        }, shopInContext)).observeOn(Schedulers.Default.mainThread).subscribe { response ->
            resolveCollectionListResponse(result, response)
        }
    }

    fun getCollectionsForProduct(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val productId = args["product_id"] as? String ?: return replyBadArgs(result)
        val shopInContext = args["in_context"] as? Map<String, *>

        val client = createClient(shopDomain, key, shopInContext)
        client.query(StorefrontQueries.productRecommendationsQuery(productId, shopInContext)).observeOn(Schedulers.Default.mainThread).subscribe { response ->
            resolveCustomerListResponse(result, response)
        }

    }

    fun checkCart(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<*, *> ?: return replyBadArgs(result)
        val shopDomain = args["shop_domain"] as? String ?: return replyBadArgs(result)
        val key = args["key"] as? String ?: return replyBadArgs(result)
        val cartId = args["cart_id"] as? String ?: return replyBadArgs(result)
        val shopInContext = args["in_context"] as? Map<String, *>

        val client = createClient(shopDomain, key, shopInContext)
        // The cart id is decoded once before the query block captures it.
        val cartGlobalId = ShopContextHelper.decodeGlobalId(cartId)
        val cartQuery = GraphQuery.query(ShopContextHelper.buildContextInputs(shopInContext)) { query ->
            queryCartNode(cartGlobalId, query)
        }
        client.query(cartQuery).observeOn(Schedulers.Default.mainThread).subscribe { response ->
            resolveAvailabilityResponse(result, response)
        }

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // This cast throws if the host activity is not a FlutterFragmentActivity, so the plugin
        // needs that host.
        activity = binding.activity as FlutterFragmentActivity
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // This name must match the channel name used on the Dart side, or no calls arrive.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "shoppy_mobile_buy")
        // Keeps the application context available to code outside the plugin
        ContextStore.setContext(flutterPluginBinding.applicationContext.also { context = it })
        // The handler is set only after the context is stored, so no call is handled before a
        // context exists.
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The activity is cleared for configuration changes as well, so checkout gets null until
        // the plugin is attached again.
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel handler is removed on detach, so no calls reach this instance after the
        // engine is gone.
        context = null
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Method names must match the strings sent from Dart; any other name is answered with
        // notImplemented.
        when (call.method) {
            "get_products_with_ids" -> getProductsWithIds(call, result)
            "get_complementary_products" -> getComplementaryProducts(call, result)
            "fetch_customer" -> fetchCustomer(call, result)
            "get_variants_availability" -> getVariantsAvailability(call, result)
            "forgot_password" -> forgotPassword(call, result)
            "open_checkout_sheet" -> CheckoutSheet.open(call, result, activity, channel, mainHandler)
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
}
