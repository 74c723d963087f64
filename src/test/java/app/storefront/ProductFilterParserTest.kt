/*
 * Checks how raw filter maps become filter inputs of the collection products query, by building
 * the query and reading its filters argument out of the query text.
 */
package app.storefront

import com.shopify.graphql.support.ID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Each check builds the query with only the filters varying and compares the text between filters:
 * and ,reverse:, which is the serialized filter list.
 */
class ProductFilterParserTest {
    /** The filters as they reach the collection products query. */
    private fun filtersSent(filters: List<Map<*, *>>?): String =
        StorefrontQueries.collectionProductsQuery(
            ID("gid://shopify/Collection/1"), 10, filters, null, null, null, true, false, null, null, null,
        ).toString().substringAfter("filters:").substringBefore(",reverse:")

    /**
     * A values entry is JSON text that carries the filter input under input.
     */
    private fun value(input: String) = JSONObject().put("input", input).toString()

    private fun values(id: String, vararg inputs: String) =
        mapOf("type" to "values", "id" to id, "values" to inputs.map { value(it) })

    @Test
    fun everyFilterKindBecomesItsInput() {
        val filters = listOf(
            mapOf("type" to "range", "id" to "filter.v.price", "min" to 5.0, "max" to 20.0),
            values("filter.p.product_type", """{"productType":"Shoes"}"""),
            values("filter.p.vendor", """{"productVendor":"Acme"}"""),
            values("filter.p.tag", """{"tag":"summer"}"""),
            values("filter.v.option.size", """{"variantOption":{"name":"Size","value":"M"}}"""),
            values("filter.p.m.custom.material", """{"productMetafield":{"namespace":"custom","key":"material","value":"wool"}}"""),
            values("filter.v.m.custom.fit", """{"variantMetafield":{"namespace":"custom","key":"fit","value":"slim"}}"""),
        )
        // The range becomes a price input written max before min, and each values entry becomes
        // the input it carries, with strings quoted.
        assertEquals(
            "[{price:{max:20.0,min:5.0}},{productType:\"Shoes\"},{productVendor:\"Acme\"},{tag:\"summer\"}," +
                "{variantOption:{name:\"Size\",value:\"M\"}}," +
                "{productMetafield:{namespace:\"custom\",key:\"material\",value:\"wool\"}}," +
                "{variantMetafield:{namespace:\"custom\",key:\"fit\",value:\"slim\"}}]",
            filtersSent(filters),
        )
    }

    @Test
    fun malformedEntriesAreSkipped() {
        val filters = listOf(
            mapOf("type" to "range", "id" to "filter.v.price", "min" to 5.0),
            mapOf("type" to "range", "id" to "filter.v.weight", "min" to 1.0, "max" to 2.0),
            mapOf("type" to "values", "id" to "filter.p.unknown", "values" to listOf(value("""{"tag":"x"}"""))),
            mapOf("type" to "values", "id" to "filter.p.tag", "values" to listOf(42, value("""{"tag":3}"""), value("""{"tag":"ok"}"""))),
            values("filter.v.option.color", """{"variantOption":"red"}"""),
        )
        assertEquals("[{tag:\"ok\"}]", filtersSent(filters))
        // No filters at all still give an empty list.
        assertEquals("[]", filtersSent(null))
    }
}
