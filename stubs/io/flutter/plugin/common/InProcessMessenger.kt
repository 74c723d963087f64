// Plain stand-in for Flutter's embedding (io.flutter.*), which is not served here. This class is the
// stand-in's own engine pipe, not a Flutter API: it joins the platform side and a "Dart side" in one
// process, so an example or a test can play the Dart part of a plugin.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/**
 * This object is the platform end (give it to the plugin's binding). [dart] is the Dart end: a
 * MethodChannel opened on it with the plugin's channel name invokes the plugin's methods and gets
 * their replies, and its handler receives the methods the plugin invokes on Dart. Delivery is
 * synchronous, on the caller's thread.
 */
class InProcessMessenger : BinaryMessenger {
    private val platformHandlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val dartHandlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    private val platform = End(dartHandlers, platformHandlers)

    val dart: BinaryMessenger = End(platformHandlers, dartHandlers)

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) =
        platform.send(channel, message, callback)

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) =
        platform.setMessageHandler(channel, handler)

    private class End(
        private val peers: Map<String, BinaryMessenger.BinaryMessageHandler>,
        private val own: MutableMap<String, BinaryMessenger.BinaryMessageHandler>
    ) : BinaryMessenger {
        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            val handler = peers[channel]
            if (handler == null) {
                callback?.reply(null)
                return
            }
            // Nothing limits a handler to one reply, and each reply reaches callback, whereas
            // Flutter's engine throws IllegalStateException on a second reply.
            handler.onMessage(message) { reply -> callback?.reply(reply) }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) own.remove(channel) else own[channel] = handler
        }
    }
}
