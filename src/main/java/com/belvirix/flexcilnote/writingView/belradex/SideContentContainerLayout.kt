/*
 * Hosts one side-menu panel at a time in the id_sidecontent_container slot, choosing among the
 * annotation, bookmark, outline and navigation fragments. Fragments are created on first use and
 * cached in a SparseArray keyed by the content type's value, so switching back reuses the same
 * instance and its wiring. onFinishInflate must run before any showContentType call, because it
 * allocates the cache that showContentType dereferences with !!; it then shows the type saved in
 * ConfigManager.toolSettings. setContentType saves the choice before showing it, and
 * setCurrentAnnoId and setCurrentIndex forward to whichever fragment is current.
 */
package com.belvirix.flexcilnote.writingView.belradex

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
import com.belvirix.flexcilnote.writingView.belradex.bookmark.SideBookmarkFragment
import com.belvirix.flexcilnote.writingView.belradex.outline.SideOutlineFragment
import app.popup.listener.SideNavigationFragment
import app.settings.ConfigManager
import app.belradex.AnnotationPopupController
import app.belradex.BookmarkPopupController
import app.belradex.OutlinePopupController
import sidemenu.OutlineSelectionListener
import app.belradex.SideContentContainerListener
import app.belradex.SideFragmentBase
import app.belradex.SideNavigationCallback
import app.filemanager.option.SideContentType

class SideContentContainerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    // Manage instances in a SparseArray
    var fragments: SparseArray<SideFragmentBase>? = null

    var listener: SideContentContainerListener? = null

    var currentContentType: SideContentType? = null
    var currentFragment: SideFragmentBase? = null

    /** 현재 사용중인 프레그먼트 타입 얻기 */
    val currentFragmentType: SideContentType?
        get() = currentContentType

    /**
     *  Show selected fragment. A new one is created if needed.
     */
    fun showContentType(type: SideContentType) {
        // On a cache hit, creation and listener wiring are skipped, so each fragment gets its
        // controllers once and they stay bound to this layout.
        var fragment: Fragment? = fragments!![type.value]
        if (fragment == null) {
            fragment = when (type) {
                SideContentType.ANNOTATION -> AnnotationSidemenuFragment()
                SideContentType.BOOKMARK -> SideBookmarkFragment()
                SideContentType.OUTLINE -> SideOutlineFragment()
                SideContentType.NAVIGATION -> SideNavigationFragment()
            }
            // Each panel gets its own controller or listener objects, each built with this layout
            // as its argument.
            if (type == SideContentType.NAVIGATION) {
                val sideNavFragment = fragment as SideNavigationFragment
                sideNavFragment.navListener = SideNavigationCallback(this)
            }
            if (type == SideContentType.BOOKMARK) {
                val sideBookmarkFragment = fragment as SideBookmarkFragment
                sideBookmarkFragment.menuListener = BookmarkPopupController(this)
            }
            if (type == SideContentType.OUTLINE) {
                val sideOutlineFragment = fragment as SideOutlineFragment
                sideOutlineFragment.popupController = OutlinePopupController(this)
                sideOutlineFragment.selectedOutline = OutlineSelectionListener(this)
            }
            if (type == SideContentType.ANNOTATION) {
                val sideAnnotationFragment = fragment as AnnotationSidemenuFragment
                sideAnnotationFragment.popupController = AnnotationPopupController(this)
            }

            // The cast requires each of the four fragment classes to extend SideFragmentBase, or
            // it throws ClassCastException here.
            fragments!!.put(type.value, fragment as SideFragmentBase)
        }

        // The context must be a WritingViewActivity; inflating this layout in any other host
        // throws ClassCastException on the first switch.
        val transaction = (context as WritingViewActivity).supportFragmentManager.beginTransaction()
        transaction.replace(R.id.id_sidecontent_container, fragment!!)
        // commitAllowingStateLoss does not throw when the activity state is already saved, but the
        // swap can then be lost when that state is restored.
        transaction.commitAllowingStateLoss()
        // The commit is scheduled rather than run at once, so currentFragment can point at a
        // fragment that is not attached yet when applyKey or applyPosition reaches it.
        currentFragment = fragment as SideFragmentBase?
        currentContentType = type
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        fragments = SparseArray<SideFragmentBase>()
        showContentType(ConfigManager.toolSettings.sideMenuContentType)
    }

    /**
     * The type is saved first, so the next onFinishInflate reopens the same panel.
     */
    fun setContentType(typeSideMenu: SideContentType) {
        ConfigManager.toolSettings.sideMenuContentType = typeSideMenu
        showContentType(typeSideMenu)
    }

    /**
     * A null id is ignored, and the call does nothing when no fragment is current.
     */
    fun setCurrentAnnoId(annoId: String?) {
        if (annoId != null) {
            currentFragment?.applyKey(annoId)
        }
    }

    fun setCurrentIndex(index: Int) {
        currentFragment?.applyPosition(index)
    }

    fun setSideContentContainerLayoutListener(listener: SideContentContainerListener) {
        this.listener = listener
    }
}
