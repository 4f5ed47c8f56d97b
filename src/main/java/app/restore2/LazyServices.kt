/*
 * Holds an importer and a manager, each built from the context on first access.
 */
package app.restore2

import android.content.Context

class LazyServices(
    context: Context
) {

    val cacheLazy = lazy { PremiumFileImporter(context) }

    val storeLazy = lazy { PremiumManager(context) }

}
