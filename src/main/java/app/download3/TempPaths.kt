/*
 * Builds the temp folder path under the user cache path, recomputed on every read.
 */
package app.download3

import app.drawing.model.StoragePaths

object TempPaths{
    val temp: String
        get() = "${StoragePaths.userCachePath}/temp"

    fun getTempPath(): String = temp

}
