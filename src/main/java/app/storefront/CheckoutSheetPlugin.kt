package app.storefront

import android.os.Handler
import androidx.annotation.NonNull
import com.shopify.checkoutsheetkit.CheckoutException
import com.shopify.checkoutsheetkit.CheckoutSheetKitDialog
import com.shopify.checkoutsheetkit.Color
import com.shopify.checkoutsheetkit.ColorScheme
import com.shopify.checkoutsheetkit.DefaultCheckoutEventProcessor
import com.shopify.checkoutsheetkit.ShopifyCheckoutSheetKit
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent
import com.shopify.checkoutsheetkit.pixelevents.CustomPixelEvent
import com.shopify.checkoutsheetkit.pixelevents.PixelEvent
import com.shopify.checkoutsheetkit.pixelevents.StandardPixelEvent
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/**
 * Presents Shopify checkout via CheckoutSheetKit for a Flutter method call.
 *
 * Expected call arguments:
 *  - `url: String` and `main_color: String` are both required; otherwise the call
 *    returns a "BAD_ARGS" error.
 *  - `dismiss_on_completion: Bool` is optional and defaults to true.
 *    `main_color` (hex like `#d9253d`, the `#` may be omitted) sets the progress
 *    indicator color of the light color scheme if it parses.
 *
 * Outbound (Kotlin -> Dart) calls:
 *  - `checkout_did_complete(payload: Map)` on successful checkout.
 *  - `checkout_did_cancel` when the user cancels the sheet.
 *  - `checkout_did_complete(error: Map)` if checkout fails.
 *  - `checkout_did_emit_web_pixel_event(event: Map)` on pixel/analytics events.
 *
 * Notes:
 * - If dismiss_on_completion == true, the sheet is closed automatically on success.
 */
class CheckoutSheetPlugin {

    /**
     * Event processor used by CheckoutSheetKit to forward native events back to Dart.
     * All outbound calls are dispatched on the UI thread.
     */
    private class CheckoutEventForwarder(
        activity: FlutterFragmentActivity,
        private val handler: Handler,
        private val channel: MethodChannel,
        private val dismissOnCompletion: Boolean,
        private val dialogRef: Ref.ObjectRef<CheckoutSheetKitDialog?>,
    ) : DefaultCheckoutEventProcessor(activity) {
        override fun onCheckoutCanceled() {
            // Flutter method channels must be invoked on the platform main thread, so every
            // outbound call goes through the handler.
            handler.post { channel.invokeMethod("checkout_did_cancel", null) }
        }

        /**
         * The reply to Dart is sent before the sheet is dismissed.
         */
        override fun onCheckoutCompleted(checkoutCompletedEvent: CheckoutCompletedEvent) {
            handler.post {
                // Map key fields to the JSON contract Dart expects.
                channel.invokeMethod("checkout_did_complete", checkoutCompletedEvent.toMap())
                // Close the sheet if requested by caller.
                if (dismissOnCompletion) dialogRef.element?.dismiss()
                // Cleared even when not dismissing, so later callbacks never touch this dialog.
                dialogRef.element = null
            }
        }

        /**
         * Failures reuse checkout_did_complete; Dart tells them apart by the "error" key.
         */
        override fun onCheckoutFailed(error: CheckoutException) {
            handler.post {
                channel.invokeMethod("checkout_did_complete", mapOf("error" to error.errorDescription))
            }
        }

        /**
         * The `when` has no else branch, so it is exhaustive over the two PixelEvent kinds; adding
         * a new kind breaks compilation here.
         */
        override fun onWebPixelEvent(event: PixelEvent) {
            handler.post {
                val map =
                    when (event) {
                        is StandardPixelEvent -> event.toMap()
                        is CustomPixelEvent -> event.toMap()
                    }
                // A custom event without a name maps to null and is dropped.
                if (map != null) {
                    channel.invokeMethod("checkout_did_emit_web_pixel_event", map)
                }
            }
        }
    }

