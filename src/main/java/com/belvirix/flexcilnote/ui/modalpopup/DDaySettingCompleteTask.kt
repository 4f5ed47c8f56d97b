package com.belvirix.flexcilnote.ui.modalpopup

import android.view.View
import android.widget.Toast
import com.belvirix.flexcilnote.edu.R
import app.braroLia.EduDDayPostRequest
import app.education2.EduClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun DDaySettingCompleteTask(
    contentsLayout: DDaySettingPopupContentsLayout,
    dDayInfo: EduDDayPostRequest
) {
    // Both failure callbacks hide the progress bar and show the message as a long toast. They
    // leave the set button unchanged, so the user can try again.
    EduClient.setDDayInfo(contentsLayout.getContext(), dDayInfo, {
            // Hide progress Dialog
            CoroutineScope(Dispatchers.Main).launch {
                contentsLayout.progressBar?.visibility = View.GONE

                // Okay 버튼 비활성 표시
                contentsLayout.dDaySetButton?.isEnabled = false
                Toast.makeText(
                    contentsLayout.context,
                    contentsLayout.context?.getString(R.string.msg_d_day_put_success),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }, { errorMessage ->
            CoroutineScope(Dispatchers.Main).launch {
                contentsLayout.progressBar?.visibility = View.GONE
                Toast.makeText(
                    contentsLayout.context,
                    errorMessage,
                    Toast.LENGTH_LONG
                ).show()
            }
        }, { errorMessage ->
            CoroutineScope(Dispatchers.Main).launch {
                contentsLayout.progressBar?.visibility = View.GONE
                Toast.makeText(
                    contentsLayout.context,
                    errorMessage,
                    Toast.LENGTH_LONG
                ).show()
            }
        }, false
    )
}
