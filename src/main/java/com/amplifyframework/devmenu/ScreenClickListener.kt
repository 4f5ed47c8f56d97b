/*
 * Routes clicks from many unrelated screens through one View.OnClickListener. The constructor
 * stores a target, an integer kind and an argument, and onClick casts target and argument to the
 * types that kind expects before acting. Most branches do little work of their own: they hand a
 * key, item, rect or position to a listener held by an adapter or layout, and when that listener
 * is null the click is dropped. The fields are read-only, so one instance can fire any number of
 * times, and the casts are checked on each click rather than at construction.
 */
package com.amplifyframework.devmenu

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduLoginChooserLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.sidemenu.SidemenuFavoriteListLayout
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
import com.belvirix.flexcilnote.ui.ballonpopup.fontsize.FontSizeAdapter
import com.belvirix.flexcilnote.ui.modalpopup.EditAccountNameLayout
import com.belvirix.flexcilnote.ui.slideup.SettingMyAccountLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDeleteCaustionLayout
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationAdapter
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupNoneSelectionMenuContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupPenColorEditMenuLayout
import app.control.DrawingResources
import app.control.ViewMetrics
import reference.DestinationReference
import app.elvetia.CategoryAdapter
import app.elvetia.CategoryItem
import app.document.core.DocumentManager
import app.documents.DocsGridListItemAdapter
import app.fileitem.FileItem
import app.popup.listener.NavigationAdapter
import app.drawing3.PenToolAdapter
import app.purchase.store.ProductDetailsItem
import doctab.RecentDocAdapter
import app.store.product.ProductListAdapter

/**
 * One click listener shared by many screens; kind selects the branch and fixes the expected types of
 * target and argument, so a mismatched pairing fails with a ClassCastException only when the view is
 * clicked.
 */
