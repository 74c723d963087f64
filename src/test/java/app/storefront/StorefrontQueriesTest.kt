package app.storefront

import com.shopify.graphql.support.ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StorefrontQueriesTest {
    private val collection = ID("gid://shopify/Collection/1")
    private val address = ID("gid://shopify/MailingAddress/2")
    private val basicProduct = "id,title,availableForSale,tags,handle,vendor,createdAt," +
        "images(first:1){edges{node{id,url,width,height}}}," +
        "variants(first:1){edges{node{id,price{amount,currencyCode},compareAtPrice{amount,currencyCode},quantityAvailable}}}," +
        "options(first:100){id,name,optionValues{id,name}}"

    @Test
    fun productSearchSendsTextPageAndContext() {
        val query = StorefrontQueries.searchProductsQuery(
            "shoe", 5, "c1", true, false, null, null, mapOf("language_code" to "fr", "country_code" to "FR"),
        )
        assertEquals(
            "query @inContext(country:FR,language:FR){products(first:5,after:\"c1\",sortKey:RELEVANCE,query:\"shoe\")" +
                "{edges{cursor,node{$basicProduct}}}}",
            query.toString(),
        )
    }

    @Test
    fun fullProductFieldsFollowSellingPlanAndMetafieldSwitches() {
        val metafields = listOf(mapOf("namespace" to "custom", "key" to "care"))
        val full = StorefrontQueries.productByHandleWithVariantsQuery("hat", null, false, true, metafields, null).toString()
        assertTrue(full.startsWith("query{product(handle:\"hat\"){id,title,availableForSale,tags,handle,vendor,createdAt,onlineStoreUrl,productType,descriptionHtml,"))
        assertTrue(full.contains("requiresSellingPlan,sellingPlanGroups(first:250)"))
        assertTrue(full.contains("sellingPlanAllocations(first:250)"))
        assertEquals(1, Regex("metafields\\(identifiers:\\[\\{namespace:\"custom\",key:\"care\"\\}\\]\\)").findAll(full).count())

        val plain = StorefrontQueries.productByHandleWithVariantsQuery("hat", null, false, false, null, metafields).toString()
        assertFalse(plain.contains("sellingPlan"))
        assertTrue(plain.contains("image{id},metafields(identifiers:[{namespace:\"custom\",key:\"care\"}])"))
    }

    @Test
    fun customerOrdersSelectWhatTheOrderMapReads() {
        val query = StorefrontQueries.customerCartQuery("tok", null).toString()
        assertTrue(query.startsWith("query{customer(customerAccessToken:\"tok\"){orders(first:100,reverse:true,sortKey:PROCESSED_AT){edges{node{id,name,orderNumber,processedAt,currencyCode,statusUrl,"))
        listOf(
            "totalShippingPrice{amount,currencyCode}", "totalPrice{amount,currencyCode}", "fulfillmentStatus",
            "successfulFulfillments(first:10){trackingCompany,trackingInfo(first:5){url}}",
            "shippingDiscountAllocations{allocatedAmount{amount,currencyCode},discountApplication{__typename,... on DiscountCodeApplication{code}",
            "shippingAddress{id,address1,address2,city,company,country,countryCodeV2,firstName,lastName,phone,province,provinceCode,zip}",
            "lineItems(first:250){edges{node{title,variant{id,title,product{id,title,images(first:1)",
            "image{id,url,width,height},selectedOptions{name,value}},originalTotalPrice{amount,currencyCode}",
        ).forEach { assertTrue(it, query.contains(it)) }
    }

    @Test
    fun collectionQueriesSelectProductsFiltersAndTags() {
        assertTrue(
            StorefrontQueries.collectionProductsQuery(collection, 3, null, "BOGUS", null, "cur", true, false, null, null, null)
                .toString().contains("... on Collection{id,products(first:3,filters:[],reverse:false,sortKey:COLLECTION_DEFAULT,after:\"cur\"){pageInfo{hasNextPage},edges{cursor,node{$basicProduct}}}}"),
        )
        assertTrue(
            StorefrontQueries.collectionProductsQuery(collection, 3, null, "PRICE", true, null, true, false, null, null, null)
                .toString().contains("products(first:3,filters:[],reverse:true,sortKey:PRICE)"),
        )
        assertEquals(
            "query{node(id:\"gid://shopify/Collection/1\"){__typename,id,... on Collection{id,products(first:0){filters{id,label,type,values{id,count,input,label}}}}}}",
            StorefrontQueries.collectionByIdQuery(collection, null).toString(),
        )
        assertEquals(
            "query{node(id:\"gid://shopify/Collection/1\"){__typename,id,... on Collection{id,products(first:250,after:\"c\"){edges{node{id,availableForSale,tags},cursor}}}}}",
            StorefrontQueries.collectionMenuQuery(collection, "c", null).toString(),
        )
        assertEquals(
            "query{collections(first:10,query:\"summer\"){edges{node{id,title,handle,image{id,url,width,height}}}}}",
            StorefrontQueries.predictiveSearchQuery("summer", null).toString(),
        )
    }

    @Test
    fun shopQueriesSelectPoliciesLocalizationDomainAndPage() {
        val policy = "{id,title,body,url}"
        assertEquals(
            "query{shop{privacyPolicy$policy,termsOfService$policy,refundPolicy$policy,shippingPolicy$policy}}",
            StorefrontQueries.siteSettingsQuery(null).toString(),
        )
        val country = "{isoCode,name,currency{isoCode,name,symbol}}"
        assertEquals("query{localization{availableCountries$country,country$country}}", StorefrontQueries.shopInfoQuery(null).toString())
        assertEquals("query{shop{primaryDomain{host,sslEnabled,url}}}", StorefrontQueries.shopLocalesQuery(null).toString())
        assertEquals("query{page(handle:\"faq\"){id,title,handle,body}}", StorefrontQueries.productByHandleQuery(null, "faq").toString())
        assertEquals(
            "query{product(id:\"gid://shopify/Product/1\"){id,options(first:100){id,name}}}",
            StorefrontQueries.productQuery("Z2lkOi8vc2hvcGlmeS9Qcm9kdWN0LzE=").toString(),
        )
    }

    @Test
    fun addressMutationsSendTokenIdsAndFields() {
        val fields = "{id,address1,address2,city,company,country,countryCodeV2,firstName,lastName,phone,province,provinceCode,zip}"
        assertEquals(
            "mutation @inContext(country:DE){customerAddressUpdate(customerAccessToken:\"tok\",id:\"gid://shopify/MailingAddress/2\"," +
                "address:{city:\"Berlin\",country:\"DE\",zip:\"10115\",province:null,address1:\"Main 1\",firstName:\"Ada\"," +
                "lastName:\"Lovelace\",company:null,address2:null,phone:\"+49\"}){customerAddress$fields,customerUserErrors{field,message}}}",
            CustomerAddressMutations.updateAddressByIdMutation(
                "tok", address, "Ada", "Lovelace", null, "Main 1", null, "Berlin", "DE", null, "10115", "+49",
                mapOf("country_code" to "de"),
            ).toString(),
        )
        assertTrue(
            CustomerAddressMutations.updateAddressMutation("tok", "Ada", null, null, null, null, null, null, null, null, null, null)
                .toString().startsWith("mutation{customerAddressCreate(customerAccessToken:\"tok\",address:{city:null,"),
        )
        assertEquals(
            "mutation{customerAddressDelete(customerAccessToken:\"tok\",id:\"gid://shopify/MailingAddress/2\"){customerUserErrors{field,message}}}",
            CustomerAddressMutations.deleteAddressMutation("tok", address, null).toString(),
        )
        assertEquals(
            "mutation{customerDefaultAddressUpdate(addressId:\"gid://shopify/MailingAddress/2\",customerAccessToken:\"tok\"){customerUserErrors{field,message}}}",
            CustomerAddressMutations.setDefaultAddressMutation("tok", address, null).toString(),
        )
    }
}
