package com.belvirix.flexcilnote.ui.sync

import android.content.Context
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView

class SyncAnimatingView : LottieAnimationView {
    enum class AnimationState {
        WAIT,
        UPLOAD,
        DOWNLOAD,
    }

    /**
     * Only stored here; starts as WAIT and nothing in this class reacts when it changes.
     */
    var state: AnimationState = AnimationState.WAIT

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
