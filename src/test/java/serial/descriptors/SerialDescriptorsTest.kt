/*
 * Checks this package's descriptor builders. A MAP descriptor built with key and value primitives
 * keeps its name, its kind and its elements in declaration order, so index 1 is value with kind
 * INT; a primitive descriptor has no elements. A blank or empty name, and StructureKind.CLASS
 * given to buildSerialDescriptor, must each throw IllegalArgumentException.
 */
package serial.descriptors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class SerialDescriptorsTest {
    @Test
    fun buildsDescriptorWithElements() {
        val key = PrimitiveSerialDescriptor("key", PrimitiveKind.STRING)
        val value = PrimitiveSerialDescriptor("value", PrimitiveKind.INT)
        val map = buildSerialDescriptor("Scores", StructureKind.MAP, key, value) {
            element("key", key)
            element("value", value)
        }
        assertEquals("Scores", map.serialName)
        assertSame(StructureKind.MAP, map.kind)
        assertEquals(2, map.elementsCount)
        assertEquals("value", map.getElementName(1))
        assertSame(PrimitiveKind.INT, map.getElementDescriptor(1).kind)
        assertEquals(0, key.elementsCount)
    }

    @Test
    fun refusesBlankNamesAndClassKind() {
        assertThrows(IllegalArgumentException::class.java) { buildSerialDescriptor(" ", SerialKind.ENUM) }
        assertThrows(IllegalArgumentException::class.java) { buildSerialDescriptor("Point", StructureKind.CLASS) }
        assertThrows(IllegalArgumentException::class.java) { PrimitiveSerialDescriptor("", PrimitiveKind.LONG) }
    }
}
