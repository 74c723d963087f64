/*
 * Composes Storefront.QueryRootQuery objects by nesting builder lambdas, one root call per
 * function. Shared field shapes for money, images, mailing addresses, discounts and products come
 * from ProductQueries helpers, so changing one helper changes the output of every builder that
 * calls it. Parameters flow straight into argument lambdas, with two exceptions: product ids given
 * as strings pass through ShopContextHelper.decodeGlobalId, and collection filters pass through
 * ProductFilterParser.parseFilters. The functions keep no state, share nothing between calls and
 * need no particular call order.
 */
package app.storefront

import org.json.JSONException
import com.shopify.buy3.Storefront
import app.storefront.ShopContextHelper
import com.shopify.graphql.support.ID

/**
 * Stateless query builders. Each companion function only composes a query from its arguments. All
 * but productOptionNamesQuery convert the nullable contextCodes map through ShopContextHelper.buildContextInputs, so a
 * null map reaches that helper unchanged.
 */
class StorefrontQueries {
    /**
     * The functions live in the companion, so callers reach them as StorefrontQueries.name(...)
     * without creating an instance, and the companion holds no fields.
     */
    companion object {

        /**
         * Calls f, i, g and h on the shop selection. Each call gets a lambda that selects the same
         * three members, f, e and g, of its entry. Because the four blocks are identical, a change
         * meant for all entries has to be made in each of them.
         */
        fun shopPoliciesQuery(contextCodes: Map<String, *>?): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.B { shop ->
                    shop
                        .f { entry ->
                            entry.f()
                            entry.e()
                            entry.g()
                        }
                        .i { entry ->
                            entry.f()
                            entry.e()
                            entry.g()
                        }
                        .g { entry ->
                            entry.f()
                            entry.e()
                            entry.g()
                        }
                        .h { entry ->
                            entry.f()
                            entry.e()
                            entry.g()
                        }
                }
            }

