package app.storefront

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.InProcessMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** Plays the Dart side: calls the plugin over its channel as the Flutter engine would. */
@RunWith(RobolectricTestRunner::class)
class ShopifyPluginTest {
    private val messenger = InProcessMessenger()
    private val dart = MethodChannel(messenger.dart, "shoppy_mobile_buy")

    @Before
    fun attach() {
        ShopifyPlugin().onAttachedToEngine(
            FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger, PlatformViewRegistry())
        )
    }

    /** The reply as [value], [code, message] for an error, or "notImplemented". */
    private fun call(method: String, arguments: Any?): Any? {
        var reply: Any? = null
        var replied = false
        dart.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = listOf(result); replied = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = listOf(errorCode, errorMessage); replied = true
            }
            override fun notImplemented() { reply = "notImplemented"; replied = true }
        })
        val deadline = System.currentTimeMillis() + 10_000
        while (!replied && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return reply
    }

    @Test
    fun callWithoutShopDomainIsBadArgs() {
        assertEquals(listOf("BAD_ARGS", "Wrong arguments"), call("search_products", mapOf("key" to "k", "query" to "hat")))
    }

    @Test
    fun backendDownIsApiFail() {
        val closedPort = ServerSocket(0).use { it.localPort }
        val reply = call("get_policies", mapOf("shop_domain" to "127.0.0.1:$closedPort", "key" to "k")) as List<*>
        assertEquals("API_FAIL", reply[0])
        assertTrue(reply.toString(), (reply[1] as String).contains("Connection refused"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("get_unknown_things", mapOf("shop_domain" to "shop", "key" to "k")))
    }
}
