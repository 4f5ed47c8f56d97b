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

    /** Whether a sync is running; the completion task clears it when it parks the animation. */
    var isSyncing: Boolean = false

    /** The Lottie view itself, under the name the sync tasks use. */
    val animationView: LottieAnimationView get() = this

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
