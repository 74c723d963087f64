/*
 * Limits the primitive kinds to five singletons, so a when over PrimitiveKind can be exhaustive
 * without an else branch.
 */
package serial.descriptors

/**
 * Kinds of the primitive values, each described by [PrimitiveSerialDescriptor].
 */
public sealed class PrimitiveKind : SerialKind() {
    public object BOOLEAN : PrimitiveKind()
    public object INT : PrimitiveKind()
    public object LONG : PrimitiveKind()
    public object DOUBLE : PrimitiveKind()
    public object STRING : PrimitiveKind()
}
