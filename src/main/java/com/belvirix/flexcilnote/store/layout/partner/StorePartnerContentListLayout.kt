/*
 * A FrameLayout with only the inflation constructor, adding no behaviour of its own.
 */
package com.belvirix.flexcilnote.store.layout.partner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class StorePartnerContentListLayout
    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : FrameLayout(context, attrs)
