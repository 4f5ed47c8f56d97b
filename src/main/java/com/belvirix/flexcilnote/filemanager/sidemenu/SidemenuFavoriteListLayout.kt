/*
 * Shows every favorite item as a thumbnail row and rebuilds the whole list whenever the favorites
 * change. onFinishInflate registers a change callback that calls reloadFavorites, and
 * SideMenuLayout also calls it when the favorites tab is applied.
 */
package com.belvirix.flexcilnote.filemanager.sidemenu

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import com.amplifyframework.devmenu.ScreenClickListener
import com.belvirix.flexcilnote.edu.R
import app.control.DrawingResources
import app.document.core.DocumentManager
import app.document.core.FavoriteListManager
import app.listeners2.FragmentButtonListener

class SidemenuFavoriteListLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var listener: FragmentButtonListener? = null

    /**
     * Clears every child and inflates one row per favorite with no upper limit, decoding each
     * thumbnail from disk again on every reload. Rows whose inflated view is not a
     * RecentFavItemLayout are skipped.
     */
    fun reloadFavorites() {
        removeAllViews()
        val favorites = DocumentManager.favoriteItems

        for (item in favorites) {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.filem_recentfav_item, this, false)
            if (view !is RecentFavItemLayout) {
                continue
            }
            var thumbnail = BitmapFactory.decodeFile(item.getThumbnailPath())
            // decodeFile returns null for a missing or unreadable file. Folders then use the
            // drawable for their colour; if no resource id or drawable is found, the thumbnail
            // stays null when passed to setItem. Other items fall back to a fixed image.
            if (thumbnail == null) {
                if (item.isDirectory()) {
                    val folderBackPath =
                        DrawingResources.penBallpenMaskDrawableBitmap
                    val folderColorResId =
                        DrawingResources.getFolderColorResId(item.getColor())
                    if (folderColorResId != null) {
                        val drawable = AppCompatResources.getDrawable(
                            context,
                            folderColorResId
                        )
                        if (drawable != null) {
                            thumbnail = drawable.toBitmap()
                        }
                    }
                } else {
                    thumbnail = BitmapFactory.decodeResource(resources, R.drawable.img_pageman_btnextend)
                }
            }

            // Only rows for items that are not folders draw a shadow.
            view.setUseShadow(!item.isDirectory())
            view.setItem(thumbnail, item.name)
            view.setOnClickListener(ScreenClickListener(item, 4, this))
            addView(view)
        }

    }

    fun setFragmenetButtonListener(listener: FragmentButtonListener) {
        this.listener = listener
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        DocumentManager.favoriteListManager.setChangeListener(object : FavoriteListManager.FavoriteChangeListener {
            override fun onChanged() {
                reloadFavorites()
            }
        })
    }
}
