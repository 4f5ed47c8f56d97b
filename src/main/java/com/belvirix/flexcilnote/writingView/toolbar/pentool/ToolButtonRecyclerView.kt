/*
 * Recycler view type for the tool button row, keeping DragItemRecyclerView's drag behaviour
 * unchanged.
 */
package com.belvirix.flexcilnote.writingView.toolbar.pentool

import android.content.Context
import android.util.AttributeSet

import com.belvirix.flexcilnote.ui.java.DragItemRecyclerView

class ToolButtonRecyclerView(context: Context, attributeSet: AttributeSet?)
    : DragItemRecyclerView(context, attributeSet)
