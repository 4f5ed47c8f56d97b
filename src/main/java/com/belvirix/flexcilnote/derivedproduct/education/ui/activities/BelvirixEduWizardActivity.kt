/*
 * Serves as the entry screen of the education flavor. It first sets up client, storage, drawing,
 * PDF and font state. It then either jumps to MainActivity when an auth token is stored or posts
 * the welcome wizard step. The embedded step layout reports through StepActionListener, whose
 * calls show or hide a loading overlay or, on keyboard hide, open MainActivity. Back presses reach
 * the step layout first, and results from started activities are checked for a license-limit
 * marker.
 */
package com.belvirix.flexcilnote.derivedproduct.education.ui.activities

import app.education2.EduClient
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.ViewPostRunnable
import com.belvirix.androidpdfium.PdfLibrary
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWizardStep1PagerLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import app.control.DrawingResources
import app.control.FontManager
import app.control.ViewMetrics
import app.drawing.model.StoragePaths
import pdfview.PdfView
import app.education.EduEmailErrorHandler
import app.education.EduWizardStep
import app.education.IgnoreErrorCallback
import app.education.IgnoreStringCallback

class BelvirixEduWizardActivity : AppCompatActivity(),
    BelvirixEduWizardStep1PagerLayout.StepActionListener {

    private var stepLayout: BelvirixEduWizardStep1PagerLayout? = null
    private var loadingView: ViewGroup? = null

    /**
     * A next request shows the loading overlay, and onBackRequested hides it again with INVISIBLE.
     */
    override fun onNextRequested() {
        loadingView?.visibility = View.VISIBLE
    }

    override fun onKeyboardHide() {
        openMainActivity()
    }

    override fun onBackRequested() {
        loadingView?.visibility = View.INVISIBLE
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
     * stacking a new one. The wizard then finishes so back cannot return to it.
     */
    fun openMainActivity() {
        Intent(this, MainActivity::class.java).run {
            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(this)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            // The whole result intent is turned into a URI string and searched, ignoring case, for
            // licenselimited. Any exception is printed and swallowed so the result still reaches
            // super.
            if (data?.toUri(0)?.contains("licenselimited", true) == true) {
                Toast.makeText(
                    this@BelvirixEduWizardActivity,
                    R.string.edu_msg_cannot_sigin_license_limit,
                    Toast.LENGTH_SHORT
                ).show()
                Log.d("LicenseLimitedCaustion", "### $resultCode")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // A visible step layout gets first chance at back. The default handling runs only when
        // goBackStep does not return true.
        if (stepLayout?.visibility == View.VISIBLE) {
            if (stepLayout?.goBackStep() == true)
                return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies when the window and its views are
        // created.
        setTheme(R.style.AppThemeNoActionBar)
        super.onCreate(savedInstanceState)

        // EduClient is initialized before StoragePaths, whose paths take the encoded email read
        // from it.
        EduClient.initialize(this)
        StoragePaths.initPaths(this, EduClient.getEncodedEmail(this))
        ViewMetrics.initDimensions(this)
        DrawingResources.loadResources(this)
        try {
            getString(R.string.default_record_noti_channel_name)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        PdfView.isEduMode = true
        PdfLibrary.initialize()

        FontManager.loadFallbackFont()

        setContentView(R.layout.activity_flexcilsconn_wizard)

        loadingView = findViewById<View>(R.id.id_wizard_loading_progress) as? ViewGroup

        val modalPopupContainer =
            findViewById<View>(R.id.id_modalpopup_container) as? ModalPopupContainerLayout

        stepLayout = findViewById<View>(R.id.id_wizard_step1) as? BelvirixEduWizardStep1PagerLayout
        stepLayout?.actionListener = this

        var token = EduClient.getAuthToken(this)
        // A stored token skips the wizard. The return also skips the welcome step, orientation
        // setting and domain refresh below.
        if (!token.isNullOrEmpty()) {
            openMainActivity()
            return
        }

        // The welcome step is posted to the decor view, so it runs from the message queue after
        // onCreate returns.
        window.decorView.post(ViewPostRunnable(EduWizardStep.WELCOME, 11, this))

        // Screens that are not large are locked to portrait, while large screens leave orientation
        // to the system.
        if (!ViewMetrics.isLargeScreen) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        try {
            // Domain info is refreshed only when saved auth info exists. Thrown exceptions are
            // printed and ignored.
            EduClient.loadAuthInfo(this)?.let {
                EduClient.updateActiveDomainInfo(
                    this,
                    it,
                    EduEmailErrorHandler(this), IgnoreStringCallback,
                    IgnoreErrorCallback
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
