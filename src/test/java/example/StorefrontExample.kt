/*
 * Plays both the Flutter engine and the Dart side for ShopifyPlugin. A StorefrontBackend is
 * started on a local port, and the plugin is attached to the engine over an InProcessMessenger and
 * to a Robolectric FlutterFragmentActivity. The handler on the Dart end prints every event the
 * plugin sends back. The storefront calls run in order, each with the shop map merged into its
 * arguments: search, cart creation, login and then the checkout sheet, which opens the link from
 * the cart reply. The presented sheet's processor is then fed a pixel event and a completed
 * checkout, and the backend is stopped in finally.
 */
package example

import android.os.Looper
import app.storefront.ShopContextHelper
import app.storefront.ShopifyPlugin
import com.shopify.checkoutsheetkit.ShopifyCheckoutSheetKit
import com.shopify.checkoutsheetkit.lifecycleevents.CartInfo
import com.shopify.checkoutsheetkit.lifecycleevents.CartLine
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent
import com.shopify.checkoutsheetkit.lifecycleevents.Money
import com.shopify.checkoutsheetkit.lifecycleevents.OrderDetails
import com.shopify.checkoutsheetkit.lifecycleevents.Price
import com.shopify.checkoutsheetkit.pixelevents.CustomPixelEvent
import com.shopify.graphql.support.ID
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storefront.backend.StorefrontBackend

/**
 * The start command (README): plays the Flutter engine and the Dart side of the storefront plugin
 * against the storefront stand-in, and prints each call's reply and the events the plugin sends.
 */
@RunWith(RobolectricTestRunner::class)
class StorefrontExample {
    /**
     * Both ends share this messenger: calls made on the channel below leave from the Dart end,
     * under the channel name given there.
     */
    private val messenger = InProcessMessenger()
    private val dart = MethodChannel(messenger.dart, "shoppy_mobile_buy")

    @Test
    fun shop() {
        val backend = StorefrontBackend()
        val shop = mapOf("shop_domain" to "127.0.0.1:${backend.start()}", "key" to "storefront-token")
        try {
            val plugin = ShopifyPlugin()
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, PlatformViewRegistry()))
            plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get()))
            // Every event is acknowledged with success(null), so each of the plugin's own
            // invokeMethod calls gets a reply.
            dart.setMethodCallHandler { call, result -> println("event ${call.method}: ${call.arguments}"); result.success(null) }

            call("search_products", shop + mapOf("query" to "wool", "limit" to 2, "preview" to true))
            // The variant's gid is encoded with ShopContextHelper and sent as the cart line's
            // graphQLId.
            val hat = ShopContextHelper.encodeGlobalId(ID("gid://shopify/ProductVariant/11"))
            val cart = call("create_cart", shop + mapOf("cart_items" to listOf(mapOf("variant" to mapOf("graphQLId" to hat), "quantity" to 1))))
            call("login", shop + mapOf("email" to "ada@woolly.example", "password" to "knit-4-ever"))
            call("open_checkout_sheet", mapOf("url" to (cart as Map<*, *>)["link"], "main_color" to "#d9253d"))

            // The buyer finishes the checkout: the sheet's events, as the kit would report them.
            val sheet = ShopifyCheckoutSheetKit.presented!!.processor
            sheet.onWebPixelEvent(CustomPixelEvent("gift_note_added", "2026-12-15T10:00:00Z"))
            val line = CartLine(Money(20.0, "EUR"), 1, "gid://shopify/Product/1", "gid://shopify/ProductVariant/11")
            sheet.onCheckoutCompleted(CheckoutCompletedEvent(OrderDetails("1003", "ada@woolly.example", CartInfo(listOf(line), Price(Money(20.0, "EUR"))))))
            // Runs what the processor posted to the main looper, so the plugin's events reach the
            // Dart handler before the backend stops.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            backend.stop()
        }
    }

    /** Invokes [method] as Dart would, waits for the reply, prints it and returns its value. */
    private fun call(method: String, arguments: Any?): Any? {
        // Both are set by the Result callback; replied ends the wait for success, error and
        // notImplemented alike.
        var reply: Any? = null
        var replied = false
        dart.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; replied = true; println("$method -> $result") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                replied = true; println("$method -> error $errorCode: $errorMessage")
            }
            override fun notImplemented() { replied = true; println("$method -> not implemented") }
        })
        // GraphCall runs storefront requests on its own threads, and their results come back to
        // the main looper. The loop therefore idles that looper every 10 ms until a reply arrives
        // or 10 s have passed.
        val deadline = System.currentTimeMillis() + 10_000
        while (!replied && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Null means a null success, an error, notImplemented or a timeout; only the printed line
        // tells them apart.
        return reply
    }
}
