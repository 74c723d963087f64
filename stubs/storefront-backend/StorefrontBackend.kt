// A small working stand-in for the Shopify Storefront API backend, which cannot be had here. It is
// not Shopify's service: it answers the GraphQL text that the buy3 stand-in's client posts, over
// HTTP on 127.0.0.1, from the shop data file beside it (shop.json), and keeps what mutations change
// while it runs. Start: see README ("Stand-ins").
package storefront.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID

/** A field (name, arguments, sub-selection) or, when [onType] is set, an inline fragment. */
class Selection(val name: String, val args: Map<String, Any?>, val children: List<Selection>, val onType: String? = null)

class Operation(val kind: String, val directives: Map<String, Map<String, Any?>>, val selections: List<Selection>)

/** Reads one GraphQL operation: fields, arguments with literal values, inline fragments, directives. */
class Parser(private val text: String) {
    private var pos = 0

    /**
     * An operation name after the kind word, as in "query Products { ... }", makes selectionSet's
     * expect('{') throw here, while the Storefront API accepts named operations.
     */
    fun operation(): Operation {
        var kind = "query"
        if (!peek('{')) {
            kind = name()
        }
        val directives = mutableMapOf<String, Map<String, Any?>>()
        while (peek('@')) {
            pos++
            directives[name()] = if (peek('(')) arguments() else emptyMap()
        }
        return Operation(kind, directives, selectionSet())
    }

    private fun selectionSet(): List<Selection> {
        expect('{')
        val out = mutableListOf<Selection>()
        while (!peek('}')) {
            if (text.startsWith("...", pos)) {
                pos += 3
                // Only inline fragments are read here; a named spread such as "...Details" throws,
                // though the Storefront API accepts named fragments.
                require(name() == "on") { "only inline fragments are supported" }
                val type = name()
                out += Selection("", emptyMap(), selectionSet(), type)
            } else {
                val field = name()
                val args = if (peek('(')) arguments() else emptyMap()
                out += Selection(field, args, if (peek('{')) selectionSet() else emptyList())
            }
        }
        expect('}')
        return out
    }

    private fun arguments(): Map<String, Any?> {
        expect('(')
        val out = linkedMapOf<String, Any?>()
        while (!peek(')')) {
            val key = name()
            expect(':')
            out[key] = value()
        }
        expect(')')
        return out
    }

    /**
     * Only literal values are read: a "$variable" makes name() throw, whereas the Storefront API
     * takes variables sent beside the query.
     */
    private fun value(): Any? {
        skip()
        val c = text[pos]
        return when {
            c == '"' -> string()
            c == '[' -> {
                pos++
                val list = mutableListOf<Any?>()
                while (!peek(']')) list += value()
                expect(']')
                list
            }
            c == '{' -> {
                pos++
                val map = linkedMapOf<String, Any?>()
                while (!peek('}')) {
                    val key = name()
                    expect(':')
                    map[key] = value()
                }
                expect('}')
                map
            }
            c == '-' || c.isDigit() -> {
                val start = pos
                while (pos < text.length && (text[pos].isDigit() || text[pos] in "-+.eE")) pos++
                val number = text.substring(start, pos)
                if (number.any { it in ".eE" }) number.toDouble() else number.toLong()
            }
            else -> when (val n = name()) {
                "true" -> true
                "false" -> false
                "null" -> null
                else -> n // an enum value
            }
        }
    }

    private fun string(): String {
        pos++
        val sb = StringBuilder()
        while (text[pos] != '"') {
            var c = text[pos++]
            if (c == '\\') {
                c = text[pos++]
                when (c) {
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    'u' -> { sb.append(text.substring(pos, pos + 4).toInt(16).toChar()); pos += 4 }
                    else -> sb.append(c)
                }
            } else sb.append(c)
        }
        pos++
        return sb.toString()
    }

    private fun name(): String {
        skip()
        val start = pos
        while (pos < text.length && (text[pos].isLetterOrDigit() || text[pos] == '_')) pos++
        require(pos > start) { "name expected at $start" }
        return text.substring(start, pos)
    }

    /**
     * Only whitespace and commas are skipped, so a "#" comment, which GraphQL and the Storefront
     * API allow, ends in a parse error here.
     */
    private fun skip() {
        while (pos < text.length) {
            when {
                text[pos].isWhitespace() || text[pos] == ',' -> pos++
                else -> return
            }
        }
    }

    private fun peek(c: Char): Boolean { skip(); return pos < text.length && text[pos] == c }

