/*
 * A bottom notification bar driven by TaskEvents: updateState changes the shared NoteListState
 * flags on the calling thread, then posts a different runnable to the main looper for each event
 * kind. After inflation it wires the cancel and close clicks, keeps the title and progress views,
 * pads its bottom and starts hidden.
 */
package com.belvirix.flexcilnote.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.TaskRunnable as ActivityTaskRunnable
import androidx.appcompat.widget.UiStepRunnable
import androidx.fragment.app.ViewPostRunnable
import app.click.ClickDispatcher
import com.amplifyframework.devmenu.SharedClickListener
import com.belvirix.flexcilnote.edu.R
import control.NoteListState
import app.control.TaskEvent
import app.control.ViewMetrics
import app.dispatch.TaskRunnable

class CreateDocumentNotificationBar
    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : LinearLayout(context, attrs, 0) {
        private var titleText: TextView? = null
        var progressBar: ProgressBar? = null

        companion object {
            const val STATE_NONE = 0
        }

        // A null event is ignored; reload stays disabled from OnStart until OnEnded or OnCanceled
        // turns it back on, and OnProgress changes no shared state.
        fun updateState(taskEvent: TaskEvent?) {
            when (taskEvent) {
                null -> {
                }

                is TaskEvent.OnStart -> {
                    NoteListState.isNoteListReloadDisabled = true
                    // Neither OnEnded nor OnCanceled clears this id.
                    NoteListState.updatingContentId = taskEvent.contentId
                    // Posting lets updateState be called from any thread, because the runnable
                    // itself runs on the main looper.
                    Handler(Looper.getMainLooper()).post(ViewPostRunnable(this, 15, taskEvent))
                }

                is TaskEvent.OnProgress -> {
                    Handler(Looper.getMainLooper()).post(TaskRunnable(this, 7, taskEvent))
                }

                is TaskEvent.OnEnded -> {
                    NoteListState.isNoteListReloadDisabled = false
                    Handler(Looper.getMainLooper()).post(ActivityTaskRunnable(16, this))
                }

                is TaskEvent.OnCanceled -> {
                    NoteListState.isNoteListReloadDisabled = false
                    Handler(Looper.getMainLooper()).post(UiStepRunnable(15, this))
                }
            }
        }

        override fun onFinishInflate() {
            super.onFinishInflate()

            titleText = findViewById(R.id.create_document_notibar_title_text)

            findViewById<TextView>(R.id.create_document_notibar_cancel)?.setOnClickListener(SharedClickListener(12, this))
            findViewById<TextView>(R.id.create_document_notibar_close)?.setOnClickListener(ClickDispatcher(13, this))

            progressBar = findViewById(R.id.create_document_notibar_progress)

            // dpToPixel gets 55 in a compact layout and 20 otherwise, and the result is applied as
            // bottom padding.
            val bottomMargin = ViewMetrics.dpToPixel(if (ViewMetrics.isCompactLayout()) 55 else 20)
            this.setPadding(0, 0, 0, bottomMargin)
            // The bar starts GONE and takes no layout space until its visibility is changed.
            this.visibility = GONE
        }
    }
