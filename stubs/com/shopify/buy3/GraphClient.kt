// A plain stand-in for the Shopify Mobile Buy SDK's GraphQL client (com.shopify.buy3), which is not
// served. It is not the real SDK: only the members this project's code calls. It posts the query
// text to https://<shopDomain>/api/<version>/graphql.json; a shop domain of 127.0.0.1:<port> is
// reached over plain http.
package com.shopify.buy3

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.shopify.graphql.support.Error
import com.shopify.graphql.support.TopLevelResponse
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class GraphClientBuilder internal constructor()

sealed interface HttpCachePolicy {
    /** The stand-in keeps no cache: every call goes to the network. */
    enum class Default : HttpCachePolicy { NETWORK_ONLY }
}

open class GraphError(message: String?, cause: Throwable? = null) : Exception(message, cause)

class GraphResponse<T>(val data: T?, val errors: List<Error>)

sealed class GraphCallResult<out T> {
    class Success<T>(val response: GraphResponse<T>) : GraphCallResult<T>()
    class Failure(val error: GraphError) : GraphCallResult<Nothing>()
}

/** One request; enqueue runs it off the calling thread and hands the result to the callback. */
open class GraphCall<T> internal constructor(
    private val client: GraphClient,
    private val query: String,
    private val read: (JsonObject) -> T,
) {
    fun enqueue(callback: (GraphCallResult<T>) -> Unit): GraphCall<T> {
        executor.execute { callback(execute()) }
        return this
    }

    private fun execute(): GraphCallResult<T> = try {
        val answer = TopLevelResponse(JsonParser.parseString(client.post(query)).asJsonObject)
        GraphCallResult.Success(GraphResponse(answer.data?.let(read), answer.errors))
    } catch (e: GraphError) {
        GraphCallResult.Failure(e)
    } catch (e: Exception) {
        GraphCallResult.Failure(GraphError(e.message, e))
    }

    private companion object {
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "buy3-call").apply { isDaemon = true } }
    }
}

class QueryGraphCall internal constructor(client: GraphClient, query: String) :
    GraphCall<Storefront.QueryRoot>(client, query, Storefront::QueryRoot) {
    /**
     * This stub ignores the policy and returns the same call. In the SDK, cachePolicy sets how
     * this query call uses the HTTP cache.
     */
    fun cachePolicy(policy: HttpCachePolicy): QueryGraphCall = this
}

class MutationGraphCall internal constructor(client: GraphClient, query: String) :
    GraphCall<Storefront.Mutation>(client, query, Storefront::Mutation)

class GraphClient private constructor(
    private val shopDomain: String,
    private val accessToken: String,
    private val locale: String?,
) {
    fun queryGraph(query: Storefront.QueryRootQuery): QueryGraphCall = QueryGraphCall(this, query.toString())

    fun mutateGraph(mutation: Storefront.MutationQuery): MutationGraphCall = MutationGraphCall(this, mutation.toString())

    internal fun endpoint(): String =
        (if (shopDomain.startsWith("127.0.0.1:")) "http" else "https") + "://$shopDomain/api/$API_VERSION/graphql.json"

    internal fun post(query: String): String {
        val connection = URL(endpoint()).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/graphql; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-Shopify-Storefront-Access-Token", accessToken)
            locale?.let { connection.setRequestProperty("Accept-Language", it) }
            connection.outputStream.use { it.write(query.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code !in 200..299) throw GraphError("HTTP($code) ${connection.responseMessage}")
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val API_VERSION = "2024-10"

        fun build(
            context: Context,
            shopDomain: String,
            accessToken: String,
            configure: GraphClientBuilder.() -> Unit = {},
            locale: String? = null,
        ): GraphClient {
            // In this stub, configure runs on a builder with no settings and the context goes
            // unused, so neither affects the client. The SDK's builder sets the HTTP client, the
            // cache and the default cache policy.
            GraphClientBuilder().configure()
            return GraphClient(shopDomain, accessToken, locale)
        }
    }
}
