// A plain stand-in for Checkout Sheet Kit's completed-checkout event (not the real kit).
package com.shopify.checkoutsheetkit.lifecycleevents

data class CheckoutCompletedEvent(val orderDetails: OrderDetails)

/**
 * Carries fewer fields than the kit's OrderDetails, which also holds addresses, deliveries,
 * payment methods and a phone.
 */
data class OrderDetails(val id: String, val email: String?, val cart: CartInfo)

data class CartInfo(val lines: List<CartLine>, val price: Price)

data class Price(val total: Money? = null, val shipping: Money? = null)

data class CartLine(val price: Money, val quantity: Int, val productId: String?, val merchandiseId: String?)

data class Money(val amount: Double?, val currencyCode: String?)
