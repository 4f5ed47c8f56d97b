/*
 * Matches a TemplateItem against the target by equal fileName only; other fields are ignored.
 */
package app.restore2

import com.belvirix.flexcilnote.ui.publicdata.TemplateItem

internal class TemplateFileNameMatcher(private val target: TemplateItem) : (TemplateItem) -> Boolean {
    override fun invoke(item: TemplateItem): Boolean {
        return item.fileName == target.fileName
    }
}
