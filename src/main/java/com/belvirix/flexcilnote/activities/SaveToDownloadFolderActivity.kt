/*
 * Finishes at once without showing a screen. It returns result code 2000 with a new intent that
 * copies whichever of the three flexcil string extras the launching intent carries, and adds
 * flexcilcheck set to 2021.
 */
package com.belvirix.flexcilnote.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SaveToDownloadFolderActivity : AppCompatActivity() {
    companion object {
        const val DEFAULT_CODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = Intent()
        // Absent extras are skipped, so the result carries only the extras the caller sent.
        this.intent.getStringExtra("flexciluri")?.toCharArray()?.let { intent.putExtra("flexciluri", String(it)) }
        this.intent.getStringExtra("flexcilfilename")?.toCharArray()?.let { intent.putExtra("flexcilfilename", String(it)) }
        this.intent.getStringExtra("flexcilmimetype")?.toCharArray()?.let { intent.putExtra("flexcilmimetype", String(it)) }
        intent.putExtra("flexcilcheck", 2021)

        setResult(2000, intent)
        finish()
    }
}
