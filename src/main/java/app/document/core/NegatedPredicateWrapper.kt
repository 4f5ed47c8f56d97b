/*
 * Adapts a Kotlin function into a java.util.function.Predicate and returns the function's own
 * result cast to Boolean.
 */
package app.document.core

import app.annotation.selection.SnapGuides
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerPackManager
import java.util.function.Predicate

class NegatedPredicateWrapper(private val kind: Int, private val predicate: Function1<Any?, Boolean?>) : Predicate<Any?> {
    override fun test(t: Any?): Boolean {
        // Kinds 0, 1, 2 and any other value all give the same result; a null result from the
        // predicate makes the cast throw.
        when (kind) {
            0 -> return predicate.invoke(t) as Boolean
            1 -> {
                val stickerPackManager = StickerPackManager
                return predicate.invoke(t) as Boolean
            }

            2 -> {
                val stickerPackManager2 = StickerPackManager
                return predicate.invoke(t) as Boolean
            }

            else -> {
                val snapGuides = SnapGuides
                return predicate.invoke(t) as Boolean
            }
        }
    }
}
