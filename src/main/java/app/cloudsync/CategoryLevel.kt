package app.cloudsync

import android.content.Context
import java.lang.ref.WeakReference

/** The screen that on-demand sync requests are made for, held weakly so it can go away. */
class CategoryLevel {
    private var contextRef: WeakReference<Context>? = null

    fun setContext(context: Context?) {
        contextRef = context?.let { WeakReference(it) }
    }

    fun getContext(): Context? = contextRef?.get()
}
