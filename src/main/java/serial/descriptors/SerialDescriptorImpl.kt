/*
 * Implements SerialDescriptor over a snapshot of the builder's elements taken at construction, so
 * later element calls on the builder don't change it. An index outside the list throws
 * IndexOutOfBoundsException.
 */
package serial.descriptors

public class SerialDescriptorImpl(
    override val serialName: String,
    override val kind: SerialKind,
    override val elementsCount: Int,
    public val typeParameters: List<SerialDescriptor>,
    builder: SerialDescriptorBuilder,
) : SerialDescriptor {
    private val elements = builder.elements.toList()

    override fun getElementName(index: Int): String = elements[index].first

    override fun getElementDescriptor(index: Int): SerialDescriptor = elements[index].second

}
