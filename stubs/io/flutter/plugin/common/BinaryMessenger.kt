// Plain stand-in for Flutter's embedding (io.flutter.*), which is not served here: only what the
// plugins in this project use, written from their calls.
package io.flutter.plugin.common

import java.nio.ByteBuffer

/** Carries encoded messages between the platform side and the Dart side, one named channel each. */
interface BinaryMessenger {
    /** Sends [message] to the other side's handler on [channel]; [callback] gets its reply, or null when nobody listens. */
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    /** Sets (or with null removes) this side's handler for messages arriving on [channel]. */
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }
}
