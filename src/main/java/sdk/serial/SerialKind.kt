/*
 * The fixed set of kinds a RequestPart can have; each kind prints as its own class name, such as
 * ObjectKind.
 */
package sdk.serial

sealed class SerialKind {
    object ObjectKind : SerialKind()
    object AbstractKind : SerialKind()
    object PolymorphicKind : SerialKind()
    object ListKind : SerialKind()
    object SetKind : SerialKind()
    object MapKind : SerialKind()
    object EnumKind : SerialKind()
    object OptionKind : SerialKind()
    object ContextualKind : SerialKind()

    override fun toString(): String {
        return this::class.simpleName ?: "SerialKind"
    }
}
