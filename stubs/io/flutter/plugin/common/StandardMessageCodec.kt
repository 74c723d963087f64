// Plain stand-in for Flutter's embedding (io.flutter.*), which is not served here: only what the
// plugins in this project use, written from their calls. The byte layout is this stand-in's own.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * Encodes the values a channel may carry: null, Boolean, Int, Long, Double (and Float), String,
 * ByteArray, List and Map of these. Anything else is refused, as it could not reach Dart.
 */
class StandardMessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val bytes = ByteArrayOutputStream()
        writeValue(DataOutputStream(bytes), message)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    /**
     * Only String is taken as text, and BigInteger and primitive arrays such as IntArray or
     * DoubleArray are refused with IllegalArgumentException, whereas Flutter's codec writes any
     * CharSequence and those types too.
     */
    private fun writeValue(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(NULL)
            is Boolean -> out.writeByte(if (value) TRUE else FALSE)
            is Int, is Short, is Byte -> { out.writeByte(INT); out.writeInt((value as Number).toInt()) }
            is Long -> { out.writeByte(LONG); out.writeLong(value) }
            is Double, is Float -> { out.writeByte(DOUBLE); out.writeDouble((value as Number).toDouble()) }
            is String -> { out.writeByte(STRING); writeBytes(out, value.toByteArray(Charsets.UTF_8)) }
            is ByteArray -> { out.writeByte(BYTES); writeBytes(out, value) }
            is List<*> -> {
                out.writeByte(LIST)
                out.writeInt(value.size)
                value.forEach { writeValue(out, it) }
            }
            is Map<*, *> -> {
                out.writeByte(MAP)
                out.writeInt(value.size)
                value.forEach { (k, v) -> writeValue(out, k); writeValue(out, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass.name}'")
        }
    }

    private fun writeBytes(out: DataOutputStream, bytes: ByteArray) {
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(buffer.getInt()).also { buffer.get(it) }

    /**
     * readValue and writeValue are private and the class is final, so no subclass can add its own
     * value types, as one can with Flutter's codec, whose writeValue and readValueOfType are
     * protected.
     */
    private fun readValue(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> buffer.getDouble()
        STRING -> String(readBytes(buffer), Charsets.UTF_8)
        BYTES -> readBytes(buffer)
        LIST -> ArrayList<Any?>().apply { repeat(buffer.getInt()) { add(readValue(buffer)) } }
        MAP -> HashMap<Any?, Any?>().apply { repeat(buffer.getInt()) { put(readValue(buffer), readValue(buffer)) } }
        else -> throw IllegalArgumentException("Message corrupted: unknown type $type")
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()

        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 5
        private const val STRING = 6
        private const val BYTES = 7
        private const val LIST = 8
        private const val MAP = 9
    }
}
