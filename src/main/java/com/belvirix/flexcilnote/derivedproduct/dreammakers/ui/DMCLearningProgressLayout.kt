/*
 * Caches the avatar, user id, progress bar and percentage label children after inflation. It
 * forwards a 0 to 1 progress value to both the bar and the label. A child that is missing or of an
 * unexpected type stays null, and setLearningProgress then skips it silently.
 */
package com.belvirix.flexcilnote.derivedproduct.dreammakers.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R

class DMCLearningProgressLayout(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {
    private var avatarImgView: ImageView? = null
    private var useridTextView: TextView? = null
    private var progressView: DMCLearningProgressView? = null
    private var progressText: TextView? = null
    /**
     * The type checks guard against ids that resolve to a different view class, leaving the field
     * null instead of throwing.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        val avatarImgView: View? = findViewById(R.id.id_user_avatar_imgview)
        if (avatarImgView is ImageView) {
            this.avatarImgView = avatarImgView
        }
        val useridTextView: View? = findViewById(R.id.id_userid_textview)
        if (useridTextView is TextView) {
            this.useridTextView = useridTextView
        }
        val progressView: View? = findViewById(R.id.id_progress_bar)
        if (progressView is DMCLearningProgressView) {
            this.progressView = progressView
        } else {
            this.progressView = null
        }
        val progressText = findViewById<View>(R.id.id_progress_textview)
        if (progressText is TextView) {
            this.progressText = progressText
        } else {
            this.progressText = null
        }

    }

    fun setLearningProgress(progress: Float) {
        // 학습 진행 정도를 설정합니다. (0.0 ~ 1.0 사이의 값)
        progressView?.let {
            it.setProgress(progress)
        }
        progressText?.let {
            // The label truncates and does not clamp, while the bar's setProgress clamps. For
            // example, 0.456 shows 45%, and 1.2 shows 120% with a full bar.
            it.text = "${(progress * 100.0f).toInt()}%"
        }
    }
}