        /**
         * The token string is passed unchanged to root.t. The chain then descends through edges to
         * each node and selects three money blocks through addMoneyFields. It also adds discount
         * applications, fulfillments, discount allocations, a mailing address and line items,
         * reusing the shared ProductQueries helpers at each level.
         */
        fun customerOrdersQuery(customerAccessToken: String, contextCodes: Map<String, *>?): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.t(customerAccessToken) { customer ->
                    customer.p({ args ->
                        args.c(100)
                        args.d(true)
                        // The sort key is fixed to OrderSortKeys.PROCESSED_AT and d always gets
                        // true, so only customerAccessToken and contextCodes vary between calls to
                        // this builder.
                        args.e(Storefront.OrderSortKeys.PROCESSED_AT)
                    }) { orders ->
                        orders.e { edge ->
                            edge.e { order ->
                                order.m().n().o().h().r()
                                    .v { money -> ProductQueries.addMoneyFields(money) }
                                    .u { money -> ProductQueries.addMoneyFields(money) }
                                    .s { money -> ProductQueries.addMoneyFields(money) }
                                    .i({ args -> args.c(20) }) { applications ->
                                        applications.e { applicationEdge ->
                                            applicationEdge.e { applicationNode ->
                                                applicationNode.e()
                                                // The shared discount-application fields are added
                                                // beside applicationNode.e. The j block that follows
                                                // adds its own selections: e through addMoneyFields,
                                                // and f selecting only e.
                                                ProductQueries.addDiscountApplicationFields(applicationNode)
                                                applicationNode.j { pricingValue ->
                                                    pricingValue
                                                        .e { money -> ProductQueries.addMoneyFields(money) }
                                                        .f { detail -> detail.e() }
                                                }
                                            }
                                        }
                                    }
                                    .j()
                                    .k()
                                    .t({ args -> args.c(10) }) { fulfillment ->
                                        fulfillment.f().g({ args -> args.c(5) }) { item -> item.e() }
                                    }
                                    .q { allocation -> ProductQueries.addDiscountAllocationFields(allocation) }
                                    .p { address -> ProductQueries.addMailingAddressFields(address) }
                                    .l({ args -> args.c(250) }) { items ->
                                        items.e { itemEdge ->
                                            itemEdge.e { item ->
                                                item.i()
                                                    .j { variant ->
                                                        variant.p()
                                                            .k { product ->
                                                                product.y()
                                                                // Here c receives 1, and each edge node goes to
                                                                // addImageFields. The variant level also has its own
                                                                // h block with addImageFields, so one line item can
                                                                // carry two image selections built by the same
                                                                // helper.
                                                                product.p({ args -> args.c(1) }) { media ->
                                                                    media.e { mediaEdge ->
                                                                        mediaEdge.e { image ->
                                                                            ProductQueries.addImageFields(image)
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            .h { image -> ProductQueries.addImageFields(image) }
                                                            .m { option ->
                                                                option.e()
                                                                option.f()
                                                            }
                                                    }
                                                    .g { money -> ProductQueries.addMoneyFields(money) }
                                                    .f { money -> ProductQueries.addMoneyFields(money) }
                                                    .e { allocation -> ProductQueries.addDiscountAllocationFields(allocation) }
                                                    .h()
                                            }
                                        }
                                    }
                            }
                        }
                    }
                }
            }

        /**
         * addMailingAddressFields is applied twice: once to the single k selection and once to
         * every edge node of the j connection, which gets 100 in c. Both therefore come back in
         * one address shape, and editing that helper changes both call sites at once.
         */
        fun customerAddressesQuery(customerAccessToken: String, contextCodes: Map<String, *>?): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.t(customerAccessToken) { customer ->
                    customer
                        .k { address -> ProductQueries.addMailingAddressFields(address) }
                        .j({ args -> args.c(100) }) { addresses ->
                            addresses.e { edge ->
                                edge.e { address -> ProductQueries.addMailingAddressFields(address) }
                            }
                        }
                }
            }

        /**
         * The returned items always go through addBasicProductFields with tags. There is no
         * basicFieldsOnly switch here, so this builder cannot request the fuller addProductFields
         * set.
         */
        fun complementaryProductsQuery(
            productId: String,
            contextCodes: Map<String, *>?,
            tags: List<Map<*, *>>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.z({ args ->
                    args.d(ShopContextHelper.decodeGlobalId(productId))
                    // This is the only difference from relatedProductsQuery. The product id is a
                    // plain string converted by ShopContextHelper.decodeGlobalId, not an ID like the
                    // id-list builders take.
                    args.c(Storefront.ProductRecommendationIntent.COMPLEMENTARY)
                }) { product ->
                    ProductQueries.addBasicProductFields(product, tags)
                }
            }

        /**
         * Apart from the RELATED constant passed to args.c, this body matches
         * complementaryProductsQuery line for line. That includes the decoded id and the basic
         * field set.
         */
        fun relatedProductsQuery(
            productId: String,
            contextCodes: Map<String, *>?,
            tags: List<Map<*, *>>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.z({ args ->
                    args.d(ShopContextHelper.decodeGlobalId(productId))
                    args.c(Storefront.ProductRecommendationIntent.RELATED)
                }) { product ->
                    ProductQueries.addBasicProductFields(product, tags)
                }
            }

        /**
         * basicFieldsOnly chooses the field set. When it is false, the full set is used and
         * includeSellingPlans and variantMetafieldIds apply. When it is true, those two arguments are ignored
         * and only tags reach the builder. The same rule holds in the other builders that take
         * basicFieldsOnly.
         */
        fun productsByIdsQuery(
            ids: List<ID>,
            contextCodes: Map<String, *>?,
            basicFieldsOnly: Boolean,
            includeSellingPlans: Boolean,
            tags: List<Map<*, *>>?,
            variantMetafieldIds: List<Map<*, *>>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.w(ids) { node ->
                    node.f { product ->
                        if (!basicFieldsOnly) {
                            ProductQueries.addProductFields(product, includeSellingPlans, tags, variantMetafieldIds)
                        } else {
                            // Example: ids of two products with basicFieldsOnly = true and
                            // includeSellingPlans = true reach this branch, and
                            // includeSellingPlans is dropped for both products.
                            ProductQueries.addBasicProductFields(product, tags)
                        }
                    }
                }
            }

        /**
         * The variant id goes to root.v, and the product branch runs inside node.g and then
         * variant.k. No member is selected at the variant level itself; only the nested product
         * gets fields.
         */
        fun productByVariantIdQuery(
            variantId: ID,
            contextCodes: Map<String, *>?,
            basicFieldsOnly: Boolean,
            includeSellingPlans: Boolean,
            tags: List<Map<*, *>>?,
            variantMetafieldIds: List<Map<*, *>>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.v(variantId) { node ->
                    node.g { variant ->
                        variant.k { product ->
                            if (!basicFieldsOnly) {
                                ProductQueries.addProductFields(product, includeSellingPlans, tags, variantMetafieldIds)
                            } else {
                                ProductQueries.addBasicProductFields(product, tags)
                            }
                        }
                    }
                }
            }

        /**
         * The handle string goes to args.c of root.y. productCollectionsQuery and
         * productOptionNamesQuery instead pass a decoded id to args.d of the same root.y. Whatever
         * variant data comes back depends entirely on addProductFields or addBasicProductFields,
         * because nothing in this body adds it directly.
         */
        fun productByHandleWithVariantsQuery(
            productHandle: String,
            contextCodes: Map<String, *>?,
            basicFieldsOnly: Boolean,
            includeSellingPlans: Boolean,
            tags: List<Map<*, *>>?,
            variantMetafieldIds: List<Map<*, *>>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.y({ args -> args.c(productHandle) }) { product ->
                    if (!basicFieldsOnly) {
                        ProductQueries.addProductFields(product, includeSellingPlans, tags, variantMetafieldIds)
                    } else {
                        ProductQueries.addBasicProductFields(product, tags)
                    }
                }
            }

        /**
         * Each node is narrowed with g, and only its f member is selected. No ProductQueries
         * helper is involved, so the result carries much less than productByVariantIdQuery does.
         */
        fun variantsByIdsQuery(
            variantIds: List<ID>,
            contextCodes: Map<String, *>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.w(variantIds) { node ->
                    node.g { variant -> variant.f() }
                }
            }

        /**
         * Only the e selection on each node is filled, using p, m and an n block through
         * addImageFields. The same chain appears in collectionByHandleQuery,
         * productCollectionsQuery and searchCollectionsQuery, so changing that shape means editing
         * all four.
         */
        fun nodesByIdsQuery(
            ids: List<ID>,
            contextCodes: Map<String, *>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.w(ids) { node ->
                    node.e { collection ->
                        collection.p().m().n { image -> ProductQueries.addImageFields(image) }
                    }
                }
            }

        @Throws(JSONException::class)
        fun collectionProductsQuery(
            collectionId: ID,
            count: Int,
            productFilters: List<Map<*, *>>?,
            sortKey: String?,
            sortReversed: Boolean?,
            endCursor: String?,
            basicFieldsOnly: Boolean,
            includeSellingPlans: Boolean,
            tags: List<Map<*, *>>?,
            variantMetafieldIds: List<Map<*, *>>?,
            contextCodes: Map<String, *>?,
        ): Storefront.QueryRootQuery {
            // An unknown sort key falls back to the collection's default order
            val sortKeyValue = Storefront.ProductCollectionSortKeys.d(sortKey) ?: Storefront.ProductCollectionSortKeys.COLLECTION_DEFAULT
            // A null sortReversed counts as false. The builder always receives a concrete
            // Boolean.
            val reverseValue = sortReversed ?: false
            // The parsed filters are copied into a fresh ArrayList once. The builder lambda
            // captures this list, not the caller's productFilters.
            val filterInputs = ArrayList(ProductFilterParser.parseFilters(productFilters))
            // sortKeyValue, reverseValue and filterInputs are all computed before this point. The
            // lambda only reads them.
            return Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.v(collectionId) { node ->
                    node.e { collection ->
                        collection.o({ args ->
                            args.e(count).d(filterInputs).f(reverseValue).g(sortKeyValue).c(endCursor)
                        }) { products ->
                            products
                                .g { pageInfo -> pageInfo.e() }
                                .e { edge ->
                                    edge.e()
                                    // The flag logic is the same as basicFieldsOnly's
                                    // elsewhere. When basicFieldsOnly is true, the basic
                                    // field set is used and includeSellingPlans and
                                    // variantMetafieldIds are ignored. productFilters only
                                    // feeds the filter arguments above, while
                                    // variantMetafieldIds only feeds field selection.
                                    edge.f { product ->
                                        if (!basicFieldsOnly) {
                                            ProductQueries.addProductFields(
                                                product,
                                                includeSellingPlans,
                                                tags,
                                                variantMetafieldIds,
                                            )
                                        } else {
                                            ProductQueries.addBasicProductFields(product, tags)
                                        }
                                    }
                                }
                        }
                    }
                }
            }
        }

        /**
         * The caller's cursor goes into c and 250 goes into e, the same slots
         * collectionProductsQuery fills with endCursor and count. No filters, sort or reverse flag
         * are set. Each edge selects only k and x on the product plus e on the edge itself.
         */
        fun collectionProductTagsQuery(
            collectionId: ID,
            cursor: String?,
            contextCodes: Map<String, *>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.v(collectionId) { node ->
                    node.e { collection ->
                        collection.o({ args ->
                            args.e(250)
                            // A null cursor is passed to c unchanged; this function does not
                            // replace it with any default.
                            args.c(cursor)
                        }) { products ->
                            products.e { edge ->
                                edge.f { product -> product.k().x() }.e()
                            }
                        }
                    }
                }
            }

        /**
         * The collection is looked up through root.r by passing collectionHandle to args.c, rather
         * than through root.v or root.w by ID as the other collection builders do.
         */
        fun collectionByHandleQuery(
            collectionHandle: String,
            contextCodes: Map<String, *>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.r({ args -> args.c(collectionHandle) }) { collection ->
                    collection.p().m().n { image -> ProductQueries.addImageFields(image) }
                }
            }

        /**
         * Passes 0 to e, the slot that carries count in collectionProductsQuery. Only the f block
         * of the products connection is selected, with e, f, g and nested h values. products.e is
         * never called, so no ProductQueries helper runs here.
         */
        fun collectionFiltersQuery(
            collectionId: ID,
            contextCodes: Map<String, *>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.v(collectionId) { node ->
                    node.e { collection ->
                        collection.o({ args -> args.e(0) }) { products ->
                            products.f { filter ->
                                filter.e().f().g().h { value -> value.f().e().g().h() }
                            }
                        }
                    }
                }
            }

        /**
         * Each id is read through node.e, and o gets a fixed 10 in e. Unlike
         * collectionProductsQuery, no cursor, filters, sort key or reverse flag are set, so the
         * caller cannot continue past what that first request returns.
         */
        fun collectionsByIdsQuery(
            collectionsIds: List<ID>,
            contextCodes: Map<String, *>?,
            basicFieldsOnly: Boolean,
            includeSellingPlans: Boolean,
            tags: List<Map<*, *>>?,
            variantMetafieldIds: List<Map<*, *>>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.w(collectionsIds) { node ->
                    node.e { collection ->
                        collection.o({ args -> args.e(10) }) { products ->
                            products
                                .g { pageInfo -> pageInfo.e() }
                                .e { edge ->
                                    edge.e()
                                    // Example: with basicFieldsOnly = false, includeSellingPlans =
                                    // true and two variantMetafieldIds entries, all three reach
                                    // addProductFields as given. With basicFieldsOnly = true, the
                                    // same edge uses addBasicProductFields(product, tags), and
                                    // both of the other arguments are dropped.
                                    edge.f { product ->
                                        if (!basicFieldsOnly) {
                                            ProductQueries.addProductFields(product, includeSellingPlans, tags, variantMetafieldIds)
                                        } else {
                                            ProductQueries.addBasicProductFields(product, tags)
                                        }
                                    }
                                }
                        }
                    }
                }
            }

        /**
         * productId is decoded before it reaches args.d of root.y. The product's l connection then
         * gets 50 in c, and its nodes are read through f with the shared p, m and addImageFields
         * chain.
         */
        fun productCollectionsQuery(
            productId: String,
            contextCodes: Map<String, *>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.y({ args -> args.d(ShopContextHelper.decodeGlobalId(productId)) }) { product ->
                    product.l({ args -> args.c(50) }) { collections ->
                        collections.f { collection ->
                            collection.p().m().n { image -> ProductQueries.addImageFields(image) }
                        }
                    }
                }
            }

        /**
         * pageSize goes to d, cursor to c and the query text to e. The sort is fixed to
         * ProductSortKeys.RELEVANCE in f, so unlike collectionProductsQuery callers cannot choose
         * a sort key or a reverse flag here.
         */
        fun searchProductsQuery(
            query: String,
            pageSize: Int,
            cursor: String?,
            basicFieldsOnly: Boolean,
            includeSellingPlans: Boolean,
            tags: List<Map<*, *>>?,
            variantMetafieldIds: List<Map<*, *>>?,
            contextCodes: Map<String, *>?,
        ): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.A({ args ->
                    args.d(pageSize)
                    // A null cursor passes straight into c. pageSize is forwarded without any
                    // bounds check, so 0 or a negative number reaches the query as given.
                    args.c(cursor)
                    args.f(Storefront.ProductSortKeys.RELEVANCE)
                    // The query string is passed through without trimming or an empty check.
                    args.e(query)
                }) { results ->
                    results.e { edge ->
                        edge.e()
                        // As in collectionProductsQuery, a true basicFieldsOnly selects
                        // the basic fields. variantMetafieldIds is used only for field selection and
                        // never as a search argument, so it has no effect in that branch.
                        edge.f { product ->
                            if (!basicFieldsOnly) {
                                ProductQueries.addProductFields(
                                    product,
                                    includeSellingPlans,
                                    tags,
                                    variantMetafieldIds,
                                )
                            } else {
                                ProductQueries.addBasicProductFields(product, tags)
                            }
                        }
                    }
                }
            }

