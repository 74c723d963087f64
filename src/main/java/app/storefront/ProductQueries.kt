/*
 * Builds Shopify Storefront field selections. Each method appends fields to the query builder it
 * is given, in place, and returns nothing. Helpers for money, images, addresses and discounts are
 * reused by the two product builders, which differ in how much of a product they select and in
 * optional selling plans and metafields. Metafield references can hold products, and those get the
 * basic selection with no metafields, so the nesting stops one level down.
 */
package app.storefront

import com.shopify.buy3.Storefront

/**
 * Field selections shared by the query builders. Each selects the fields StorefrontMaps reads from
 * the answer: the basic set for productSummaryMap, the full set for productMap.
 */
class ProductQueries {
    companion object {
        /**
         * Every price here is selected through this helper as an amount plus a currency code. That
         * covers compare-at prices, discount allocations and fixed price adjustments.
         */
        fun addMoneyFields(money: Storefront.MoneyV2Query) {
            money.amount().currencyCode()
        }

        /**
         * Used for product and media images; swatch, preview and reference images select only url
         * instead.
         */
        fun addImageFields(image: Storefront.ImageQuery) {
            image.id().url().width().height()
        }

        /**
         * Selects the postal parts of an address together with the names, company and phone.
         */
        fun addMailingAddressFields(address: Storefront.MailingAddressQuery) {
            address.address1().address2().city().company().country().countryCodeV2()
                .firstName().lastName().phone().province().provinceCode().zip()
        }

        /** Selects a discount allocation: its amount and the application it comes from. */
        fun addDiscountAllocationFields(allocation: Storefront.DiscountAllocationQuery) {
            allocation.allocatedAmount { addMoneyFields(it) }.discountApplication { addDiscountApplicationFields(it) }
        }

        /** Selects what names a discount application: the code, or the title of the other kinds. */
        fun addDiscountApplicationFields(application: Storefront.DiscountApplicationQuery) {
            application.onDiscountCodeApplication { it.code() }
                .onManualDiscountApplication { it.title() }
                .onScriptDiscountApplication { it.title() }
                .onAutomaticDiscountApplication { it.title() }
        }

        /**
         * A null metafieldIds selects no metafields; addReferenceFields passes null for every
         * product it reaches.
         */
        fun addBasicProductFields(product: Storefront.ProductQuery, metafieldIds: List<Map<*, *>>?) {
            // The arguments given to c here are 1, 1 and 100, against 250 and 100 in
            // addProductFields. Variants select only price, compare-at price and available
            // quantity.
            product.y().k().x().handle().vendor().createdAt()
                .p({ it.c(1) }) { images -> images.e { edge -> edge.e { addImageFields(it) } } }
                .variants({ it.c(1) }) { variants ->
                    variants.e { edge ->
                        edge.e { variant ->
                            variant.price { addMoneyFields(it) }.compareAtPrice { addMoneyFields(it) }.quantityAvailable()
                        }
                    }
                }
                .t({ it.c(100) }) { option -> option.e().optionValues { it.name() } }
            if (metafieldIds != null) product.metafields(identifiers(metafieldIds)) { addMetafieldFields(it) }
        }

        fun addProductFields(
            product: Storefront.ProductQuery,
            withSellingPlans: Boolean,
            productMetafields: List<Map<*, *>>?,
            variantMetafields: List<Map<*, *>>?,
        ) {
            // Adds the online store url, product type and description HTML. It also selects image
            // and video media, option values with swatches and first selectable variant, and a
            // much wider set of variant fields than the basic builder.
            product.y().k().x().handle().vendor().createdAt().onlineStoreUrl().productType().descriptionHtml()
                .p({ it.c(250) }) { images -> images.e { edge -> edge.e { addImageFields(it) } } }
                .media({ it.c(250) }) { media ->
                    media.e { edge ->
                        edge.e { item ->
                            item.mediaContentType()
                                .onMediaImage { image -> image.image { addImageFields(it) } }
                                .onVideo { video -> video.sources { it.url().width().height() } }
                        }
                    }
                }
                .t({ it.c(100) }) { option ->
                    option.e().optionValues { value ->
                        value.name().firstSelectableVariant { }
                            .swatch { swatch ->
                                swatch.color().image { media -> media.onMediaImage { image -> image.image { it.url() } } }
                            }
                    }
                }
                .variants({ it.c(250) }) { variants ->
                    variants.e { edge ->
                        edge.e { variant ->
                            variant.p().f().sku().weight().weightUnit().quantityAvailable()
                                .price { addMoneyFields(it) }
                                .compareAtPrice { addMoneyFields(it) }
                                .m { option -> option.e().f() }
                                .h { image -> image.id() }
                            // When withSellingPlans is true, selling plans are selected in two
                            // places: per variant allocation here and per product group below,
                            // both through addSellingPlanFields. false leaves out both, along with
                            // requiresSellingPlan.
                            if (withSellingPlans) {
                                variant.sellingPlanAllocations({ it.c(250) }) { allocations ->
                                    allocations.e { allocation ->
                                        allocation.e { it.sellingPlan { plan -> addSellingPlanFields(plan) } }
                                    }
                                }
                            }
                            if (variantMetafields != null) {
                                variant.metafields(identifiers(variantMetafields)) { addMetafieldFields(it) }
                            }
                        }
                    }
                }
            if (withSellingPlans) {
                product.requiresSellingPlan().sellingPlanGroups({ it.c(250) }) { groups ->
                    groups.e { edge ->
                        edge.e { group ->
                            group.appName().name().sellingPlans({ it.c(250) }) { plans ->
                                plans.e { planEdge -> planEdge.e { addSellingPlanFields(it) } }
                            }
                        }
                    }
                }
            }
            if (productMetafields != null) product.metafields(identifiers(productMetafields)) { addMetafieldFields(it) }
        }

        /**
         * Each map must hold string values under namespace and key; a missing entry or another
         * value type makes the cast throw and aborts the whole selection.
         */
        private fun identifiers(metafields: List<Map<*, *>>): List<Storefront.HasMetafieldsIdentifier> =
            metafields.map { Storefront.HasMetafieldsIdentifier(it["namespace"] as String, it["key"] as String) }

        /**
         * Selects both the single reference and the references list, and resolves each through
         * addReferenceFields.
         */
        private fun addMetafieldFields(metafield: Storefront.MetafieldQuery) {
            metafield.namespace().key().description().type().value()
                .reference { addReferenceFields(it) }
                .references({ it.c(250) }) { references -> references.nodes { addReferenceFields(it) } }
        }

        /**
         * Files, images and videos give alt text, previews and urls. A product gets
         * addBasicProductFields with null, so its own metafields, and any products those could
         * reference, are never selected.
         */
        private fun addReferenceFields(reference: Storefront.MetafieldReferenceQuery) {
            reference
                .onGenericFile { file -> file.alt().mimeType().url().previewImage { it.url() } }
                .onMediaImage { image -> image.alt().previewImage { it.url() }.image { it.url() } }
                .onVideo { video -> video.alt().previewImage { it.url() }.sources { it.url() } }
                .onProduct { addBasicProductFields(it, null) }
        }

        /**
         * Three kinds of price adjustment are handled: fixed amount and fixed price select money,
         * and percentage selects only the number.
         */
        private fun addSellingPlanFields(plan: Storefront.SellingPlanQuery) {
            plan.name().description().recurringDeliveries()
                .options { option -> option.e().f() }
                .priceAdjustments { adjustment ->
                    adjustment.orderCount().adjustmentValue { value ->
                        value.onSellingPlanFixedAmountPriceAdjustment { it.adjustmentAmount { money -> addMoneyFields(money) } }
                            .onSellingPlanFixedPriceAdjustment { it.price { money -> addMoneyFields(money) } }
                            .onSellingPlanPercentagePriceAdjustment { it.adjustmentPercentage() }
                    }
                }
        }
    }
}
