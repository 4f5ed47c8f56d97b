/*
 * Helpers that wrap a value and its write function in a SerializableLambda; serializeInto passes
 * that wrapper to field under the given descriptor.
 */
package sdk.serial

fun serializableLambda(input: Any?, serializeFn: EmailSubmitCoroutine.(Any?) -> Unit): SerializableLambda<Any?> {
    return SerializableLambda(input, serializeFn)
}

@Suppress("UNCHECKED_CAST")
fun <T> PdfCoordinates.serializeInto(
    descriptor: RequestPart,
    input: T,
    serializeFn: EmailSubmitCoroutine.(T) -> Unit
) {
    field(
        descriptor,
        SerializableLambda(input, serializeFn) as SerializableLambda<Any?>
    )
}