        /**
         * Sets c to the fixed 10 and d to the query string, then maps each result node through the
         * same p, m and addImageFields chain as the other collection builders. There is no cursor
         * parameter, so paging beyond that fixed value is not possible through this function.
         */
        fun searchCollectionsQuery(query: String, contextCodes: Map<String, *>?): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.s({ args -> args.c(10).d(query) }) { results ->
                    results.e { collections ->
                        collections.e { collection ->
                            collection.p().m().n { image -> ProductQueries.addImageFields(image) }
                        }
                    }
                }
            }

        /**
         * The parameter order is contextCodes first and handle second, the reverse of
         * collectionByHandleQuery, so positional callers must follow it. The handle goes to
         * args.c, and the page selects g, f and e.
         */
        fun pageByHandleQuery(contextCodes: Map<String, *>?, handle: String): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.x({ args -> args.c(handle) }) { page ->
                    page.g().f().e()
                }
            }

        /**
         * Unlike every other builder, this one takes no contextCodes and uses Storefront.c. No query context
         * from ShopContextHelper is applied to it.
         */
        fun productOptionNamesQuery(productId: String): Storefront.QueryRootQuery =
            Storefront.c { root ->
                root.y({ args -> args.d(ShopContextHelper.decodeGlobalId(productId)) }) { product ->
                    product.t({ args -> args.c(100) }) { options -> options.e() }
                }
            }

        /**
         * Both e and f on root.u receive the same lambda written out twice rather than a shared
         * function. Each selects f and g, plus a nested e with e, f and g.
         */
        fun localizationQuery(contextCodes: Map<String, *>?): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.u { localization ->
                    localization.e { country ->
                        country.f().g().e { currency -> currency.e().f().g() }
                    }
                    // This block selects exactly the same fields as the one above. Change both
                    // together so the two countries come back in the same shape.
                    localization.f { country ->
                        country.f().g().e { currency -> currency.e().f().g() }
                    }
                }
            }

        /**
         * Uses root.B, the same root entry as shopPoliciesQuery, but selects only the e block on
         * the shop with its e, f and g members. The two builders therefore request different
         * members from one shop selection.
         */
        fun primaryDomainQuery(contextCodes: Map<String, *>?): Storefront.QueryRootQuery =
            Storefront.b(ShopContextHelper.buildContextInputs(contextCodes)) { root ->
                root.B { shop ->
                    shop.e { domain -> domain.e().f().g() }
                }
            }
    }
}
