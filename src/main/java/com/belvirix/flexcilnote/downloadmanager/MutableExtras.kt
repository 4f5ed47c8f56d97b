/*
 * A writable extras map that stores every value as a string and can produce a read-only Extras
 * snapshot. It travels through a Parcel by serializing a HashMap copy of its entries, and
 * MutableExtrasCreator rebuilds it by reading that map back, so the two must stay in step.
 */
package com.belvirix.flexcilnote.downloadmanager

import android.os.Parcel
import android.os.Parcelable

@Suppress("unused", "MemberVisibilityCanBePrivate")
class MutableExtras(
    private val mutableData: MutableMap<String, String> = mutableMapOf()
) : Extras(mutableData) {
    /**
     * Numbers and booleans are stored as their string form, so putDouble of 2.0 stores "2.0".
     */
    fun putBoolean(key: String, value: Boolean) {
        mutableData["$key"] = "$value"
    }

    fun putDouble(key: String, value: Double) {
        mutableData["$key"] = "$value"
    }

    fun putFloat(key: String, value: Float) {
        mutableData["$key"] = "$value"
    }

    fun putInt(key: String, value: Int) {
        mutableData["$key"] = "$value"
    }

    fun putLong(key: String, value: Long) {
        mutableData["$key"] = "$value"
    }

    fun putString(key: String, value: String) {
        mutableData[key] = value
    }

    fun clear() = mutableData.clear()

    /**
     * toMap copies the entries, so later puts or clear on this object do not change the returned
     * Extras.
     */
    fun toExtras(): Extras = Extras(mutableData.toMap())

    companion object {
        @JvmField
        val CREATOR = MutableExtrasCreator()
    }

    override fun toString(): String {
        return this.toJSONString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A HashMap copy is written because writeSerializable needs a Serializable object.
        dest.writeSerializable(HashMap(mutableData))
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // The base Extras must also compare equal before this object's own entries are compared.
        if (!super.equals(other)) return false

        other as MutableExtras

        if (mutableData != other.mutableData) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + mutableData.hashCode()
        return result
    }

    class MutableExtrasCreator : Parcelable.Creator<MutableExtras> {
        override fun createFromParcel(source: Parcel): MutableExtras {
            // The value is cast straight to HashMap of strings, matching what writeToParcel wrote.
            return MutableExtras((source.readSerializable() as HashMap<String, String>).toMutableMap())
        }

        override fun newArray(size: Int): Array<MutableExtras?> {
            return arrayOfNulls<MutableExtras?>(size)
        }
    }
}
