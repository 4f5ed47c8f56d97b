/*
 * Shows up to ten recently opened documents as thumbnail rows and rebuilds them whenever the file
 * cache reports a change.
 */
package com.belvirix.flexcilnote.filemanager.sidemenu

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import app.document.core.DocumentManager
import app.document.core.FileCacheManager
import app.listeners2.ItemClickListener

class SidemenuRecentListLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val maxItems = 10

    /**
     * Paths are walked in the order the cache gives them, and a path with no matching item is
     * skipped without using one of the ten slots. Example: with 15 paths where paths 2 and 5 are
     * not found, the rows come from paths 1, 3, 4 and 6 to 12, and the loop stops after path 12.
     */
    fun reloadRecents() {
        removeAllViews()

        val recentPaths = DocumentManager.fileCacheManager.recentPaths
        var count = 0

        for (path in recentPaths) {
            val item = DocumentManager.findItem(path, true) ?: continue

            val inflater = LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.filem_recentfav_item, this, false)

            if (itemView !is RecentFavItemLayout) {
                continue
            }

            var thumbnail = BitmapFactory.decodeFile(item.getThumbnailPath())
            // Unlike the favorites list, every item without a decodable thumbnail gets the same
            // fallback image, with no separate case for folders.
            if (thumbnail == null) {
                thumbnail = BitmapFactory.decodeResource(
                    resources,
                    R.drawable.img_pageman_btnextend
                )
            }

            itemView.setItem(thumbnail, item.name)
            itemView.setOnClickListener(ItemClickListener(0, path, this, item))
            addView(itemView)

            count++
            if (count >= maxItems) {
                break
            }
        }

    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        DocumentManager.fileCacheManager.cacheListener = object : FileCacheManager.CacheListener {
            override fun onChanged() {
                reloadRecents()
            }
        }
    }
}
