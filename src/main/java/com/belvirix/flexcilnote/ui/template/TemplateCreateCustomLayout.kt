/*
 * Lets the user name a custom template, shown with a preview image, inside a slide-up container.
 * After inflation a text watcher shows the clear button and title only while the name is
 * non-empty. A GlobalLayoutAdjuster is registered to cap the preview height, and setting a new
 * image registers another. On confirm, the name, image path, source PDF path and edited item's key
 * go to the listener; cancel deletes the file at imagePath.
 */
package com.belvirix.flexcilnote.ui.template

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.bumptech.glide.Glide
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ShadowImageView
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentContainer
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import app.template.TemplateCustomListItem
import app.template.TemplateSubmitCallback

class TemplateCreateCustomLayout : FrameLayout, SlideUpContentContainer.ContainerListener {
    var listener: TemplateSubmitCallback? = null

    var imagePath: String = ""

    var originalPdfFilePath: String? = null
    var editItem: TemplateCustomListItem? = null


    internal var previewImage: ShadowImageView? = null
    var nameEditText: AppCompatEditText? = null
    private var clearButton: ImageButton? = null
    private var titleView: TextView? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()

        previewImage = findViewById(R.id.iv_custom_template)
        nameEditText = findViewById(R.id.id_custom_template_name_edittext)
        nameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The watcher also fires on programmatic setText, so both the clear button and
                // setEditCustomTemplateItem update these views through it.
                val editString = s?.toString() ?: return
                val visible = editString != ""
                clearButton?.visibility = if (visible) VISIBLE else GONE
                titleView?.visibility = if (visible) VISIBLE else GONE
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        clearButton = findViewById(R.id.btn_delete_custom_template_name_string)
        clearButton?.setOnClickListener {
            nameEditText?.setText("")
        }
        titleView = findViewById(R.id.tv_check_custom_template_title_name)

        installLayoutListener()
    }

    fun setCustomTemplateImage(filePath: String) {
        imagePath = filePath

        previewImage?.let {
            // Int.MIN_VALUE is Glide's original-size marker, so the image loads at full size, and
            // nothing from this load is written to Glide's disk cache.
            Glide.with(context).load(filePath).override(Int.MIN_VALUE, Int.MIN_VALUE)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(it)

        }

        // Registers a further adjuster so the height cap is applied again once the new image has
        // been laid out.
        installLayoutListener()
    }

    fun setEditCustomTemplateItem(editItem: TemplateCustomListItem?) {
        // A null item is ignored, so the previous editItem and name text stay as they were.
        if (editItem == null) return
        this.editItem = editItem

        nameEditText?.setText(editItem.name)
    }

    override fun onConfirm() {
        var name = nameEditText?.text?.toString() ?: ""
        if (name.isEmpty()) {
            // An empty name, including one from a missing edit text, falls back to the
            // unnamed-template string.
            name = resources.getString(R.string.unnamed_template)
        }

        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden before the listener is called.
        imm.hideSoftInputFromWindow(windowToken, 0)

        // editItem?.key is null when no item was set for editing, which marks a new template.
        listener?.onTemplateSubmit(imagePath, originalPdfFilePath, name, editItem?.key)
    }

    override fun onCancel() {
        // Removes the image file so a cancelled template leaves no file behind;
        // originalPdfFilePath is left untouched.
        val delFile = File(imagePath)
        if (delFile.exists()) {
            delFile.delete()
        }
    }

    private fun installLayoutListener() {
        // All three views must exist, since assigning a null lookup to these non-null types
        // throws; so this runs only after inflation.
        fun adjustLayout() {
            val mainLayout: ConstraintLayout =
                findViewById(R.id.cl_create_custom_template_container)
            val guideline3: Guideline = findViewById(R.id.guideline3)
            val guideline4: Guideline = findViewById(R.id.guideline4)

            mainLayout.viewTreeObserver.addOnGlobalLayoutListener(
                GlobalLayoutAdjuster(mainLayout, guideline3, guideline4, this)
            )
        }

        adjustLayout()
    }
}
