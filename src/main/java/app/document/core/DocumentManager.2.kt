package app.document.core

import app.document.info.DocumentInfo
import app.document.resources.DocumentResources
import app.drawing.model.StoragePaths
import app.fileitem.FileItem
import app.pdf.session.CacheRegistry
import app.util.ListUtils
import java.io.File

object DocumentManager {
    /**
     * Returns the sanitized name, or its first "name (n)" variant that no sibling item
     * of the same kind already uses.
     */
    @JvmStatic
    fun makeUniqueName(originalName: String, isDocument: Boolean, fileItem: FileItem?): String {
        var escapedName: String
        var baseName: String = sanitizeFileName(originalName)
        val fileItems: List<FileItem>?
        var candidates: ArrayList<FileItem>? = null
        // With no parent item, siblings are taken from the top-level document list.
        if (fileItem == null) {
            fileItems = CacheRegistry.documentList
        } else {
            fileItems = fileItem.children
        }
        if (fileItems != null) {
            for (child in fileItems) {
                // Only items of the same kind count, so a folder and a document may share a name.
                if (child.isDocument == isDocument) {
                    if (candidates == null) {
                        candidates=ArrayList<FileItem>()
                    }
                    candidates.add(child)
                }
            }
        }
        // Bracket-like and other listed characters become "_" so the name can sit inside the regex
        // below. Names are then compared in both escaped and sanitized forms.
        escapedName = baseName!!
            .replace("[", "_")
            .replace("+", "_")
            .replace("]", "_")
            .replace("{", "_")
            .replace("}", "_")
            .replace("`", "_")
            .replace("/", "_")
            .replace("?", "_")
        val numberedPattern: Regex = try {
            Regex(String.format("%s \\(\\d*\\)", escapedName as Any?))
        } catch (e: Exception) {
            e.printStackTrace()
            // If the pattern still fails to compile, parentheses are also replaced. If that fails
            // too, the sanitized name is returned as is.
            try {
                escapedName = escapedName!!.replace("(", "_").replace(")", "_")
                Regex(String.format("%s \\(\\d*\\)", escapedName as Any?))
            } catch (e2: Exception) {
                e2.printStackTrace()
                return baseName
            }
        }
        val takenNames: ArrayList<String> = ArrayList()
        candidates?.forEach { candidate: FileItem ->
            val name = candidate.name
            // containsMatchIn accepts "name (n)" anywhere in a sibling's name, not only as the
            // whole name.
            if (numberedPattern.containsMatchIn(name) || name.equals(escapedName, ignoreCase = true) || name.equals(
                    baseName,
                    ignoreCase = true
                )
            ) {
                takenNames.add(name)
            }
        }
        ListUtils.sortInPlace(takenNames)
        // No sibling uses the name or a numbered form, so it is free as is.
        if (takenNames.isEmpty()) {
            return baseName
        }
        val size: Int = takenNames.size
        var i = 0
        // Tries "(1)", "(2)" and so on. For example, with "Doc" and "Doc (1)" taken, size is 2 and
        // "Doc (2)" is returned.
        while (true) {
            val numberedName: String = String.format("%s (%d)", baseName, i + 1)
            if (!takenNames.any { takenName: String -> numberedName.equals(takenName, ignoreCase = true) }) {
                return numberedName
            }
            if (i == size) {
                return baseName
            }
            i++
        }
    }

    /** Adds the key of every document in the tree to [keys], descending into directories. */
    @JvmStatic
    fun collectDocumentKeys(keys: ArrayList<String>, items: List<FileItem>) {
        for (fileItem in items) {
            if (fileItem.isDocument) {
                var documentKey: String? = fileItem.documentKey
                // Falls back to the attached document's key. Items with neither key are skipped.
                if (documentKey == null) {
                    val documentInfo: DocumentInfo? = fileItem.document
                    if (documentInfo == null) {
                        continue
                    }
                    documentKey = documentInfo.key
                    if (documentKey == null) {
                        continue
                    }
                }
                // Adds a separate String copy of the key.
                keys.add(String(documentKey.toCharArray()))
            } else if (fileItem.isDirectory) {
                val children = fileItem.children ?: continue
                collectDocumentKeys(keys, children)
            }
        }
    }

    /** Tells whether any key linked to the document has a ".rinfo" file in its audio folder. */
    @JvmStatic
    fun hasResourceInfo(item: FileItem): Boolean {
        if (item.isDirectory) {
            return false
        }
        val documentKey: String = item.documentKey ?: return false
        val resources: DocumentResources =
            DocumentResources.find(documentKey) ?: return false
        val keys: ArrayList<String> = resources.keys ?: return false
        if (keys.isEmpty()) {
            return false
        }
        for (key: String in keys) {
            // Checks the file "<audio folder of key>/<key>.rinfo".
            if (File(
                    String.format(
                        "%s/%s",
                        StoragePaths.getAudioFolderPath(key),
                        "$key.rinfo"
                    )
                ).exists()
            ) {
                return true
            }
        }
        return false
    }
}
