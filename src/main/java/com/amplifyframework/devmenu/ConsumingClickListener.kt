package com.amplifyframework.devmenu

import android.view.View

/**
 * Click listener that only takes the click, so it neither reaches the views below nor leaves an
 * earlier action attached. Every kind behaves alike; kind only tells the setting places apart
 * (the sync status while hidden, a processing layout's cancel button after reset, the first
 * wizard page's back button, the recent stickers container).
 */
class ConsumingClickListener(private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) = Unit
}
