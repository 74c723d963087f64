/*
 * Accumulates element name and descriptor pairs in call order. The order of the element calls sets
 * each element's index, and duplicate names are kept.
 */
package serial.descriptors

/**
 * Collects the elements of a descriptor in the lambda passed to [buildSerialDescriptor].
 */
public class SerialDescriptorBuilder(public val serialName: String) {
    public val elements: MutableList<Pair<String, SerialDescriptor>> = mutableListOf()

    public fun element(elementName: String, descriptor: SerialDescriptor) {
        elements += elementName to descriptor
    }
}
