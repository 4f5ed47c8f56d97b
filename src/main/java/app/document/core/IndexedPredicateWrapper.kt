/*
 * Adapts a Kotlin function into a java.util.function.Predicate: each kind returns the function's
 * result cast to Boolean, so a null result throws from the cast.
 */
package app.document.core

import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerPackManager
import java.util.function.Predicate

class IndexedPredicateWrapper(private val kind: Int, private val predicate: Function1<Any?, Boolean?>) : Predicate<Any?> {
    override fun test(t: Any?): Boolean {
        when (kind) {
            0 -> return predicate.invoke(t) as Boolean

            else -> {
                val stickerPackManager = StickerPackManager
                return predicate.invoke(t) as Boolean
            }
        }
    }
}
