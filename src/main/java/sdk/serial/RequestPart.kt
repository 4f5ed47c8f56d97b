/*
 * One serialized part with a kind and traits; index is set when RequestConfig.Builder adds it.
 */
package sdk.serial

open class RequestPart(
    val kind: SerialKind,
    val traits: Set<EmailLoginPagerAdapter>,
) {
    var index = 0

    constructor(kind: SerialKind, vararg trait: EmailLoginPagerAdapter) : this(kind, trait.toSet())

    override fun toString() = "SdkFieldDescriptor.$kind(traits=${traits.joinToString(",")})"
}
