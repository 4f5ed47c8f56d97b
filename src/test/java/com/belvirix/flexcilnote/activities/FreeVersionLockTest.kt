package com.belvirix.flexcilnote.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.u_2
import app.control.DrawingResources
import app.control.ViewMetrics
import app.drawing.model.PenType
import app.pdf.session.EditorTestDocuments
import app.settings.ConfigManager
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.store.BelvirixStoreActivity
import com.belvirix.flexcilnote.ui.ballonpopup.pentools.PenEditingLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pdfview.PdfView
import writing.pen.PenManager
import java.time.Duration

/** Free-version locks: in the free version a locked pen option asks for the store and follows its outcome. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FreeVersionLockTest {
    private val context = RuntimeEnvironment.getApplication()
    private val wasFree = u_2.g

    @After
    fun restoreFlag() {
        app.pdf.session.EditorTestScreen.closeWindows()
        u_2.g = wasFree
    }

    private fun <T : View> findAll(root: View, type: Class<T>, into: MutableList<T> = mutableListOf()): List<T> {
        if (type.isInstance(root)) into += type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) findAll(root.getChildAt(i), type, into)
        return into
    }

    @Test
    fun lockedMaskingPenAsksForTheStoreAndRefreshesItsLockWhenItCloses() {
        // The free version (the education main screen clears this flag).
        u_2.g = true
        val fileKey = EditorTestDocuments.importPdf(context, 1)
        ViewMetrics.initDimensions(context)
        DrawingResources.loadResources(context)
        PdfView.isEduMode = true
        PenManager.initialize(context)
        ConfigManager.load()
        val intent = Intent(context, WritingViewActivity::class.java).putExtra("openfilekey", fileKey)
        val activity = Robolectric.buildActivity(WritingViewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        // The pen editor, as tapping the selected pen of the toolbar opens it.
        activity.showPenEditMenu(PenManager.selectedIndex, Rect(0, 0, 40, 40))
        shadowOf(Looper.getMainLooper()).idle()
        val editor = findAll(activity.window.decorView, PenEditingLayout::class.java).single()
        val lock = editor.findViewById<View>(R.id.id_pentype_masking_btn_lock)
        assertEquals(View.VISIBLE, lock.visibility)

        editor.findViewById<View>(R.id.id_pentype_maskingpen_btn).performClick()

        // The masking pen stays locked: the store is asked for instead.
        assertNotEquals(PenType.masking, PenEditingLayout.drawingMode)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BelvirixStoreActivity::class.java.name, started.intent.component!!.className)
        assertEquals(4512, started.requestCode)
        // Hidden here so that only the editor's refresh, once the store closes, can show it again.
        lock.visibility = View.GONE
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, lock.visibility)
    }
}
