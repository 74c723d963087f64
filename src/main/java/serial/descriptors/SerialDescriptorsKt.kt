/*
 * Builds serial descriptors and rejects blank names. The general builder refuses class kinds, and
 * primitive descriptors are handed to a factory.
 */
package serial.descriptors

import serial.internal.SerialDescriptorFactory

fun buildSerialDescriptor(
    serialName: String,
    kind: SerialKind,
    vararg typeParameters: SerialDescriptor,
    builder: SerialDescriptorBuilder.() -> Unit = {}
): SerialDescriptor {
    require(serialName.isNotBlank()) { "Blank serial names are prohibited" }
    require(kind != StructureKind.CLASS) { "For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead" }
    // The builder lambda runs before construction, so elementsCount counts every element it added:
    // three added elements give 3.
    val sdBuilder = SerialDescriptorBuilder(serialName).apply(builder)
    return SerialDescriptorImpl(
        serialName = serialName,
        kind = kind,
        elementsCount = sdBuilder.elements.size,
        typeParameters = typeParameters.toList(),
        builder = sdBuilder,
    )
}

fun PrimitiveSerialDescriptor(
    serialName: String,
    kind: PrimitiveKind
): SerialDescriptor {
    require(serialName.isNotBlank()) { "Blank serial names are prohibited" }
    return SerialDescriptorFactory.create(serialName, kind)
}
