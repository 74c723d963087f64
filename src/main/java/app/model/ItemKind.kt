package app.model

/**
 * Plain internal tag with no string code; ordinals follow declaration order.
 */
internal enum class ItemKind { DEFAULT, AD, CUSTOM_AD }