    companion object {
        /** Configures CheckoutSheetKit and presents the checkout UI on the current activity. */
        @Throws(InterruptedException::class)
        fun handlePresentCall(
            @NonNull call: MethodCall,
            @NonNull result: MethodChannel.Result,
            activity: FlutterFragmentActivity?,
            methodChannel: MethodChannel,
            uiThreadHandler: android.os.Handler,
        ) {
            // Reply with error if there is no activity to present on.
            if (activity == null) {
                // The error is replied directly here; every later outcome is posted through the
                // handler instead.
                result.error("ACTIVITY_NOT_FOUND", "Can't find the activity", null)
                return
            }
            // Each branch yields one Runnable, so exactly one reply reaches Dart. On success it
            // runs only after present() has returned.
            val replyRunnable =
                when (val args = call.arguments) {
                    is Map<*, *> -> {
                        // Both the URL and the hex color are required.
                        val urlString = args["url"] as? String
                        // A non-String value counts as missing. main_color is required even though
                        // an unparseable color is later ignored.
                        val mainColor = args["main_color"] as? String
                        if (urlString == null || mainColor == null) {
                            Runnable {
                                result.error("BAD_ARGS", "Wrong arguments", null)
                            }
                        } else {
                            // Optional flag; defaults to true.
                            val shouldDismissOnComplete = (args["dismiss_on_completion"] as? Boolean) ?: true

                            // Holder used to dismiss the sheet once a completion arrives.
                            val dialogRef = Ref.ObjectRef<CheckoutSheetKitDialog?>()

                            // Forward native SDK events back to Dart over the method channel.
                            val processor =
                                CheckoutEventForwarder(
                                    activity = activity,
                                    handler = uiThreadHandler,
                                    channel = methodChannel,
                                    dismissOnCompletion = shouldDismissOnComplete,
                                    dialogRef = dialogRef,
                                )

                            // Apply the custom color if it parses.
                            parseColor(mainColor)?.let { parsed ->
                                ShopifyCheckoutSheetKit.configure {
                                    // configure runs only when the color parses. The scheme starts
                                    // from the default light colors with only the progress
                                    // indicator replaced.
                                    val light = ColorScheme.Light()
                                    it.colorScheme = light.copy(light.colors.copy(progressIndicator = parsed))
                                }
                            }

                            // Store the dialog so we can dismiss it later from the callback.
                            dialogRef.element = ShopifyCheckoutSheetKit.present(urlString, activity, processor)

                            // Report success to the Dart caller
                            Runnable {
                                result.success(null)
                            }
                        }
                    }
                    else ->
                        Runnable {
                            result.error("BAD_ARGS", "Wrong arguments", null)
                        }
                }
            // The reply is sent only when the handler runs it, not within this call.
            uiThreadHandler.post(replyRunnable)
        }
    }
}

/**
 * Null email becomes "", and lines may be an empty list. Price keys appear only for components
 * that exist: with shipping null, neither shipping key is present.
 */
private fun CheckoutCompletedEvent.toMap(): Map<String, Any?> {
    val order = orderDetails
    val map = mutableMapOf<String, Any?>()
    map["id"] = order.id
    map["email"] = order.email ?: ""
    if (order.cart.price.total != null) {
        map["total_price_amount"] = order.cart.price.total?.amount ?: 0.0
        map["total_price_currency"] = order.cart.price.total?.currencyCode ?: ""
    }
    if (order.cart.price.shipping != null) {
        map["shipping_price_amount"] = order.cart.price.shipping?.amount ?: 0.0
        map["shipping_price_currency"] = order.cart.price.shipping?.currencyCode ?: ""
    }

    // Null product or merchandise ids become "", so each line map always has all five keys.
    val lines = order.cart.lines.map { line ->
        mapOf(
            "price_amount" to (line.price.amount ?: 0.0),
            "price_currency" to (line.price.currencyCode ?: ""),
            "quantity" to line.quantity,
            "product_id" to (line.productId ?: ""),
            "variant_id" to (line.merchandiseId ?: ""),
        )
    }
    map["lines"] = lines

    return map
}

/**
 * Every key is always present: a missing name or timestamp gives "", and a missing checkout total
 * gives 0.0.
 */
private fun StandardPixelEvent.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    map["name"] = name ?: ""
    map["timestamp"] = timestamp ?: ""
    // Checkout total comes from checkout blob if present.
    val total = data?.checkout?.totalPrice?.amount ?: 0.0
    map["checkout_total"] = total
    return map
}

private fun CustomPixelEvent.toMap(): Map<String, Any?>? {
    val map = mutableMapOf<String, Any?>()
    // A null name makes the caller drop the event, so a null map is never sent.
    if (name == null) return null
    map["name"] = name ?: ""
    map["timestamp"] = timestamp ?: ""
    return map
}

/** Parses strings like `#RRGGBB` or `#AARRGGBB` to a CheckoutSheetKit Color, or null if invalid. */
private fun parseColor(hex: String): Color? {
    return try {
        // The "#" is optional, so "d9253d" is parsed as "#d9253d".
        val color = android.graphics.Color.parseColor(if (hex.startsWith("#")) hex else "#$hex")
        Color.SRGB(color)
    } catch (_: Exception) {
        // Any parse failure yields null, so the default colors are kept.
        null
    }
}
