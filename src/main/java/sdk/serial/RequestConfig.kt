/*
 * An object-kind request part built from a Builder, which collects its fields in order and its
 * traits as a set.
 */
package sdk.serial

class RequestConfig(
    builder: Builder
) : RequestPart(
    kind = SerialKind.ObjectKind,
    traits = builder.traitSet
) {
    val fields = builder.fieldList

    class Builder {
        internal val fieldList = arrayListOf<RequestPart>()
        internal val traitSet = mutableSetOf<EmailLoginPagerAdapter>()

        fun addField(field: RequestPart) {
            // The index equals the position, so the first field gets 0 and the second gets 1.
            field.index = fieldList.size
            fieldList.add(field)
        }

        fun addTrait(trait: EmailLoginPagerAdapter) {
            traitSet.add(trait)
        }
    }
}
