package net.norvilor

/** Whether this string is a 1..4 digit hexadecimal IPv6 group (case-insensitive). */
internal fun String.isHexGroup(): Boolean {
    if (length !in 1..4) return false
    return all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}

/** Strict dotted-quad IPv4 parse; returns null unless exactly four 0..255 octets. */
internal fun String.parseIpv4(): Ipv4Address? {
    val parts = split('.')
    if (parts.size != 4) return null
    // Empty or non-numeric parts map to -1, so they fail the range check.
    if (parts.any { (it.toIntOrNull() ?: -1) !in 0..255 }) return null
    // Values 128..255 keep their bit pattern, e.g. 200 becomes byte -56.
    return Ipv4Address(parts.map { it.toUByte().toByte() }.toByteArray())
}
