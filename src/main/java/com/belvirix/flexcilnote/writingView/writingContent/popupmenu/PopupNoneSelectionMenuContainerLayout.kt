/*
 * Wires the popup menu shown when nothing is selected: after inflation it sizes the inner menu
 * layout, binds six buttons to the matching callbacks of actionListener and hides the lock
 * overlays. The editor calls refreshItems before each showing to enable or disable paste, and
 * setAnimatedVisibility to take the menu away. Clicks made while no listener is set do nothing.
 */
package com.belvirix.flexcilnote.writingView.writingContent.popupmenu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import app.popup.NoneSelectionMenuListener

class PopupNoneSelectionMenuContainerLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    /**
     * Receives every button click; the property and setActionListener both store into this same
     * field.
     */
    var actionListener: NoneSelectionMenuListener? = null

    /** Kotlin callers set the listener by this name; the JVM name keeps clear of the property's setter. */
    @JvmName("assignActionListener")
    fun setActionListener(listener: NoneSelectionMenuListener?) {
        actionListener = listener
    }

    var noneSelectionLayout: LinearLayout? = null

    /**
     * Any lock view missing from the layout is skipped, and calling again changes nothing; the
     * capture-gesture button has no lock view here.
     */
    fun hideLockedButtons() {
        val btnAddTextLock = findViewById<View>(R.id.id_popupmenu_addtext_lock)
        val btnAddImageLock = findViewById<View>(R.id.id_popupmenu_addimage_lock)
        val btnAddBookmarkLock = findViewById<View>(R.id.id_popupmenu_addbookmark_lock)
        val btnAddOutlineLock = findViewById<View>(R.id.id_popupmenu_addoutline_lock)
        val btnPasteLock = findViewById<View>(R.id.id_popupmenu_paste_lock)

        btnAddTextLock?.visibility = View.GONE
        btnAddImageLock?.visibility = View.GONE
        btnAddBookmarkLock?.visibility = View.GONE
        btnPasteLock?.visibility = View.GONE
        btnAddOutlineLock?.visibility = View.GONE
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        noneSelectionLayout = findViewById<View>(R.id.id_noneselmenu_layout) as? LinearLayout
        // Sized now: the editor keeps the menu on the screen by its width, which the first long
        // press would otherwise read as 0, before any layout.
        noneSelectionLayout?.let {
            // UNSPECIFIED lets the layout take the size its children ask for, with no limit from a
            // parent.
            it.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            it.layout(0, 0, it.measuredWidth, it.measuredHeight)
        }

        val addTextBtn = findViewById<View>(R.id.id_popupmenu_addtext) as? ImageButton
        addTextBtn?.setOnClickListener {
            actionListener?.onAddTextClicked()
        }

        val addImageBtn = findViewById<View>(R.id.id_popupmenu_addimage) as? ImageButton
        addImageBtn?.setOnClickListener {
            // Passes the clicked view itself, which is the add-image ImageButton.
            actionListener?.performPdfButtonAction(it as ImageButton)
        }

        val addBookmarkBtn = findViewById<View>(R.id.id_popupmenu_addbookmark) as? ImageButton
        addBookmarkBtn?.setOnClickListener {
            actionListener?.onAddBookmarkClicked()
        }

        val addImageOutlineBtn = findViewById<View>(R.id.id_popupmenu_addoutline) as? ImageButton
        addImageOutlineBtn?.setOnClickListener {
            actionListener?.onAddImageOutlineClicked()
        }

        val captureGestureBtn = findViewById<View>(R.id.id_popupmenu_capturegesture) as? ImageButton
        captureGestureBtn?.setOnClickListener {
            actionListener?.onCaptureGestureClicked()
        }

        val pasteBtn = findViewById<View>(R.id.id_popupmenu_paste) as? ImageButton
        pasteBtn?.setOnClickListener {
            actionListener?.onPasteClicked()
        }

        // Runs last, after all lookups, so every lock overlay starts hidden.
        hideLockedButtons()
    }

    /**
     * Called by the editor before each long-press showing: paste (which reads the system
     * clipboard) is offered only while the clipboard holds a clip.
     */
    fun refreshItems() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager
        // A missing clipboard service gives null, which compares unequal to true and so disables
        // paste.
        findViewById<View>(R.id.id_popupmenu_paste)?.isEnabled = clipboard?.hasPrimaryClip() == true
    }

    // Hides the menu, fading it out first when animated
    fun setAnimatedVisibility(isVisible: Boolean) {
        // True fades alpha from its current value to 0 over 150 ms on an accelerating curve, then
        // runs ViewTaskRunnable with this view; visibility itself is not changed in this branch.
        if (isVisible) {
            val animatorListener = app.writing.listeners.ViewTaskRunnable(7, this)
            this.animate()
                .alpha(0f)
                .setDuration(150)
                .withEndAction(animatorListener)
                .setInterpolator(AccelerateInterpolator())
                .start()
        } else {
            // False skips the fade and hides the menu at once, leaving alpha untouched.
            visibility = GONE
        }
    }
}
