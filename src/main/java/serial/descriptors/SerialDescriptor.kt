/*
 * Declares the read side of a descriptor; an element's name and its descriptor are fetched
 * separately, by the same index.
 */
package serial.descriptors

/**
 * Describes the shape of a serialized value: its name, its kind and its elements.
 */
public interface SerialDescriptor {
    public val serialName: String
    public val kind: SerialKind
    public val elementsCount: Int
    public fun getElementName(index: Int): String
    public fun getElementDescriptor(index: Int): SerialDescriptor
}
