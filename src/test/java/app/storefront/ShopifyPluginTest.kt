/*
 * Drives ShopifyPlugin end to end through an in-process method channel. Each test invokes a method
 * from the Dart end, idles the Robolectric main looper until the plugin answers, then checks the
 * decoded reply against data served by a StorefrontBackend on a local port. The backend starts and
 * the plugin attaches to an engine binding before every test, and the backend stops after every
 * test. call folds every answer into one shape, and ok accepts only successes. The checkout tests
 * also attach an activity and record the calls the plugin makes back toward Dart over the same
 * channel.
 */
package app.storefront

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.shopify.checkoutsheetkit.CheckoutException
import com.shopify.checkoutsheetkit.Color
import com.shopify.checkoutsheetkit.ColorScheme
import com.shopify.checkoutsheetkit.Colors
import com.shopify.checkoutsheetkit.ShopifyCheckoutSheetKit
import com.shopify.checkoutsheetkit.lifecycleevents.CartInfo
import com.shopify.checkoutsheetkit.lifecycleevents.CartLine
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent
import com.shopify.checkoutsheetkit.lifecycleevents.Money
import com.shopify.checkoutsheetkit.lifecycleevents.OrderDetails
import com.shopify.checkoutsheetkit.lifecycleevents.Price
import com.shopify.checkoutsheetkit.pixelevents.Checkout
import com.shopify.checkoutsheetkit.pixelevents.CustomPixelEvent
import com.shopify.checkoutsheetkit.pixelevents.MoneyV2
import com.shopify.checkoutsheetkit.pixelevents.StandardPixelEvent
import com.shopify.checkoutsheetkit.pixelevents.StandardPixelEventData
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import com.shopify.graphql.support.ID
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import storefront.backend.StorefrontBackend
import java.net.ServerSocket

