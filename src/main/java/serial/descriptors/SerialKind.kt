package serial.descriptors

/**
 * This class represents serial kind.
 * [StructureKind] is one of its concrete kinds.
 */
public sealed class SerialKind {

    public object ENUM : SerialKind()

    public object CONTEXTUAL : SerialKind()

    /**
     * Each kind is named by its fully qualified class name.
     */
    override fun toString(): String = this::class.qualifiedName!!

    /**
     * The hash comes only from that name.
     */
    override fun hashCode(): Int = toString().hashCode()
}
