/*
 * A closed set of four structure kinds, each a singleton SerialKind subtype.
 */
package serial.descriptors

/**
 * Structure kinds
 */
public sealed class StructureKind : SerialKind() {
    public object CLASS : StructureKind()

    public object LIST : StructureKind()

    public object MAP : StructureKind()

    public object POLYMORPHIC : StructureKind()
}
