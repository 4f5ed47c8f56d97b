/*
 * Gives the drag-capable recycler its own type, which PenButtonListView finds by id and casts to.
 */
package com.belvirix.flexcilnote.writingView.toolbar.pentool

import android.content.Context
import android.util.AttributeSet
import com.belvirix.flexcilnote.ui.java.DragItemRecyclerView

class PenButtonRecyclerView(context: Context, attrs: AttributeSet?) : DragItemRecyclerView(context, attrs)
