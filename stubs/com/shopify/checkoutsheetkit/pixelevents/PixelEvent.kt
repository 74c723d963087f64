// A plain stand-in for Checkout Sheet Kit's web pixel events (not the real kit).
package com.shopify.checkoutsheetkit.pixelevents

sealed class PixelEvent {
    abstract val name: String?
    abstract val timestamp: String?
}

data class StandardPixelEvent(
    override val name: String?,
    override val timestamp: String?,
    val data: StandardPixelEventData?,
) : PixelEvent()

data class StandardPixelEventData(val checkout: Checkout?)

data class Checkout(val totalPrice: MoneyV2?)

data class MoneyV2(val amount: Double?, val currencyCode: String?)

data class CustomPixelEvent(override val name: String?, override val timestamp: String?) : PixelEvent()
