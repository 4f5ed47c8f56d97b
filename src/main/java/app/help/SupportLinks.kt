/*
 * Opens the help site in a viewer app and picks the Korean page when the device language is
 * Korean; a null context does nothing.
 */
package app.help

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Locale

 object SupportLinks {
     fun openSupportSite(context: Context?) {
         val link = if (Locale.getDefault().language == "ko") {
             "https://help.example/hc/ko"
         } else {
             "https://help.example"
         }

         val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
         context?.startActivity(intent)
     }
     /** Feedback from the settings goes to the support site. */
     fun openFeedback(context: Context?) = openSupportSite(context)

     /**
      * Empty, so VideoHelpAdapter shows no sections.
      */
     val VideoHelpSections = emptyList<Any>()
}
