// A plain stand-in for Shopify's Checkout Sheet Kit (com.shopify.checkoutsheetkit), which is not
// served. It is not the real kit: only the members this project's code calls. present() shows the
// checkout URL in a WebView inside a dialog; cancelling the dialog reports onCheckoutCanceled. The
// page sends no other events here: a test or example drives them through `presented`'s processor.
package com.shopify.checkoutsheetkit

import android.app.Dialog
import android.content.Context
import android.webkit.WebView
import androidx.activity.ComponentActivity
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent
import com.shopify.checkoutsheetkit.pixelevents.PixelEvent

sealed class Color {
    data class SRGB(val sRGB: Int) : Color()
}

data class Colors(val progressIndicator: Color = Color.SRGB(0xFF0B0B0B.toInt()))

sealed class ColorScheme {
    data class Light(val colors: Colors = Colors()) : ColorScheme()
}

class Configuration {
    var colorScheme: ColorScheme = ColorScheme.Light()
}

class CheckoutException(val errorDescription: String) : Exception(errorDescription)

abstract class DefaultCheckoutEventProcessor(val context: Context) {
    abstract fun onCheckoutCompleted(checkoutCompletedEvent: CheckoutCompletedEvent)
    abstract fun onCheckoutFailed(error: CheckoutException)
    abstract fun onCheckoutCanceled()
    open fun onWebPixelEvent(event: PixelEvent) {}
}

class CheckoutSheetKitDialog internal constructor(private val dialog: Dialog, val processor: DefaultCheckoutEventProcessor) {
    fun dismiss() = dialog.dismiss()
}

object ShopifyCheckoutSheetKit {
    val configuration = Configuration()

    /** The sheet presented last. */
    var presented: CheckoutSheetKitDialog? = null
        private set

    fun configure(block: (Configuration) -> Unit) = block(configuration)

    fun present(checkoutUrl: String, context: ComponentActivity, processor: DefaultCheckoutEventProcessor): CheckoutSheetKitDialog? {
        // The WebView keeps JavaScript off, which is its Android default, and present never reads
        // configuration, unlike the real kit, which runs the checkout page's scripts and themes
        // the sheet from colorScheme.
        val web = WebView(context)
        web.loadUrl(checkoutUrl)
        val dialog = Dialog(context)
        dialog.setContentView(web)
        dialog.setOnCancelListener { processor.onCheckoutCanceled() }
        dialog.show()
        return CheckoutSheetKitDialog(dialog, processor).also { presented = it }
    }
}
