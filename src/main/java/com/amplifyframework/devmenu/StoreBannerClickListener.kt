package com.amplifyframework.devmenu

import android.app.Activity
import android.view.View
import app.purchase.store.StoreLauncher

/**
 * The shrinker's click listener under the short name its callers use (own code, not Amplify's);
 * [kind] tells the setting places apart.
 *
 * Kind 8 is the free-version banner of the editor's annotation list: it opens the store at its
 * premium page.
 */
class StoreBannerClickListener(private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            8 -> {
                val activity = v?.context as? Activity ?: return
                StoreLauncher.openStore(activity)
            }
        }
    }
}
