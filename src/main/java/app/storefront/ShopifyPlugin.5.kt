package app.storefront

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import qc.c_2
import qc.h_2
import qc.m_2

/**
 * Handles storefront method calls from Flutter. Each handler checks its required arguments, builds
 * a fresh client for that call, sends one query or mutation, and replies through a resolve*
 * function.
 */
class ShopifyPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {

	/**
	 * Replies are posted through this main-looper handler so Result is answered on the platform
	 * thread, which Flutter method channels expect even when a response arrives on another thread.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

	/// The MethodChannel that will the communication between Flutter and native Android
	private var channel: MethodChannel? = null

	private var activity: FlutterFragmentActivity? = null
	private var context: Context? = null


	//region Flutter plugin

	private fun replyBadArgs(result: Result) {
		// Every handler uses this single error code, whether the arguments are not a map or a
		// required key is missing or has the wrong type.
		result.error("BAD_ARGS", "Wrong arguments", null)
	}

	/**
	 * These declarations match createClient, whose exceptions are not caught here and propagate to
	 * the caller.
	 */
	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun createCustomer(call: MethodCall, result: Result) {
		val args = call.arguments
		// Arguments must be a map. Any other payload is answered with BAD_ARGS.
		if (args is Map<*, *>) {
			// Only the map's type is assumed. Each value is read with as?, so a mistyped value
			// becomes null instead of throwing.
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>

			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val token = args["access_token"] as? String

			// All three values are required. The profile fields below are optional and are passed
			// on as null when absent.
			if (shopDomain != null && apiKey != null && token != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(shopDomain, apiKey, inContext)

				val firstName = args["first_name"] as? String
				val lastName = args["last_name"] as? String
				val phone = args["phone"] as? String
				val acceptsMarketing = args["newsletter_accepted"] as? Boolean
				val input = m_2.z4_2().apply {
					c(firstName)
					d(lastName)
					e(phone)
					b(acceptsMarketing)
				}
				// Directives derived from in_context are applied to the mutation, so both the
				// client and the request carry it.
				val mutation = m_2.a(ShopContextHelper.inContextDirectives(inContext)) {
					createCart(token, input, it)
				}

				client.a(mutation)
					.d { resolveCustomerResponse(this, result, it) }
			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getCustomer(call: MethodCall, result: Result) {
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
				val query = StorefrontQueries.customerAccessTokenQuery(
					token, inContext
				)
				client.b(query)
					.C(h_2.a_2.b)
					.d { response ->
						handleCollectionEdgesResponse(this, result, response)
					}
			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getProduct(call: MethodCall, result: Result) {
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
				val query = StorefrontQueries.productQuery(productId)
				client.b(query)
					.C(h_2.a_2.b)
					.d { response ->
						resolveProductResponse(this, result, response)
					}

			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getProducts(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val query = args["query"] as? String
			val cursor = args["cursor"] as? String
			// Values that don't fit in 32 bits arrive from the standard codec as Long, so this
			// cast yields null and the default below applies.
			val limit = args["limit"] as? Int
			// Optional flags have fixed defaults: preview off, selling plans off, and out-of-stock
			// products shown.
			val previewMode = args["preview"] as? Boolean ?: false
			val loadSellingPlans = args["load_selling_plans"] as? Boolean ?: false
			// The cast is unchecked, so list elements are not verified to be Strings here.
			val metafieldsToLoad = args["metafields_to_load"] as? List<String>
			val variantMetafieldsToLoad = args["variant_metafields_to_load"] as? List<String>
			val showOutOfStock = args["show_out_of_stock"] as? Boolean ?: true

			if (shopDomain != null && apiKey != null && query != null) {
				// When limit is missing or not an Int, 10 results are requested.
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

				client.b(graphQuery)
					.C(h_2.a_2.b)
					.d { response ->
						resolveProductsResponse(
							this,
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

	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getVariants(call: MethodCall, result: Result) {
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
				// Every id is converted with toId before the query is built. An empty list still
				// sends a query.
				val params = variantIds.map { ShopContextHelper.toId(it) }
				client
					.b(StorefrontQueries.variantsByIdsQuery(params, inContext))
					.C(h_2.a_2.b)
					.d {
						resolveVariantsResponse(this, result, it)
					}

			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getProductMetafields(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			val productId = args["product_id"] as? String
			val metafieldsToLoad = args["metafields_to_load"] as? List<String>
			// Out-of-stock items are shown unless the caller sends false.
			val showOutOfStock = args["show_out_of_stock"] as? Boolean ?: true

			if (shopDomain != null && apiKey != null && productId != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(shopDomain, apiKey, inContext)
				val query =
					StorefrontQueries.productByIdQuery(
						productId,
						inContext,
						metafieldsToLoad
					)
				client.b(query)
					.C(h_2.a_2.b)
					.d {
						resolveProductMetafieldsResponse(
							this,
							showOutOfStock,
							result,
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

	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getShop(call: MethodCall, result: Result) {
		val args = call.arguments
		if (args is Map<*, *>) {
			@Suppress("UNCHECKED_CAST")
			args as Map<String, *>
			val shopDomain = args["shop_domain"] as? String
			val apiKey = args["key"] as? String
			if (shopDomain != null && apiKey != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val client = createClient(shopDomain, apiKey, inContext)
				val query = StorefrontQueries.siteSettingsQuery(inContext)
				client.b(query)
					.C(h_2.a_2.b)
					.d {
						resolveShopResponse(this, result, it)
					}
			} else {
				replyBadArgs(result)
			}

		} else {
			replyBadArgs(result)
		}
	}

	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun createAddress(call: MethodCall, result: Result) {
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

			// address_id is required here as well. All the address fields above are optional and
			// are passed through as null when absent.
			if (shopDomain != null && apiKey != null && customerAccessToken != null && id != null) {
				val inContext = args["in_context"] as? Map<String, Any?>
				val mutation = CustomerAddressMutations.createAddressMutation(
					accessToken = customerAccessToken,
					id = ShopContextHelper.toId(id),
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
					inContext = inContext
				)
				val client = createClient(shopDomain, apiKey, inContext)
				client.a(mutation)
					.d { resolveCreateAddressResponse(this, result, it) }
			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun updateAddress(call: MethodCall, result: Result) {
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
					CustomerAddressMutations.updateAddressMutation(
						accessToken = customerAccessToken,
						id = ShopContextHelper.toId(id),
						inContext = inContext
					)
				createClient(
					shopDomain = shopDomain,
					apiKey = apiKey,
					inContext = inContext
				).a(mutation).d { response -> updateAddressResponse(this, result, response) }
			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getCustomerAddresses(call: MethodCall, result: Result) {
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
				val query = StorefrontQueries.customerCartQuery(accessToken = customerAccessToken, inContext=inContext)

				client
					.b(query)
					.C(h_2.a_2.b)
					.d { resolveCustomerAddressesResponse(this, result, it) }
			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
	private fun getCollection(call: MethodCall, result: Result) {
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
					StorefrontQueries.collectionByHandleQuery(collectionHandle, inContext = inContext)
				client.b(query)
					.C(h_2.a_2.b)
					.d { response ->
						resolveCollectionResponse(this, result, response)
					}

			} else {
				replyBadArgs(result)
			}
		} else {
			replyBadArgs(result)
		}
	}

	// Without user errors the cart is replied, otherwise the errors as JSON.
	private fun replyWithResults(
		results: List<m_2.b2_2>, bestCart: m_2.y_2?, result: Result
	) {
		// Four outcomes. No user errors and no cart gives the retry reply. A cart without an id
		// gives not-found. A cart with an id is mapped and returned. Any user error replaces the
		// cart with the error list.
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
					// The cart is mapped before posting, so only the reply itself runs on the main
					// thread.
					val map = StorefrontMaps.mapCart(bestCart)
					mainHandler.post {
						replyMap(result, map)
					}
				}
			}
		} else {
			//ERROR
			val map = results.map { StorefrontMaps.mapUserError(it) }
			// The mapped user errors are serialized into one string, and that string is sent as
			// the error detail.
			val stacktrace = zb.e_2().p(map).toString()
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
	): c_2 {
		// The language comes only from in_context["language_code"]. It is null when in_context is
		// absent or the value is not a String.
		val lang = if (inContext != null) {
			inContext["language_code"] as? String
		} else {
			null
		}
		// This requires context to be set. The !! throws a NullPointerException if a request
		// arrives while it is null.
		return c_2.a(
			context!!,
			shopDomain,
			apiKey,
			::noOpBuilderBlock,
			lang,
		)
	}

	//endregion

	companion object
}
