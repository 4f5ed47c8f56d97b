package endpoint

import u5.Url2
import z4.Attributes
import z4.EmptyAttributes
import z4.Headers

/**
 * Endpoint
 *
 * Server에 대한 주소를 표현한다.
 *
 * @property uri        endpoint에 대한 주소
 * @property headers    요청 header의 목록 ( 기본적으로 `null` )
 */
data class Endpoint(
    val uri: Url2,
    val headers: Headers<String>?,
    val attributes: Attributes
) {
    /**
     * Parses the string into a Url2 first, then takes the same defaults as the Url2 constructor.
     */
    constructor(uri: String) : this(Url2.parse(uri))
    /**
     * Defaults to no headers (null, not empty) and EmptyAttributes.
     */
    constructor(uri: Url2) : this(uri, null, EmptyAttributes)

    // Always throws; there is no usable endpoint without a uri.
    constructor() : this((throw NullPointerException()) as Url2)
}
