/*
 * Holds a file path, a Gson instance, a safe-save flag and a data object, with value equality over
 * all four.
 */
package save

import com.google.gson.Gson

class ObjectLoadResult constructor(
    val filePath: String,
    val gson: Gson,
    val useSafeSave: Boolean,
    val data: Any?
) {
    /**
     * Equal only when every field matches by its own equals; two null data values count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ObjectLoadResult) return false

        if (this.filePath != other.filePath) return false
        if (this.gson != other.gson) return false
        if (this.useSafeSave != other.useSafeSave) return false
        if (this.data != other.data) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same four fields with a multiplier of 31, so equal results hash alike; null
        // data adds 0.
        var result = filePath.hashCode()
        result = result * 31 + gson.hashCode()
        result = result * 31 + useSafeSave.hashCode()
        result = result * 31 + if (data != null) data!!.hashCode() else 0
        return result
    }

    override fun toString(): String {
        return "SaveJsonFileTaskItem(filePath=" + filePath + ", gson=" + gson + ", useSafeSave=" + useSafeSave + ", data=" + data + ")"
    }
}
