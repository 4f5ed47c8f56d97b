/*
 * Pairs an input with a function run on a given serializer, so serialize later writes that input
 * through the function.
 */
package sdk.serial

class SerializableLambda<T>(
    private val input: T,
    private val serializeFn: EmailSubmitCoroutine.(T) -> Unit
) {
    fun serialize(serializer: EmailSubmitCoroutine) {
        serializer.serializeFn(input)
    }

    /**
     * Two wrappers are equal only when their inputs and their functions compare equal; hashCode
     * combines the same two values.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SerializableLambda<*>) return false

        if (input != other.input) return false
        if (serializeFn != other.serializeFn) return false

        return true
    }

    override fun hashCode(): Int {
        var result = input?.hashCode() ?: 0
        result = 31 * result + serializeFn.hashCode()
        return result
    }

    override fun toString(): String {
        return "SdkSerializableLambda(input=$input, serializeFn=$serializeFn)"
    }
}
