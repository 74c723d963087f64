// Plain stand-in for Flutter's embedding (io.flutter.*), which is not served here: only what the
// plugins in this project use, written from their calls. The envelope layout is this stand-in's own.
package io.flutter.plugin.common

import java.io.PrintWriter
import java.io.StringWriter
import java.nio.ByteBuffer

/**
 * Named method channel over a [BinaryMessenger]. Calls travel as the encoded list [method, arguments];
 * replies as [value] for success and [code, message, details] for an error; no reply bytes mean
 * notImplemented. The same class serves both ends of an [InProcessMessenger].
 */
class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    private val codec = StandardMessageCodec.INSTANCE

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { h ->
            BinaryMessenger.BinaryMessageHandler { message, reply -> handleCall(h, message, reply) }
        })
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        val reply = callback?.let { cb -> BinaryMessenger.BinaryReply { bytes -> deliverReply(cb, bytes) } }
        messenger.send(name, codec.encodeMessage(listOf(method, arguments)), reply)
    }

    private fun handleCall(handler: MethodCallHandler, message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
        val call = codec.decodeMessage(message) as List<*>
        val result = object : Result {
            override fun success(result: Any?) = reply.reply(codec.encodeMessage(listOf(result)))
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply.reply(codec.encodeMessage(listOf(errorCode, errorMessage, errorDetails)))
            override fun notImplemented() = reply.reply(null)
        }
        try {
            handler.onMethodCall(MethodCall(call[0] as String, call[1]), result)
        } catch (e: RuntimeException) {
            // An uncaught exception in the handler reaches the caller as an error reply.
            val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
            result.error("error", e.message, trace)
        }
    }

    /**
     * Exceptions thrown by callback are not caught here and travel back to whoever sent the reply,
     * whereas Flutter's MethodChannel catches and logs them.
     */
    private fun deliverReply(callback: Result, bytes: ByteBuffer?) {
        val envelope = codec.decodeMessage(bytes) as List<*>?
        when (envelope?.size) {
            null -> callback.notImplemented()
            1 -> callback.success(envelope[0])
            else -> callback.error(envelope[0] as String, envelope[1] as String?, envelope[2])
        }
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
