/*
 * Wraps a string map as Parcelable extras: typed getters parse on each read, JSON and toString
 * render the same map, and parceling round-trips it as a serialized HashMap through CREATOR.
 */
package com.belvirix.flexcilnote.downloadmanager

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

/**
 * Read-only key/value extras carried by a download request; values are kept as strings and the
 * typed getters parse them, falling back to the default when absent or unparsable.
 */
open class Extras(protected val data: Map<String, String> = emptyMap()) : Parcelable {
    fun getString(key: String, defaultValue: String): String = data[key] ?: defaultValue

    /**
     * Only the exact strings "true" or "false" parse; "TRUE" or "1" fall back to the default.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        data[key]?.toBooleanStrictOrNull() ?: defaultValue

    fun getInt(key: String, defaultValue: Int): Int = data[key]?.toIntOrNull() ?: defaultValue

    fun getLong(key: String, defaultValue: Long): Long = data[key]?.toLongOrNull() ?: defaultValue

    fun toJSONString(): String = JSONObject(data).toString()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A HashMap copy is written because writeSerializable takes a Serializable, and CREATOR
        // reads that same HashMap back.
        dest.writeSerializable(HashMap(data))
    }

    override fun describeContents(): Int = 0

    /**
     * The runtime class must match too, so a subclass holding the same map never equals a plain
     * Extras.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is Extras && javaClass == other.javaClass && data == other.data)

    override fun hashCode(): Int = data.hashCode()

    override fun toString(): String = toJSONString()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Extras> {
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(source: Parcel): Extras =
                Extras(source.readSerializable() as HashMap<String, String>)

            override fun newArray(size: Int): Array<Extras?> = arrayOfNulls(size)
        }
    }
}
