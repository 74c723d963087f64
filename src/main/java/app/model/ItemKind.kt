/*
 * Three item kinds, default, ad or custom ad, with no string values.
 */
package app.model

enum class ItemKind { DEFAULT, AD, CUSTOM_AD }
