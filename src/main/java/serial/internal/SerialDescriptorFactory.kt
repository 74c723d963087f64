/*
 * Creates descriptors for primitive kinds: zero elements, no type parameters and an empty builder
 * that carries the same name.
 */
package serial.internal

import serial.descriptors.PrimitiveKind
import serial.descriptors.SerialDescriptor
import serial.descriptors.SerialDescriptorBuilder
import serial.descriptors.SerialDescriptorImpl

internal object SerialDescriptorFactory {
    fun create(serialName: String, kind: PrimitiveKind): SerialDescriptor =
        SerialDescriptorImpl(serialName, kind, 0, emptyList(), SerialDescriptorBuilder(serialName))
}
