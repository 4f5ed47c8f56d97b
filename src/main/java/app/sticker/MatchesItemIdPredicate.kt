/*
 * Predicate that matches a ContentInfo whose key equals the target id.
 */
package app.sticker

import app.content.ContentInfo

class MatchesItemIdPredicate(private val targetId: String) :
    (ContentInfo) -> Boolean {
    override fun invoke(item: ContentInfo): Boolean {
        return item.key == targetId
    }
}
