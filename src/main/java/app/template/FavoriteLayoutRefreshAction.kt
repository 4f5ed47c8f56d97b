/*
 * Callback that clears the favorite layout's selection and then reloads its favorites when
 * invoked.
 */
package app.template

import com.belvirix.flexcilnote.ui.template.TemplateFavoriteLayout

class FavoriteLayoutRefreshAction(private val layout: TemplateFavoriteLayout) : Function0<Unit> {
    override fun invoke() {
        this.layout.clearSelection()
        this.layout.reloadFavorites()
    }
}
