package core

import app.control.SessionHelper
import com.belvirix.flexcilnote.edu.R

/** Texts the exported PDF carries, in the language of the running app. */
object AppStrings {
    /** The title of the outline folder that holds the exported bookmarks. */
    val bookmarkFolderTitle: String
        get() = SessionHelper.activity?.getString(R.string.sidemenu_title_bookmark) ?: "Bookmarks"
}