/** Plays the Dart side: calls the plugin over its channel as the Flutter engine would, against the storefront stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShopifyPluginTest {
    private val messenger = InProcessMessenger()
    /**
     * The channel name must match the one the plugin registers on the messenger, or every call
     * would go unanswered.
     */
    private val dart = MethodChannel(messenger.dart, "shoppy_mobile_buy")
    private val backend = StorefrontBackend()
    private val plugin = ShopifyPlugin()
    private var shop = ""

    @Before
    fun attach() {
        // backend.start() returns the port it listens on, so the plugin's requests go to this
        // local server.
        shop = "127.0.0.1:${backend.start()}"
        // Attaching registers the plugin's handler on the messenger, so it must happen before any
        // call in a test.
        plugin.onAttachedToEngine(
            FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, PlatformViewRegistry())
        )
    }

    @After
    fun stop() = backend.stop()

    private fun gid(kind: String, n: Int) = ShopContextHelper.encodeGlobalId(ID("gid://shopify/$kind/$n"))

    /** The reply as [value], [code, message] for an error, or "notImplemented". */
    private fun call(method: String, arguments: Any?): Any? {
        var reply: Any? = null
        var replied = false
        dart.invokeMethod(method, arguments, object : MethodChannel.Result {
            // Wrapping the value in a list keeps a successful null, which becomes listOf(null),
            // apart from "no reply yet", which is null.
            override fun success(result: Any?) { reply = listOf(result); replied = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = listOf(errorCode, errorMessage); replied = true
            }
            override fun notImplemented() { reply = "notImplemented"; replied = true }
        })
        // The plugin may answer only after background network work and a post to the main looper.
        // So the looper is idled in 10 ms steps for up to 10 s, and on timeout the reply stays
        // null.
        val deadline = System.currentTimeMillis() + 10_000
        while (!replied && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return reply
    }

    /** A successful reply's value, with the shop's domain and key added to the arguments. */
    private fun ok(method: String, vararg args: Pair<String, Any?>): Any? {
        // An error reply is a two-element list and fails the size check, printing the reply.
        // "notImplemented" is not a List and fails the cast.
        val reply = call(method, mapOf("shop_domain" to shop, "key" to "storefront-token", *args)) as List<*>
        assertEquals(reply.toString(), 1, reply.size)
        return reply[0]
    }

    private fun titles(list: Any?) = (list as List<*>).map { (it as Map<*, *>)["title"] }

    /**
     * Returns the access token string that later customer calls pass back as
     * customer_access_token.
     */
    private fun login(email: String = "ada@woolly.example", password: String = "knit-4-ever") =
        ok("login", "email" to email, "password" to password) as String

    @Test
    fun products() {
        // With limit 2, the first page holds two of the three wool products. Passing back its
        // cursor then yields only the remaining one.
        val first = ok("search_products", "query" to "wool", "limit" to 2, "preview" to true) as Map<*, *>
        assertEquals(listOf("Wool hat", "Wool scarf"), titles(first["products"]))
        val next = ok("search_products", "query" to "wool", "limit" to 2, "cursor" to first["cursor"], "preview" to true) as Map<*, *>
        assertEquals(listOf("Wool gloves"), titles(next["products"]))
        // sold-out gloves are left out when out-of-stock products are not shown
        assertEquals(listOf("Wool hat"), titles(ok("get_products_with_ids", "product_ids" to listOf(gid("Product", 4), gid("Product", 1)), "show_out_of_stock" to false)))
        // The hat's id comes back in the same encoded form that gid builds.
        val hat = ok("get_product_with_handle", "product_handle" to "wool-hat", "load_selling_plans" to true) as Map<*, *>
        assertEquals(gid("Product", 1), hat["id"])
        // A handle that exists but is sold out gives a successful null when out-of-stock products
        // are hidden, not an error.
        assertEquals(null, ok("get_product_with_handle", "product_handle" to "wool-gloves", "show_out_of_stock" to false))
        assertEquals(listOf("S / Red", "M / Blue"), titles(hat["variants"]))
        assertEquals("Wool scarf", (ok("get_product_with_variant_id", "variant_id" to gid("ProductVariant", 21)) as Map<*, *>)["title"])
        assertEquals(listOf("Size", "Color"), ok("get_untranslated_option_names_for_product", "product_id" to gid("Product", 1)))
        // The answer is a map from each requested variant ID to its availability flag.
        assertEquals(
            mapOf(gid("ProductVariant", 11) to true, gid("ProductVariant", 12) to false),
            ok("get_variants_availability", "variant_ids" to listOf(gid("ProductVariant", 11), gid("ProductVariant", 12))),
        )
        assertEquals(listOf("Wool scarf"), titles(ok("get_complementary_products", "product_id" to gid("Product", 1))))
        // Recommendations come as a list of product maps in the server's order, with the sold-out
        // gloves filtered out.
        assertEquals(listOf("Wool scarf", "Sun cap"), titles(ok("get_product_recommendations", "product_id" to gid("Product", 1), "show_out_of_stock" to false)))
    }

    @Test
    fun collections() {
        assertEquals("Winter", (ok("get_collection_with_handle", "collection_handle" to "winter") as Map<*, *>)["title"])
        assertEquals(listOf("Hats"), titles(ok("get_collections_with_ids", "collection_ids" to listOf(gid("Collection", 2)))))
        assertEquals(listOf("Winter", "Hats"), titles(ok("get_collections_for_product", "product_id" to gid("Product", 1))))
        assertEquals(listOf("Hats"), titles(ok("search_collections", "query" to "hat")))
        // Filters travel as maps of type, id and values, and each value is itself a JSON string
        // whose "input" field is another JSON string.
        val available = mapOf("type" to "values", "id" to "filter.v.availability",
            "values" to listOf(JSONObject().put("input", """{"available":true}""").toString()))
        // Sorting by TITLE in reverse puts the scarf before the hat among the available products
        // of collection 1.
        val page = ok(
            "fetch_products_of_collection", "collection_id" to gid("Collection", 1), "limit" to 5, "preview" to true,
            "filters" to listOf(available), "sort" to "TITLE", "sort_reverse" to true,
        ) as Map<*, *>
        assertEquals(listOf("Wool scarf", "Wool hat"), titles(page["products"]))
        val filters = ok("get_filters_for_collection", "collection_id" to gid("Collection", 1)) as List<*>
        // The filter list is passed as the message so a failure shows what came back. Only the
        // shape is checked: a non-empty list whose entries each carry a values list.
        assertTrue(filters.toString(), filters.isNotEmpty() && filters.all { (it as Map<*, *>)["values"] is List<*> })
        assertEquals(mapOf("tags" to listOf("wool", "winter")), ok("get_tags_for_products_in_collection", "collection_id" to gid("Collection", 1)))
        // The argument key is "collections_ids", and the reply maps each collection ID to its list
        // of products.
        val byCollection = ok("fetch_products_for_collections", "collections_ids" to listOf(gid("Collection", 2))) as Map<*, *>
        assertEquals(listOf("Wool hat", "Sun cap"), titles(byCollection[gid("Collection", 2)]))
    }

    @Test
    fun cart() {
        // A cart line names its variant by graphQLId inside a nested variant map and carries a
        // quantity.
        val line = mapOf("variant" to mapOf("graphQLId" to gid("ProductVariant", 11)), "quantity" to 2)
        val cart = ok("create_cart", "cart_items" to listOf(line), "notes" to "gift", "attributes" to mapOf("wrap" to "yes")) as Map<*, *>
        assertTrue(cart.toString(), (cart["link"] as String).startsWith("https://woolly.example/cart/c/"))
        val soldOut = mapOf("variant" to mapOf("graphQLId" to gid("ProductVariant", 12)), "quantity" to 1)
        // Uses call rather than ok because a sold-out variant must fail with CART_CREATION_ERROR,
        // and the backend's message is passed through.
        val refused = call("create_cart", mapOf("shop_domain" to shop, "key" to "storefront-token", "cart_items" to listOf(soldOut))) as List<*>
        assertEquals("CART_CREATION_ERROR", refused[0])
        assertTrue(refused[1] as String, (refused[1] as String).contains("already sold out"))
        assertEquals(true, ok("check_cart", "cart_id" to cart["id"]))
        // An unknown cart ID answers false rather than an error.
        assertEquals(false, ok("check_cart", "cart_id" to gid("Cart", 999)))
    }

    @Test
    fun customer() {
        // Account creation succeeds with a null value. Logging in afterwards proves the account
        // exists.
        assertEquals(null, ok("create_user", "name" to "Grace", "surname" to "Hopper", "email" to "grace@woolly.example", "password" to "cobol-1959", "newsletter_accepted" to false))
        val token = login("grace@woolly.example", "cobol-1959")
        // A wrong password gives API_FAIL with the customer error code's name as the message.
        assertEquals(listOf("API_FAIL", "Storefront.CustomerErrorCode.unidentifiedCustomer"),
            call("login", mapOf("shop_domain" to shop, "key" to "storefront-token", "email" to "grace@woolly.example", "password" to "wrong")))
        // The renewed token is the one used for every later call, so refresh must yield a working
        // token.
        val renewed = ok("refresh_token", "token" to token) as String
        assertEquals(null, ok("edit_customer", "access_token" to renewed, "first_name" to "Amazing Grace", "last_name" to "Hopper", "phone" to "+1555", "newsletter_accepted" to true))
        val grace = ok("fetch_customer", "access_token" to renewed, "fetch_user_tags" to true) as Map<*, *>
        // Fields are read back under the plugin's own names: name, surname, telephone,
        // newsletter_accepted and tags. Tags come back as an empty list because fetch_user_tags
        // was true.
        assertEquals(listOf("Amazing Grace", "Hopper", "+1555", true, emptyList<String>()), listOf("name", "surname", "telephone", "newsletter_accepted", "tags").map(grace::get))
        // customer_id is a Long rather than a string.
        assertTrue(grace.toString(), grace["customer_id"] is Long)
        assertEquals(null, ok("forgot_password", "email" to "grace@woolly.example"))
        // The backend records each recovery request's email, which shows forgot_password actually
        // reached it.
        assertEquals(listOf("grace@woolly.example"), backend.recoveryRequests)
    }

    @Test
    fun addresses() {
        val token = login()
        // Re-fetches on each use, so every assertion sees the server's current list with its
        // default flags.
        fun addresses() = (ok("get_addresses", "customer_access_token" to token) as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("Berlin" to true, "Wien" to false), addresses().map { it["city"] to it["default"] })
        val added = ok("add_address", "customer_access_token" to token, "city" to "Hamburg", "country_code" to "DE", "address1" to "Elbe 2") as Map<*, *>
        val id = added["id"] as String
        // Editing only the city keeps the rest of the address and returns the updated map.
        assertEquals("Bremen", (ok("edit_address", "customer_access_token" to token, "address_id" to id, "city" to "Bremen") as Map<*, *>)["city"])
        assertEquals(true, ok("set_address_default", "customer_access_token" to token, "address_id" to id))
        // Making the new address default clears the flag on the old default. The added address
        // appears last, under its edited city.
        assertEquals(listOf("Berlin" to false, "Wien" to false, "Bremen" to true), addresses().map { it["city"] to it["default"] })
        assertEquals(true, ok("delete_address", "customer_access_token" to token, "address_id" to id))
        assertEquals(listOf("Berlin", "Wien"), addresses().map { it["city"] })
    }

    @Test
    fun orders() {
        val orders = (ok("get_orders", "customer_access_token" to login()) as List<*>).map { it as Map<*, *> }
        // Orders are listed with #1002 before #1001.
        assertEquals(listOf("#1002", "#1001"), orders.map { it["name"] })
    }

    @Test
    fun shop() {
        val countries = ok("get_countries") as Map<*, *>
        assertEquals(4, (countries["availableCountries"] as List<*>).size)
        // in_context with language_code "de" makes the policies come back in German. Their order
        // by type is fixed.
        val policies = (ok("get_policies", "in_context" to mapOf("language_code" to "de")) as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("privacy_policy", "terms_of_service", "refund_policy", "shipping_policy"), policies.map { it["type"] })
        assertEquals("Datenschutzerklärung", policies[0]["title"])
        assertEquals("woolly.example", ok("get_shop_domain"))
        assertEquals("FAQ", (ok("get_shopify_page", "handle" to "faq") as Map<*, *>)["title"])
    }

    @Test
    fun callWithoutShopDomainIsBadArgs() {
        // Without shop_domain the plugin answers BAD_ARGS before making any request.
        assertEquals(listOf("BAD_ARGS", "Wrong arguments"), call("search_products", mapOf("key" to "k", "query" to "hat")))
    }

    @Test
    fun backendDownIsApiFail() {
        // The socket binds a free port and is closed by use, so nothing listens there. The refused
        // connection surfaces as API_FAIL with that text in the message.
        val closedPort = ServerSocket(0).use { it.localPort }
        val reply = call("get_policies", mapOf("shop_domain" to "127.0.0.1:$closedPort", "key" to "k")) as List<*>
        assertEquals("API_FAIL", reply[0])
        assertTrue(reply.toString(), (reply[1] as String).contains("Connection refused"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("get_unknown_things", mapOf("shop_domain" to shop, "key" to "k")))
    }

    /**
     * The activity is taken through its Robolectric lifecycle before being handed to the plugin,
     * which needs it to present the checkout sheet.
     */
    private fun attachActivity() = plugin.onAttachedToActivity(
        ActivityPluginBinding(Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get())
    )

    /**
     * main_color is required, and dismiss_on_completion makes the sheet close once checkout
     * completes.
     */
    private val checkoutArgs = mapOf("url" to "https://woolly.example/checkouts/c1", "main_color" to "#d9253d", "dismiss_on_completion" to true)

    @Test
    fun checkoutWithoutActivityIsActivityNotFound() {
        // No activity is attached here, so the plugin refuses the sheet with ACTIVITY_NOT_FOUND.
        assertEquals(listOf("ACTIVITY_NOT_FOUND", "Can't find the activity"), call("open_checkout_sheet", checkoutArgs))
    }

    @Test
    fun checkoutWithoutMainColorIsBadArgs() {
        attachActivity()
        // An activity is attached, so the BAD_ARGS reply comes from the missing main_color alone.
        assertEquals(listOf("BAD_ARGS", "Wrong arguments"), call("open_checkout_sheet", mapOf("url" to "https://woolly.example/checkouts/c1")))
    }

    @Test
    fun checkoutSheetForwardsTheKitsEventsToDart() {
        val events = mutableListOf<Pair<String, Any?>>()
        // Records every method the plugin invokes on the Dart end, with its arguments, and
        // acknowledges each with null.
        dart.setMethodCallHandler { c, r -> events += c.method to c.arguments; r.success(null) }
        attachActivity()
        assertEquals(listOf(null), call("open_checkout_sheet", checkoutArgs))
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        // The sheet's content view holds a WebView, which must have loaded the checkout url.
        val page = sheet.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://woolly.example/checkouts/c1", shadowOf(page).lastLoadedUrl)
        // "#d9253d" is parsed into the opaque ARGB 0xFFD9253D and applied as a light colour scheme
        // on the kit's global configuration.
        assertEquals(ColorScheme.Light(Colors(Color.SRGB(0xFFD9253D.toInt()))), ShopifyCheckoutSheetKit.configuration.colorScheme)
        // the kit's events, driven as the sheet would send them
        val kit = ShopifyCheckoutSheetKit.presented!!.processor
        kit.onWebPixelEvent(StandardPixelEvent("checkout_started", "2026-12-15T10:00:00Z", StandardPixelEventData(Checkout(MoneyV2(42.5, "EUR")))))
        kit.onWebPixelEvent(CustomPixelEvent("gift_wrap_chosen", "2026-12-15T10:01:00Z"))
        kit.onCheckoutFailed(CheckoutException("Card declined"))
        kit.onCheckoutCanceled()
        val line = CartLine(Money(21.25, "EUR"), 2, "gid://shopify/Product/1", null)
        kit.onCheckoutCompleted(CheckoutCompletedEvent(OrderDetails("order-7", null, CartInfo(listOf(line), Price(total = Money(42.5, "EUR"))))))
        // The plugin's calls toward Dart are delivered through the main looper, so it is idled
        // before the recorded events are read.
        shadowOf(Looper.getMainLooper()).idle()
        // A standard pixel event adds checkout_total from its checkout money, while a custom one
        // carries only name and timestamp. A failure is reported as checkout_did_complete with an
        // error, and a cancel carries no arguments. Null email and variant ids in a completed
        // order become empty strings.
        assertEquals(listOf(
            "checkout_did_emit_web_pixel_event" to mapOf("name" to "checkout_started", "timestamp" to "2026-12-15T10:00:00Z", "checkout_total" to 42.5),
            "checkout_did_emit_web_pixel_event" to mapOf("name" to "gift_wrap_chosen", "timestamp" to "2026-12-15T10:01:00Z"),
            "checkout_did_complete" to mapOf("error" to "Card declined"),
            "checkout_did_cancel" to null,
            "checkout_did_complete" to mapOf(
                "id" to "order-7", "email" to "", "total_price_amount" to 42.5, "total_price_currency" to "EUR",
                "lines" to listOf(mapOf("price_amount" to 21.25, "price_currency" to "EUR", "quantity" to 2,
                    "product_id" to "gid://shopify/Product/1", "variant_id" to "")),
            ),
        ), events)
        // dismiss_on_completion closed the sheet after the completion event.
        assertFalse(sheet.isShowing)
    }
}