class ScreenClickListener(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
    @JvmField val argument: Any?
) : View.OnClickListener {
    /**
     * The clicked view v is read only by kind 3, for its on-screen rect; every other branch takes
     * what it needs from target and argument.
     */
    override fun onClick(v: View) {
        // There is no branch for 0, so kind 0 and any value outside 1..14 fall into else, which
        // expects a pen colour edit layout and a list.
        when (kind) {
            // Kind 0 (Amplify's developer-menu fragments) calls the library's private members and
            // is left out; the app never builds this listener with kind 0.
            1 -> {
                // The image view may be null; then nothing toggles and the email visibility is not
                // refreshed.
                val item = target as ImageView?
                val self = argument as BelvirixEduLoginChooserLayout
                if (item != null) {
                    item.isSelected = !item.isSelected
                    self.updateEmailVisibility()
                }
            }
            2 -> {
                val adapter = target as DocsGridListItemAdapter
                val item = argument as FileItem
                // Only the file's key is passed on, not the FileItem itself.
                adapter.listener?.onItemClick(item.getKey())
            }
            3 -> {
                val adapter = target as CategoryAdapter
                val item = argument as CategoryItem
                val rect = Rect()
                // Fills rect with the visible part of the clicked view in global coordinates; the
                // Boolean result of the call is not checked.
                v.getGlobalVisibleRect(rect)
                // Shifts the rect left by the open side menu width, keeping its vertical position;
                // the status bar height is then subtracted, so the listener receives a rect
                // measured from below the status bar.
                rect.offset(
                    -adapter.context.resources.getDimension(R.dimen.open_sidemenu_size).toInt(),
                    0
                )
                // Example: a global rect with left 400 and top 300, a side menu width of 240 px
                // and a status bar of 24 px reaches the listener as left 160, top 276.
                rect.offset(0, -ViewMetrics.statusBarHeight)
                adapter.listener?.onCategoryClick(item, rect)
            }
            4 -> {
                val fileItem = target as FileItem
                val self = argument as SidemenuFavoriteListLayout
                // Directories are not opened here; their key goes to the layout's listener as a
                // message.
                if (fileItem.isDirectory()) {
                    self.listener?.onMessage(fileItem.getKey())
                } else {
                    // The result's first value decides success; on failure, second may hold an
                    // error text, and when it is null a string resource is shown instead.
                    val result = DocumentManager.tryOpen(fileItem.getKey())
                    if (!result.first) {
                        val errorMessage = result.second
                        val toast = if (errorMessage != null) {
                            Toast.makeText(self.context, errorMessage, Toast.LENGTH_SHORT)
                        } else {
                            Toast.makeText(self.context, R.string.error_cant_open_file_key, Toast.LENGTH_SHORT)
                        }
                        toast.show()
                        return
                    } else {
                        // Opening happens only when the layout's context is a MainActivity; for
                        // any other context the as? cast yields null and nothing further happens.
                        val activity = self.context as? MainActivity
                        activity?.openDocument(fileItem.getKey(), null) {}
                    }
                }
            }
            5 -> {
                val item = target as ImageButton
                val self = argument as PDFPagesNavigationLayout
                // A hidden button ignores the click, so a refresh fires only while the button is
                // visible.
                if (item.visibility == View.VISIBLE) {
                    self.pageActionListener?.onPagesRefreshed()
                }
            }
            6 -> {
                val adapter = target as ProductListAdapter
                val item = argument as ProductDetailsItem
                adapter.listener?.onProductClick(item)
            }
            7 -> {
                val adapter = target as RecentDocAdapter
                val item = argument as String
                adapter.listener?.onSelectDocument(item)
            }
            8 -> {
                val text = target as TextView
                val self = argument as FontSizeAdapter
                // 23 is the fallback font size when the text is not a number
                val targetFontSize = text.text.toString().toIntOrNull() ?: 23
                // The listener is notified before the loop runs, so the loop's comparison reads
                // getCurrentFontSize after the listener has handled the new size.
                self.listener?.onFontSizeSelected(targetFontSize)
                val layoutManager = self.layoutManager
                // Only rows currently laid out are visited; for example, with rows 3 to 7 visible,
                // positions 3, 4, 5, 6 and 7 are checked and the loop breaks after 7.
                var first = layoutManager.findFirstVisibleItemPosition()
                val last = layoutManager.findLastVisibleItemPosition()
                if (first <= last) {
                    while (true) {
                        val viewChild = layoutManager.findViewByPosition(first)
                        if (viewChild != null) {
                                val childView = viewChild.findViewById<View>(R.id.id_fontsize_textview) as? TextView
                            if (childView != null) {
                            // A row is selected exactly when its number, or 23 if it is not
                            // numeric, equals the current size, or 23 if there is no listener; so
                            // with no listener, only rows reading 23 or non-numeric text end up
                            // selected.
                            childView.isSelected = (childView.text.toString().toIntOrNull() ?: 23) == (self.listener?.getCurrentFontSize() ?: 23)
                            }
                        }
                        if (first == last) break
                        first++
                    }
                }
            }
            9 -> {
                val self = target as SettingMyAccountLayout
                val textView = argument as TextView?
                val modal = self.modalPopupContainer?.get()
                val popupView = modal?.inflateContent(R.layout.modal_popup_account_name_edit)
                val editLayout = popupView as? EditAccountNameLayout
                if (editLayout != null) {
                    editLayout.setAccountName(textView?.text.toString())
                    editLayout.setActionListener(SettingMyAccountLayout.AccountNameSaveListener(self, textView))
                    val size = DrawingResources.accountNameEditSize
                    // Width and height come from the shared size truncated to Int, and the same
                    // size object is also passed to showContent.
                    editLayout.getLayoutParams()?.width = size.width.toInt()
                    editLayout.getLayoutParams()?.height = size.height.toInt()
                    // The container is fetched again rather than reusing modal; if it is null now,
                    // the layout is configured but never shown.
                    val container = self.modalPopupContainer?.get()
                    if (container != null) {
                        container.showContent(editLayout, size)
                    }
                }
            }
            10 -> {
                val item = target as ImageButton?
                val self = argument as SettingSconnAccountDeleteCaustionLayout
                if (item != null) {
                    item.isSelected = !item.isSelected
                }
                // The delete button state is refreshed even when the button is null, unlike kind
                // 1, where a null view skips the update.
                self.updateDeleteButtonState()
            }
            11 -> {
                val adapter = target as AnnotationAdapter
                val item = argument as DestinationReference?
                adapter.listener?.openDocumentPage(item, false)
            }
            12 -> {
                val adapter = target as NavigationAdapter
                val holder = argument as NavigationAdapter.NavItemHolder
                adapter.selectPosition(holder.absoluteAdapterPosition)
                val context = adapter.context
                // The selection changes in any context, but the page jump happens only inside a
                // WritingViewActivity.
                if (context is WritingViewActivity) {
                    (context as WritingViewActivity).moveToPage(holder.absoluteAdapterPosition, true, true)
                }
            }
            13 -> {
                val holder = target as PenToolAdapter.PenToolViewHolder
                val adapter = argument as PenToolAdapter
                // When there is no colour button the index is null and the click is dropped.
                val index = holder.colorButton?.pentoolIndex
                if (index != null) {
                    adapter.onPenItemClicked(index, holder.selectionLayout)
                }
            }
            14 -> {
                val self = target as PopupNoneSelectionMenuContainerLayout
                val button = argument as ImageButton?
                self.actionListener?.onMenuButtonClick(button)
            }
            else -> {
                val self = target as PopupPenColorEditMenuLayout
                val colorList = argument as List<*>
                // The element at index 2 is read as a Number for both calls, so the list needs at
                // least three elements; the same value is sent as a preview first and then as the
                // selection.
                self.actionListener?.onColorPreview((colorList[2] as Number).toInt())
                self.actionListener?.onColorSelected((colorList[2] as Number).toInt())
            }
        }
    }
}