    private fun expect(c: Char) { require(peek(c)) { "'$c' expected at $pos" }; pos++ }
}

class StorefrontBackend(dataFile: File = File(DEFAULT_DATA)) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val nodes = mutableMapOf<String, JsonObject>()
    private val customers = data.getAsJsonArray("customers").map { it.asJsonObject }.toMutableList()
    private val tokens = mutableMapOf<String, Pair<JsonObject, Instant>>()
    private var counter = 1000
    private var language: String? = null
    private var country: String? = null
    private var server: HttpServer? = null

    /** Password recovery requests received, by email, in order. */
    val recoveryRequests = mutableListOf<String>()

    init {
        for (p in list(data, "products")) {
            index(p, "Product")
            list(p, "variants").forEach { index(it, "ProductVariant"); it.addProperty("productId", str(p, "id")) }
            list(p, "media").forEach { index(it, str(it, "__typename")!!) }
            tag(list(p, "options"), "ProductOption")
            tag(list(p, "sellingPlanGroups"), "SellingPlanGroup")
            tag(list(p, "metafields") + list(p, "variants").flatMap { list(it, "metafields") }, "Metafield")
        }
        list(data, "collections").forEach { index(it, "Collection") }
        list(data, "pages").forEach { index(it, "Page") }
        list(data, "files").forEach { index(it, str(it, "__typename")!!) }
        for (c in customers) {
            c.addProperty("__typename", "Customer")
            list(c, "orders").forEach { tag(list(it, "lineItems"), "OrderLineItem"); tag(list(it, "successfulFulfillments"), "Fulfillment") }
            list(c, "addresses").forEach { index(it, "MailingAddress") }
            list(c, "orders").forEach { index(it, "Order") }
        }
    }

    /** Serves POST /api/<version>/graphql.json on 127.0.0.1; returns the port (0 picks a free one). */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/api/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val token = exchange.requestHeaders.getFirst("X-Shopify-Storefront-Access-Token")
            val (status, answer) = when {
                exchange.requestMethod != "POST" || !exchange.requestURI.path.endsWith("/graphql.json") -> 404 to error("Not found")
                token != str(data, "storefrontAccessToken") -> 401 to error("Invalid Storefront access token")
                else -> 200 to answer(body)
            }
            val bytes = answer.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The JSON answer ({data} or {errors}) to one operation's text. */
    @Synchronized
    fun answer(query: String): JsonObject = try {
        // The body is parsed as bare GraphQL text; a JSON body carrying query and variables, which
        // the Storefront API accepts, fails at the first quote here.
        val operation = Parser(query).operation()
        val context = operation.directives["inContext"]
        language = context?.get("language") as String?
        country = context?.get("country") as String?
        val root = JsonObject().apply { addProperty("__typename", if (operation.kind == "mutation") "Mutation" else "QueryRoot") }
        JsonObject().apply { add("data", select(root, operation.selections)) }
    } catch (e: Exception) {
        error(e.message ?: e.toString())
    }

    private fun error(message: String) = JsonObject().apply {
        add("errors", JsonArray().apply { add(JsonObject().apply { addProperty("message", message) }) })
    }

    // ------------------------------------------------------------------ execution

    private fun select(value: JsonElement?, selections: List<Selection>): JsonElement = when {
        value == null || value.isJsonNull -> JsonNull.INSTANCE
        value.isJsonArray -> JsonArray().apply { value.asJsonArray.forEach { add(select(it, selections)) } }
        else -> JsonObject().also { fill(value.asJsonObject, selections, it) }
    }

    /**
     * Results are keyed by field name only; the parser reads no aliases, so "a: title" ends in a
     * parse error, unlike the Storefront API.
     */
    private fun fill(obj: JsonObject, selections: List<Selection>, out: JsonObject) {
        for (s in selections) {
            if (s.onType != null) {
                if (s.onType == typeOf(obj)) fill(obj, s.children, out)
                continue
            }
            val value = if (s.name == "__typename") JsonPrimitive(typeOf(obj)) else resolve(obj, s.name, s.args)
            val before = out.get(s.name)
            if (s.children.isNotEmpty() && before != null && before.isJsonObject && value != null && value.isJsonObject) {
                fill(value.asJsonObject, s.children, before.asJsonObject)
            } else {
                out.add(s.name, if (s.children.isEmpty()) value ?: JsonNull.INSTANCE else select(value, s.children))
            }
        }
    }

    private fun typeOf(obj: JsonObject) = str(obj, "__typename") ?: ""

    /**
     * Fields not listed here fall back to a stored property of the same name, so an unknown field
     * answers null and its arguments are ignored, where the Storefront API rejects fields and
     * arguments outside its schema.
     */
    private fun resolve(obj: JsonObject, field: String, args: Map<String, Any?>): JsonElement? {
        return when ("${typeOf(obj)}.$field") {
            "QueryRoot.shop" -> data.get("shop")
            "QueryRoot.localization" -> localization()
            "QueryRoot.node" -> node(args["id"])
            "QueryRoot.nodes" -> JsonArray().apply { (args["ids"] as List<*>).forEach { add(node(it) ?: JsonNull.INSTANCE) } }
            "QueryRoot.product" -> findBy("products", args)
            "QueryRoot.collection" -> findBy("collections", args)
            "QueryRoot.page" -> findBy("pages", args)
            "QueryRoot.products" -> connection(sortProducts(search(list(data, "products"), args["query"] as String?), args["sortKey"] as String?), args)
            "QueryRoot.collections" -> connection(
                list(data, "collections").filter { c -> (args["query"] as String?)?.let { text(c, "title").contains(it, true) } ?: true }, args,
            )
            "QueryRoot.productRecommendations" -> recommendations(node(args["productId"]), args["intent"] as String?)
            "QueryRoot.customer" -> customerFor(args["customerAccessToken"] as String?)
            "Product.availableForSale" -> JsonPrimitive(available(obj))
            "Product.images", "Product.media", "Product.variants", "Product.sellingPlanGroups" -> connection(list(obj, field), args)
            "Product.options", "Order.successfulFulfillments", "Fulfillment.trackingInfo" ->
                JsonArray().apply { list(obj, field).take(first(args) ?: Int.MAX_VALUE).forEach { add(it) } }
            "Product.collections" -> connection(list(data, "collections").filter { strings(it, "productIds").contains(str(obj, "id")) }, args)
            "Product.metafields", "ProductVariant.metafields" -> metafields(obj, args)
            "ProductOption.optionValues" -> optionValues(obj)
            "ProductVariant.product" -> node(str(obj, "productId"))
            "ProductVariant.image" -> list(node(str(obj, "productId"))!!, "images").firstOrNull { str(it, "id") == str(obj, "imageId") }
            "ProductVariant.sellingPlanAllocations" -> connection(
                list(node(str(obj, "productId"))!!, "sellingPlanGroups").flatMap { list(it, "sellingPlans") }
                    .filter { strings(obj, "sellingPlanIds").contains(str(it, "id")) }
                    .map { plan -> JsonObject().apply { add("sellingPlan", plan) } },
                args,
            )
            "SellingPlanGroup.sellingPlans" -> connection(list(obj, "sellingPlans"), args)
            "Collection.products" -> collectionProducts(obj, args)
            "Metafield.reference" -> if (str(obj, "type")!!.endsWith("_reference") && !str(obj, "type")!!.startsWith("list.")) node(str(obj, "value")) else null
            "Metafield.references" -> if (str(obj, "type")!!.startsWith("list.")) {
                connection(JsonParser.parseString(str(obj, "value")).asJsonArray.mapNotNull { nodes[it.asString] }, args)
            } else null
            "Customer.addresses", "Customer.orders" -> connection(customerList(obj, field, args), args)
            "Customer.defaultAddress" -> list(obj, "addresses").firstOrNull { str(it, "id") == str(obj, "defaultAddressId") }
            "Order.lineItems", "Order.discountApplications" -> connection(list(obj, field), args)
            "OrderLineItem.variant" -> node(str(obj, "variantId"))
            "Mutation.cartCreate" -> cartCreate(map(args["input"]))
            "Mutation.customerAccessTokenCreate" -> tokenCreate(map(args["input"]))
            "Mutation.customerAccessTokenRenew" -> tokenRenew(args["customerAccessToken"] as String?)
            "Mutation.customerCreate" -> customerCreate(map(args["input"]))
            "Mutation.customerUpdate" -> customerUpdate(args["customerAccessToken"] as String?, map(args["customer"]))
            "Mutation.customerRecover" -> customerRecover(args["email"] as String?)
            "Mutation.customerAddressCreate" -> addressCreate(args["customerAccessToken"] as String?, map(args["address"]))
            "Mutation.customerAddressUpdate" -> addressUpdate(args["customerAccessToken"] as String?, args["id"] as String?, map(args["address"]))
            "Mutation.customerAddressDelete" -> addressDelete(args["customerAccessToken"] as String?, args["id"] as String?)
            "Mutation.customerDefaultAddressUpdate" -> defaultAddressUpdate(args["customerAccessToken"] as String?, args["addressId"] as String?)
            else -> translation(obj, field) ?: obj.get(field)
        }
    }

    // ------------------------------------------------------------------ queries

    private fun translation(obj: JsonObject, field: String): JsonElement? =
        language?.let { obj.getAsJsonObject("translations")?.getAsJsonObject(it)?.get(field) }

    private fun text(obj: JsonObject, field: String) = (translation(obj, field) ?: obj.get(field))?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun findBy(kind: String, args: Map<String, Any?>): JsonObject? =
        list(data, kind).firstOrNull { (args["id"] != null && str(it, "id") == args["id"]) || (args["handle"] != null && str(it, "handle") == args["handle"]) }

    private fun localization(): JsonObject {
        val countries = list(data, "countries")
        val current = countries.firstOrNull { str(it, "isoCode") == country } ?: countries.first()
        return JsonObject().apply {
            add("availableCountries", JsonArray().apply { countries.forEach { add(it) } })
            add("country", current)
        }
    }

    /** Every word of the search text must occur in the title, vendor, product type or a tag. */
    private fun search(products: List<JsonObject>, query: String?): List<JsonObject> {
        // Plain words matched as substrings; the Storefront API's search syntax, such as "tag:" or
        // "product_type:" terms, is not interpreted, so such a term matches only if that exact
        // text occurs in a product.
        val words = query?.lowercase()?.split(' ')?.filter { it.isNotBlank() } ?: emptyList()
        return products.filter { p ->
            val haystack = (listOf(text(p, "title"), str(p, "vendor") ?: "", str(p, "productType") ?: "") + strings(p, "tags")).joinToString(" ").lowercase()
            words.all { haystack.contains(it) }
        }
    }

    private fun price(p: JsonObject) = list(p, "variants").minOfOrNull { it.getAsJsonObject("price").get("amount").asDouble } ?: 0.0

    private fun sortProducts(products: List<JsonObject>, key: String?): List<JsonObject> = when (key) {
        "TITLE" -> products.sortedBy { text(it, "title") }
        "PRICE" -> products.sortedBy { price(it) }
        "CREATED" -> products.sortedBy { str(it, "createdAt") }
        "BEST_SELLING" -> products.sortedByDescending { it.get("sales")?.asInt ?: 0 }
        "ID" -> products.sortedBy { str(it, "id") }
        else -> products
    }

    /** COMPLEMENTARY: the products the data pairs with this one; RELATED: others sharing tags or type, most shared first. */
    private fun recommendations(product: JsonObject?, intent: String?): JsonArray? {
        product ?: return null
        val others = list(data, "products").filter { it !== product }
        val picked = if (intent == "COMPLEMENTARY") {
            others.filter { strings(product, "complementaryIds").contains(str(it, "id")) }
        } else {
            val tags = strings(product, "tags").toSet()
            others.map { it to strings(it, "tags").count(tags::contains) + (if (str(it, "productType") == str(product, "productType")) 1 else 0) }
                .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
        }
        return JsonArray().apply { picked.forEach { add(it) } }
    }

    private fun metafields(owner: JsonObject, args: Map<String, Any?>): JsonArray = JsonArray().apply {
        for (id in args["identifiers"] as List<*>) {
            val wanted = map(id)
            add(list(owner, "metafields").firstOrNull { str(it, "namespace") == wanted["namespace"] && str(it, "key") == wanted["key"] } ?: JsonNull.INSTANCE)
        }
    }

    /** Each option value with the first available variant that has it (else the first that has it). */
    private fun optionValues(option: JsonObject): JsonArray = JsonArray().apply {
        val product = list(data, "products").first { p -> list(p, "options").any { it === option } }
        for (value in list(option, "optionValues")) {
            val copy = value.deepCopy()
            val having = list(product, "variants").filter { v ->
                list(v, "selectedOptions").any { str(it, "name") == str(option, "name") && str(it, "value") == str(value, "name") }
            }
            (having.firstOrNull { it.get("availableForSale").asBoolean } ?: having.firstOrNull())?.let { copy.add("firstSelectableVariant", it) }
            add(copy)
        }
    }

    private fun collectionProducts(collection: JsonObject, args: Map<String, Any?>): JsonObject {
        val all = strings(collection, "productIds").mapNotNull { nodes[it] }
        val filters = (args["filters"] as List<*>?)?.map { map(it) } ?: emptyList()
        // Filters of one kind widen the choice; filters of different kinds narrow it.
        val groups = filters.groupBy { f: Map<*, *> -> "${f.keys.first()}${(f["variantOption"] as Map<*, *>?)?.get("name") ?: ""}" }
        val matching = all.filter { p -> groups.values.all { group -> group.any { matches(p, it) } } }
        return connection(sortProducts(matching, args["sortKey"] as String?), args).apply { add("filters", filtersOf(all)) }
    }

    private fun matches(p: JsonObject, filter: Map<*, *>): Boolean {
        val variants = list(p, "variants")
        val (kind, value) = filter.entries.first()
        return when (kind) {
            "available" -> available(p) == value
            "price" -> variants.any { v ->
                val amount = v.getAsJsonObject("price").get("amount").asDouble
                amount >= ((value as Map<*, *>)["min"] as Number? ?: 0).toDouble() && amount <= ((value["max"] as Number?)?.toDouble() ?: Double.MAX_VALUE)
            }
            "productType" -> str(p, "productType") == value
            "productVendor" -> str(p, "vendor") == value
            "tag" -> strings(p, "tags").contains(value)
            "variantOption" -> variants.any { v -> list(v, "selectedOptions").any { str(it, "name") == (value as Map<*, *>)["name"] && str(it, "value") == value["value"] } }
            "productMetafield" -> hasMetafield(p, value as Map<*, *>)
            "variantMetafield" -> variants.any { hasMetafield(it, value as Map<*, *>) }
            else -> true
        }
    }

    private fun hasMetafield(owner: JsonObject, m: Map<*, *>) =
        list(owner, "metafields").any { str(it, "namespace") == m["namespace"] && str(it, "key") == m["key"] && str(it, "value") == m["value"] }

    /** The filters a storefront offers for these products, each value with its count and input. */
    private fun filtersOf(products: List<JsonObject>): JsonArray {
        fun filter(id: String, label: String, type: String, values: List<Triple<String, Int, JsonObject>>) = JsonObject().apply {
            addProperty("id", id)
            addProperty("label", label)
            addProperty("type", type)
            add("values", JsonArray().apply {
                values.forEach { (valueLabel, count, input) ->
                    add(JsonObject().apply {
                        addProperty("id", "$id.${valueLabel.lowercase().replace(' ', '-')}")
                        addProperty("label", valueLabel)
                        addProperty("count", count)
                        addProperty("input", input.toString())
                    })
                }
            })
        }
        fun input(key: String, value: JsonElement) = JsonObject().apply { add(key, value) }
        fun listFilter(id: String, label: String, key: String, valuesOf: (JsonObject) -> List<String>) =
            filter(id, label, "LIST", products.flatMap(valuesOf).groupingBy { it }.eachCount().toSortedMap()
                .map { (v, n) -> Triple(v, n, input(key, JsonPrimitive(v))) })
        val out = JsonArray()
        val available = products.count { available(it) }
        out.add(filter("filter.v.availability", "Availability", "LIST", listOf(
            Triple("In stock", available, input("available", JsonPrimitive(true))),
            Triple("Out of stock", products.size - available, input("available", JsonPrimitive(false))),
        )))
        val prices = products.flatMap { p -> list(p, "variants").map { it.getAsJsonObject("price").get("amount").asDouble } }
        if (prices.isNotEmpty()) {
            val range = JsonObject().apply { addProperty("min", prices.min()); addProperty("max", prices.max()) }
            out.add(filter("filter.v.price", "Price", "PRICE_RANGE", listOf(Triple("Price", products.size, input("price", range)))))
        }
        out.add(listFilter("filter.p.product_type", "Product type", "productType") { listOfNotNull(str(it, "productType")) })
        out.add(listFilter("filter.p.vendor", "Vendor", "productVendor") { listOfNotNull(str(it, "vendor")) })
        out.add(listFilter("filter.p.tag", "Tag", "tag") { strings(it, "tags") })
        val optionNames = products.flatMap { p -> list(p, "options").map { str(it, "name")!! } }.distinct()
        for (name in optionNames) {
            out.add(filter("filter.v.option.${name.lowercase()}", name, "LIST",
                products.flatMap { p -> list(p, "variants").flatMap { list(it, "selectedOptions") }.filter { str(it, "name") == name }.map { str(it, "value")!! }.distinct() }
                    .groupingBy { it }.eachCount().toSortedMap().map { (v, n) ->
                        Triple(v, n, input("variantOption", JsonObject().apply { addProperty("name", name); addProperty("value", v) }))
                    }))
        }
        return out
    }

    private fun customerList(customer: JsonObject, field: String, args: Map<String, Any?>): List<JsonObject> {
        val items = list(customer, field)
        return when (args["sortKey"]) {
            "PROCESSED_AT" -> items.sortedBy { str(it, "processedAt") }
            else -> items
        }
    }

    /** edges{cursor node}, nodes and pageInfo over [items], after reverse, after-cursor and first. */
    private fun connection(items: List<JsonElement>, args: Map<String, Any?>): JsonObject {
        // Only reverse, after and first are read; last and before, which the Storefront API uses
        // to page backward, are ignored, so the page starts from the after cursor or from the
        // first item.
        val ordered = if (args["reverse"] == true) items.reversed() else items
        val start = (args["after"] as String?)?.let { String(Base64.getDecoder().decode(it)).substringAfter("cursor:").toInt() + 1 } ?: 0
        // With no first every remaining item is returned, where the Storefront API requires first
        // or last on a connection.
        val end = minOf(ordered.size, start + (first(args) ?: ordered.size))
        val page = if (start < end) (start until end) else IntRange.EMPTY
        fun cursor(i: Int) = Base64.getEncoder().encodeToString("cursor:$i".toByteArray())
        return JsonObject().apply {
            add("edges", JsonArray().apply { page.forEach { i -> add(JsonObject().apply { addProperty("cursor", cursor(i)); add("node", ordered[i]) }) } })
            add("nodes", JsonArray().apply { page.forEach { add(ordered[it]) } })
            add("pageInfo", JsonObject().apply {
                // pageInfo carries only hasNextPage; hasPreviousPage, startCursor and endCursor,
                // which the Storefront API's PageInfo has, come out null when selected.
                addProperty("hasNextPage", end < ordered.size)
            })
        }
    }

    // ------------------------------------------------------------------ customers and mutations

    private fun customerFor(token: String?): JsonObject? = token?.let { tokens[it] }?.takeIf { it.second.isAfter(Instant.now()) }?.first

    private fun userError(code: String?, field: List<String>?, message: String) = JsonObject().apply {
        code?.let { addProperty("code", it) }
        add("field", field?.let { f -> JsonArray().apply { f.forEach { add(it) } } } ?: JsonNull.INSTANCE)
        addProperty("message", message)
    }

    private fun payload(vararg fields: Pair<String, JsonElement?>) = JsonObject().apply { fields.forEach { (k, v) -> add(k, v ?: JsonNull.INSTANCE) } }

    private fun errors(vararg e: JsonObject) = JsonArray().apply { e.forEach { add(it) } }

    private fun newToken(customer: JsonObject): JsonObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        val expires = Instant.now().plusSeconds(TOKEN_SECONDS)
        tokens[token] = customer to expires
        return JsonObject().apply { addProperty("accessToken", token); addProperty("expiresAt", expires.toString()) }
    }

    private fun tokenCreate(input: Map<*, *>): JsonObject {
        val customer = customers.firstOrNull { str(it, "email").equals(input["email"] as String?, true) && str(it, "password") == input["password"] }
            ?: return payload("customerAccessToken" to null, "customerUserErrors" to errors(userError("UNIDENTIFIED_CUSTOMER", null, "Unidentified customer")))
        return payload("customerAccessToken" to newToken(customer), "customerUserErrors" to JsonArray())
    }

    private fun tokenRenew(token: String?): JsonObject {
        val customer = customerFor(token)
            ?: return payload("customerAccessToken" to null, "userErrors" to errors(userError(null, listOf("customerAccessToken"), "Access token does not exist")))
        tokens.remove(token)
        return payload("customerAccessToken" to newToken(customer), "userErrors" to JsonArray())
    }

    private fun customerCreate(input: Map<*, *>): JsonObject {
        val email = input["email"] as String?
        val password = input["password"] as String?
        val problem = when {
            email.isNullOrBlank() || !email.contains('@') -> userError("INVALID", listOf("input", "email"), "Email is invalid")
            customers.any { str(it, "email").equals(email, true) } -> userError("TAKEN", listOf("input", "email"), "Email has already been taken")
            password == null || password.length < 5 -> userError("TOO_SHORT", listOf("input", "password"), "Password is too short (minimum is 5 characters)")
            else -> null
        }
        if (problem != null) return payload("customer" to null, "customerUserErrors" to errors(problem))
        val customer = JsonObject().apply {
            addProperty("__typename", "Customer")
            addProperty("id", "gid://shopify/Customer/${++counter}")
            addProperty("email", email)
            addProperty("password", password)
            addProperty("firstName", input["firstName"] as String?)
            addProperty("lastName", input["lastName"] as String?)
            addProperty("phone", input["phone"] as String?)
            addProperty("acceptsMarketing", input["acceptsMarketing"] as Boolean? ?: false)
            add("tags", JsonArray())
            add("addresses", JsonArray())
            add("orders", JsonArray())
        }
        customers += customer
        return payload("customer" to customer, "customerUserErrors" to JsonArray())
    }

    private fun noCustomer(vararg fields: String) =
        payload(*fields.map { it to null }.toTypedArray(), "customerUserErrors" to errors(userError("TOKEN_INVALID", listOf("customerAccessToken"), "Customer access token is invalid")))

    private fun customerUpdate(token: String?, input: Map<*, *>): JsonObject {
        val customer = customerFor(token) ?: return noCustomer("customer")
        // Every input key is copied onto the customer as it comes, where the Storefront API
        // accepts only the fields of its customer input type; a new password here changes what
        // tokenCreate accepts at once.
        for ((key, value) in input) {
            when (value) {
                is Boolean -> customer.addProperty(key as String, value)
                else -> customer.addProperty(key as String, value as String?)
            }
        }
        return payload("customer" to customer, "customerUserErrors" to JsonArray())
    }

    private fun customerRecover(email: String?): JsonObject {
        if (customers.none { str(it, "email").equals(email, true) }) {
            return payload("customerUserErrors" to errors(userError("UNIDENTIFIED_CUSTOMER", listOf("email"), "Could not find customer")))
        }
        // The request is only recorded in recoveryRequests and no email is sent, unlike the
        // Storefront API, which mails the customer a reset link.
        recoveryRequests += email!!
        return payload("customerUserErrors" to JsonArray())
    }

    private fun setAddressFields(address: JsonObject, input: Map<*, *>) {
        input.forEach { (k, v) -> address.addProperty(k as String, v as String?) }
        val countryName = str(address, "country")
        val known = list(data, "countries").firstOrNull { str(it, "isoCode") == countryName || str(it, "name").equals(countryName, true) }
        address.addProperty("countryCodeV2", known?.let { str(it, "isoCode") })
        known?.let { address.addProperty("country", str(it, "name")) }
    }

    private fun addressCreate(token: String?, input: Map<*, *>): JsonObject {
        val customer = customerFor(token) ?: return noCustomer("customerAddress")
        val address = JsonObject()
        address.addProperty("id", "gid://shopify/MailingAddress/${++counter}")
        setAddressFields(address, input)
        index(address, "MailingAddress")
        customer.getAsJsonArray("addresses").add(address)
        if (str(customer, "defaultAddressId") == null) customer.addProperty("defaultAddressId", str(address, "id"))
        return payload("customerAddress" to address, "customerUserErrors" to JsonArray())
    }

    private fun ownAddress(customer: JsonObject, id: String?) = list(customer, "addresses").firstOrNull { str(it, "id") == id }

    private fun noAddress(vararg fields: String) =
        payload(*fields.map { it to null }.toTypedArray(), "customerUserErrors" to errors(userError("NOT_FOUND", listOf("id"), "Address does not exist")))

    private fun addressUpdate(token: String?, id: String?, input: Map<*, *>): JsonObject {
        val customer = customerFor(token) ?: return noCustomer("customerAddress")
        val address = ownAddress(customer, id) ?: return noAddress("customerAddress")
        setAddressFields(address, input)
        return payload("customerAddress" to address, "customerUserErrors" to JsonArray())
    }

    private fun addressDelete(token: String?, id: String?): JsonObject {
        val customer = customerFor(token) ?: return noCustomer("deletedCustomerAddressId")
        val address = ownAddress(customer, id) ?: return noAddress("deletedCustomerAddressId")
        customer.getAsJsonArray("addresses").remove(address)
        nodes.remove(id)
        if (str(customer, "defaultAddressId") == id) {
            customer.add("defaultAddressId", list(customer, "addresses").firstOrNull()?.get("id") ?: JsonNull.INSTANCE)
        }
        return payload("deletedCustomerAddressId" to JsonPrimitive(id), "customerUserErrors" to JsonArray())
    }

    private fun defaultAddressUpdate(token: String?, addressId: String?): JsonObject {
        val customer = customerFor(token) ?: return noCustomer("customer")
        ownAddress(customer, addressId) ?: return noAddress("customer")
        customer.addProperty("defaultAddressId", addressId)
        return payload("customer" to customer, "customerUserErrors" to JsonArray())
    }

    private fun cartCreate(input: Map<*, *>): JsonObject {
        val lines = (input["lines"] as List<*>?).orEmpty().map { map(it) }
        lines.forEachIndexed { i, line ->
            val variant = node(line["merchandiseId"])?.takeIf { typeOf(it) == "ProductVariant" }
            val problem = when {
                variant == null -> userError("INVALID", listOf("input", "lines", "$i", "merchandiseId"), "The merchandise with id ${line["merchandiseId"]} does not exist.")
                !variant.get("availableForSale").asBoolean -> userError("INVALID", listOf("input", "lines", "$i", "merchandiseId"), "The product '${str(node(str(variant, "productId"))!!, "title")}' is already sold out.")
                ((line["quantity"] as Number?)?.toInt() ?: 1) < 1 -> userError("INVALID", listOf("input", "lines", "$i", "quantity"), "The quantity must be at least 1.")
                else -> null
            }
            if (problem != null) return payload("cart" to null, "userErrors" to errors(problem))
        }
        val buyer = map(input["buyerIdentity"] ?: emptyMap<String, Any?>())
        val tokenCustomer = customerFor(buyer["customerAccessToken"] as String?)
        if (buyer["customerAccessToken"] != null && tokenCustomer == null) {
            return payload("cart" to null, "userErrors" to errors(userError("INVALID", listOf("input", "buyerIdentity", "customerAccessToken"), "Customer access token is invalid")))
        }
        val key = UUID.randomUUID().toString().replace("-", "")
        val cart = JsonObject().apply {
            addProperty("id", "gid://shopify/Cart/$key")
            addProperty("checkoutUrl", "${data.getAsJsonObject("shop").getAsJsonObject("primaryDomain").get("url").asString}/cart/c/$key")
            addProperty("note", input["note"] as String?)
            addProperty("createdAt", Instant.now().toString())
            add("attributes", JsonArray().apply { (input["attributes"] as List<*>?).orEmpty().forEach { a -> add(JsonObject().apply { map(a).forEach { (k, v) -> addProperty(k as String, v as String?) } }) } })
            add("lines", JsonArray().apply {
                lines.forEach { line ->
                    add(JsonObject().apply {
                        addProperty("id", "gid://shopify/CartLine/${++counter}")
                        addProperty("variantId", line["merchandiseId"] as String)
                        addProperty("quantity", (line["quantity"] as Number?)?.toInt() ?: 1)
                        addProperty("sellingPlanId", line["sellingPlanId"] as String?)
                    })
                }
            })
            add("buyerIdentity", JsonObject().apply {
                addProperty("email", buyer["email"] as String? ?: tokenCustomer?.let { str(it, "email") })
                add("customer", tokenCustomer)
                add("deliveryAddressPreferences", JsonArray().apply {
                    (buyer["deliveryAddressPreferences"] as List<*>?).orEmpty().forEach { pref ->
                        tokenCustomer?.let { ownAddress(it, map(pref)["customerAddressId"] as String?) }?.let { add(it) }
                    }
                })
            })
        }
        index(cart, "Cart")
        return payload("cart" to cart, "userErrors" to JsonArray())
    }

    // ------------------------------------------------------------------ data helpers

    private fun index(obj: JsonObject, type: String) {
        obj.addProperty("__typename", type)
        nodes[str(obj, "id")!!] = obj
    }

    private fun list(obj: JsonObject, key: String): List<JsonObject> =
        obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

    private fun strings(obj: JsonObject, key: String): List<String> =
        obj.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()

    private fun str(obj: JsonObject, key: String): String? = obj.get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun node(id: Any?): JsonObject? = (id as String?)?.let { nodes[it] }

    private fun tag(objects: List<JsonObject>, type: String) = objects.forEach { it.addProperty("__typename", type) }

    private fun available(p: JsonObject) = list(p, "variants").any { it.get("availableForSale").asBoolean }

    private fun map(value: Any?): Map<*, *> = value as Map<*, *>? ?: emptyMap<String, Any?>()

    private fun first(args: Map<String, Any?>) = (args["first"] as Number?)?.toInt()

    companion object {
        const val DEFAULT_DATA = "stubs/storefront-backend/shop.json"
        const val TOKEN_SECONDS = 24 * 3600L

        /** Runs on 127.0.0.1 at the port given (argument, else -Dstorefront.backend.port, else 8787) until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = StorefrontBackend(File(args.getOrNull(1) ?: DEFAULT_DATA))
                .start((args.getOrNull(0) ?: System.getProperty("storefront.backend.port"))?.toInt() ?: 8787)
            println("storefront backend on 127.0.0.1:$port")
        }
    }
}
