/*
 * Builds the folder create-or-edit panel that sits in a slide-up container. It binds nine color
 * buttons to DrawingResources.folderColorOptions, keeps the selected index in one field, and shows
 * the matching folder image. The container calls onCancel or onConfirm, which notify the
 * FolderEditListener and then hide the soft keyboard. setEditingFolderKey depends on the views
 * found in onFinishInflate, so it must be called after inflation finishes.
 */
package com.belvirix.flexcilnote.ui.slideup

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import com.belvirix.flexcilnote.edu.R
import app.control.DrawingResources
import app.document.core.DocumentManager

class FolderEditLayout constructor(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs), SlideUpContentContainer.ContainerListener {

    interface FolderEditListener {
        fun onCancel()
        fun onConfirm(color: Int, name: String)
    }

    @JvmField
    var actionListener: FolderEditListener? = null

    fun setActionListener(listener: FolderEditListener?) {
        actionListener = listener
    }

    /**
     * Alias that delegates to setActionListener. Either call replaces any earlier listener, and
     * passing null turns off the callbacks.
     */
    fun setListener(listener: FolderEditListener?) = setActionListener(listener)

    var nameEditText: AppCompatEditText? = null
    var folderImageView: ImageView? = null
    /**
     * Fallback fill for any button whose index is past the end of folderColorOptions. For example,
     * with 7 options, buttons 8 and 9 get this color.
     */
    val defaultColor = Color.argb(255, 152, 223, 254)
    /**
     * Shared index into both folderColorOptions and colorButtons. Starting at 6 preselects the
     * seventh option when no folder is being edited.
     */
    var selectedColorIndex = 6
    /**
     * Position i holds the button for option i. The list is rebuilt on every onFinishInflate.
     */
    val colorButtons = ArrayList<FolderColorButton?>()

    override fun onFinishInflate() {
        super.onFinishInflate()
        folderImageView = findViewById<View>(R.id.id_folder_imageview) as? ImageView
        nameEditText = findViewById<View>(R.id.id_name_edittext) as? AppCompatEditText
        // Clearing first keeps the list at exactly nine entries if inflation finishes more than
        // once.
        colorButtons.clear()
        // Missing buttons are added as null so list positions stay aligned with the color indices
        colorButtons.add((findViewById<View>(R.id.id_color_1) as? FolderColorButton)?.also {
            // Each button's fill comes from the first element of the option at the same index.
            it.setFolderColor(DrawingResources.folderColorOptions.getOrNull(0)?.first ?: defaultColor)
            it.setOnClickListener { selectColor(0) }
        })
        colorButtons.add((findViewById<View>(R.id.id_color_2) as? FolderColorButton)?.also {
            it.setFolderColor(DrawingResources.folderColorOptions.getOrNull(1)?.first ?: defaultColor)
            it.setOnClickListener { selectColor(1) }
        })
        colorButtons.add((findViewById<View>(R.id.id_color_3) as? FolderColorButton)?.also {
            it.setFolderColor(DrawingResources.folderColorOptions.getOrNull(2)?.first ?: defaultColor)
            it.setOnClickListener { selectColor(2) }
        })
        colorButtons.add((findViewById<View>(R.id.id_color_4) as? FolderColorButton)?.also {
            it.setFolderColor(DrawingResources.folderColorOptions.getOrNull(3)?.first ?: defaultColor)
            it.setOnClickListener { selectColor(3) }
        })

        colorButtons.add((findViewById<View>(R.id.id_color_5) as? FolderColorButton)?.also {
            it.setFolderColor(DrawingResources.folderColorOptions.getOrNull(4)?.first ?: defaultColor)
            it.setOnClickListener { selectColor(4) }
        })
        colorButtons.add((findViewById<View>(R.id.id_color_6) as? FolderColorButton)?.also {
            it.setFolderColor(DrawingResources.folderColorOptions.getOrNull(5)?.first ?: defaultColor)
            it.setOnClickListener { selectColor(5) }
        })
        colorButtons.add((findViewById<View>(R.id.id_color_7) as? FolderColorButton)?.also {
            it.setFolderColor(DrawingResources.folderColorOptions.getOrNull(6)?.first ?: defaultColor)
            it.setOnClickListener { selectColor(6) }
        })
        colorButtons.add((findViewById<View>(R.id.id_color_8) as? FolderColorButton)?.also {
            it.setFolderColor(DrawingResources.folderColorOptions.getOrNull(7)?.first ?: defaultColor)
            it.setOnClickListener { selectColor(7) }
        })
        colorButtons.add((findViewById<View>(R.id.id_color_9) as? FolderColorButton)?.also {
            it.setFolderColor(DrawingResources.folderColorOptions.getOrNull(8)?.first ?: defaultColor)
            it.setOnClickListener { selectColor(8) }
        })
        // Apply the current selection to the buttons and the folder icon
        selectColor(selectedColorIndex)

        // Hide the lock overlays of the color buttons
        findViewById<View>(R.id.id_color_1_lcok)?.visibility = View.GONE
        findViewById<View>(R.id.id_color_2_lcok)?.visibility = View.GONE
        findViewById<View>(R.id.id_color_3_lcok)?.visibility = View.GONE
        findViewById<View>(R.id.id_color_4_lcok)?.visibility = View.GONE
        findViewById<View>(R.id.id_color_5_lcok)?.visibility = View.GONE
        findViewById<View>(R.id.id_color_6_lcok)?.visibility = View.GONE
        findViewById<View>(R.id.id_color_8_lcok)?.visibility = View.GONE
        findViewById<View>(R.id.id_color_9_lcok)?.visibility = View.GONE
    }

    /**
     * The listener is notified before the keyboard is hidden. hideSoftInputFromWindow uses this
     * view's window token, so it only has an effect while the view is attached.
     */
    override fun onCancel() {
        actionListener?.onCancel()
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }

    override fun onConfirm() {
        // ifEmpty checks only for zero length, so a name of spaces is kept as typed, while an
        // empty field becomes the untitled_folder string.
        val nameData = nameEditText?.text.toString().ifEmpty { resources.getString(R.string.untitled_folder) }
        // The color argument is the option index, for example 6 when the seventh button is
        // selected.
        actionListener?.onConfirm(selectedColorIndex, nameData)
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Highlights only the button at index and clears all others, skipping null slots. An
     * out-of-range index is still stored, but then no button is highlighted and the folder image
     * is left unchanged.
     */
    fun selectColor(index: Int) {
        selectedColorIndex = index
        val size = colorButtons.size
        for (index2 in 0 until size) {
            colorButtons.getOrNull(index2)?.let { colorButton ->
                colorButton.isSelected = index2 == index
            }
        }
        // The folder image comes from the second element of the chosen option.
        DrawingResources.folderColorOptions.getOrNull(index)?.let { colorOption ->
            folderImageView?.setImageResource(colorOption.second)
        }
    }

    /**
     * Does nothing for a null key or for an item that is not a directory. It selects the first
     * option whose third element equals the folder's color, fills in the name, and returns. If no
     * option matches, the name field stays as it was.
     */
    fun setEditingFolderKey(key: String?) {
        if (key == null) return
        val fileItem = DocumentManager.findFileItem(key, true)
        if (fileItem != null && fileItem.isDirectory()) {
            val size = DrawingResources.folderColorOptions.size
            for (index in 0 until size) {
                DrawingResources.folderColorOptions.getOrNull(index)?.let { colorOption ->
                    if (colorOption.third == fileItem.getColor()) {
                        selectColor(index)
                        nameEditText?.setText(fileItem.name)
                        return
                    }
                }
            }
        }
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }
}
