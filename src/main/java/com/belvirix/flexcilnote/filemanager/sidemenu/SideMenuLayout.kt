/*
 * Builds the file manager's side menu once its XML children are inflated. It looks up the child
 * views by id, attaches a click listener to each, and switches between a recent-documents list and
 * a favorites list. onFinishInflate does all the wiring, and the list and button fields stay null
 * until it assigns them, so the tab and listener methods do nothing useful before it runs. The
 * currentTab field holds the tab state, and updateTabSelection reads it to set button selection,
 * restyle the show-all button, and reload and show one list while hiding the other. Store and
 * purchase views are hidden during inflation, and updateMyPageVisibility shows the my-page entries
 * only for school students.
 */
package com.belvirix.flexcilnote.filemanager.sidemenu

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.reddot.RedDotLayout
import app.control.ViewMetrics
import app.education2.EduClient
import app.listeners2.FragmentButtonListener
import app.listeners2.SideMenuButtonClickListener
import app.listeners2.SideMenuRowClickListener
import app.listeners2.SideMenuTapListener
import app.listeners2.SideMenuViewClickListener
import billing.SharedListHolder
import java.util.Date

class SideMenuLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    // 탭 종류
    enum class SideMenuTab {
        RECENT,
        FAVORITE
    }

    /**
     * onFinishInflate overwrites both sizes with dimension resources, so these literals only hold
     * before inflation completes.
     */
    var textSize: Float = 29.0f
    var selectedTextSize: Float = 36.0f

    /**
     * Both lists stay null until onFinishInflate finds them, and setFragmenetButtonListener and
     * updateTabSelection skip them while they are null.
     */
    var recentList: SidemenuRecentListLayout? = null
    var favoriteList: SidemenuFavoriteListLayout? = null
    var storeButton: ImageButton? = null
    var storeRedDot: RedDotLayout? = null
    var listener: FragmentButtonListener? = null
    /**
     * Assigning this changes nothing on screen until updateTabSelection runs; the RECENT default
     * makes the call in onFinishInflate show the recent list.
     */
    var currentTab: SideMenuTab = SideMenuTab.RECENT

    /**
     * These are fallback label and colour values for the show-all button; onFinishInflate replaces
     * them from resources before updateTabSelection first reads them.
     */
    private var recentsAllLabel: String = "Recents All"
    private var favoritesAllLabel: String = "Favorites All"
    private var recentTextColor: Int = Color.argb(255, 80, 247, 133)
    private var favoriteTextColor: Int = Color.argb(255, 247, 181, 0)

    var recentButton: Button? = null
    var favoriteButton: Button? = null
    var showAllButton: View? = null

    /**
     * Reads the school-student flag on every call, so it can be rerun when that flag changes; the
     * as? casts leave a view untouched if its id resolves to a view of another type.
     */
    fun updateMyPageVisibility() {
        val isSchool = EduClient.isSchoolStudent()
        val myPageButton = findViewById<View>(R.id.id_fragment_mypage_btn)
        val myPageView = findViewById<View>(R.id.id_fragment_mypage_view)
        val visible = if (isSchool) VISIBLE else GONE
        
        (myPageButton as? Button)?.visibility = visible
        (myPageView as? LinearLayout)?.visibility = visible
    }

    fun hidePurchaseViews() {
        // An exception here is caught and its stack trace printed, so it does not propagate out of
        // onFinishInflate, which calls this method last.
        try {
            val purchaseLayout = findViewById<View>(R.id.id_purchase_layout) as? ViewGroup
            val purchaseTextButton = findViewById<View>(R.id.id_purchase_planner_text) as? TextView
            val purchaseTextButton2 = findViewById<View>(R.id.id_purchase_planner_text2) as? TextView
            
            // the holder's list is read but not used; the views are always hidden
            SharedListHolder.purchasedProducts
            purchaseTextButton?.visibility = GONE
            purchaseLayout?.visibility = GONE
            purchaseTextButton2?.visibility = GONE
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }
    }

    /**
     * Forwards the listener to the favorites list but not the recent list; if favoriteList is
     * still null because inflation has not finished, only this layout keeps it.
     */
    fun setFragmenetButtonListener(listener: FragmentButtonListener) {
        this.listener = listener

        favoriteList?.setFragmenetButtonListener(listener)
    }

    /**
     * Example: with FAVORITE the recent button is deselected, show-all gets the favorites label,
     * colour and background, the recent list is hidden, and the favorites list is rebuilt and then
     * shown. Any other value takes the recent branch, and only the list being shown is reloaded
     * here.
     */
    fun updateTabSelection() {
        if (currentTab == SideMenuTab.FAVORITE) {
            recentButton?.isSelected = false
            favoriteButton?.isSelected = true
            (showAllButton as? Button)?.text = favoritesAllLabel
            (showAllButton as? Button)?.setTextColor(favoriteTextColor)
            (showAllButton as? Button)?.setBackgroundResource(R.drawable.bg_filem_sidemenu_favorite_showall_btn)
            recentList?.visibility = GONE
            favoriteList?.reloadFavorites()
            favoriteList?.visibility = VISIBLE
        } else {
            recentButton?.isSelected = true
            favoriteButton?.isSelected = false
            (showAllButton as? Button)?.text = recentsAllLabel
            (showAllButton as? Button)?.setTextColor(recentTextColor)
            (showAllButton as? Button)?.setBackgroundResource(R.drawable.bg_filem_sidemenu_recent_showall_btn)
            recentList?.reloadRecents()
            recentList?.visibility = VISIBLE
            favoriteList?.visibility = GONE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // getDimensionPixelSize rounds the dimension to whole pixels, so textSize holds an
        // integral value in float form.
        textSize = resources.getDimensionPixelSize(R.dimen.filemanager_fragmentbtn_text)
            .toFloat()
        selectedTextSize = resources.getDimensionPixelSize(
            R.dimen.filemanager_fragmentbtn_text_selected
        )
            .toFloat()

        recentsAllLabel = resources.getString(R.string.sidemenu_recentsall)
        favoritesAllLabel = resources.getString(R.string.sidemenu_favoriteall)
        recentTextColor =
            resources.getColor(R.color.colorFileManager_recentbtn_text_sel, null)
        favoriteTextColor =
            resources.getColor(R.color.colorFileManager_favoritebtn_text_sel, null)
        val searchView = findViewById<View>(R.id.id_sidemenu_search_view)
        // Each listener receives this layout and an integer, and no listener class and integer
        // pair repeats in this method: SideMenuRowClickListener and SideMenuButtonClickListener
        // use 0 to 5, and SideMenuTapListener and SideMenuViewClickListener use 0 to 4.
        searchView?.setOnClickListener(SideMenuRowClickListener(this, 0))
        val searchButton = findViewById<View>(R.id.id_search_btn) as? Button
        searchButton?.setOnClickListener(SideMenuTapListener(this, 2))

        val digitalTemplateButton = findViewById<View>(R.id.id_digital_template_btn)
        val digitalTemplateView = findViewById<ViewGroup>(R.id.id_digital_template_view)
        
        val myDocumentButton = findViewById<View>(R.id.id_fragment_document_btn)
        val myFileBookmarkButton = findViewById<View>(R.id.id_fragment_files_btn)
        val myPageButton = findViewById<View>(R.id.id_fragment_mypage_btn)
        val trashButton = findViewById<View>(R.id.id_fragment_trash_btn)

        val myDocumentView = findViewById<ViewGroup>(R.id.id_fragment_document_view)
        val myFileBookmarkView = findViewById<ViewGroup>(R.id.id_fragment_files_view)
        val myPageView = findViewById<ViewGroup>(R.id.id_fragment_mypage_view)

        val showAllView = findViewById<ViewGroup>(R.id.id_shortcut_showall_view)
        val trashView = findViewById<ViewGroup>(R.id.id_fragment_trash_view)
        
        val settingView = findViewById<ViewGroup>(R.id.id_sidemenu_setting_view)

        myDocumentButton?.setOnClickListener(SideMenuViewClickListener(this, 3))
        trashButton?.setOnClickListener(SideMenuTapListener(this, 3))

        myFileBookmarkButton?.setOnClickListener(SideMenuRowClickListener(this, 4))
        
        myPageButton?.setOnClickListener(SideMenuButtonClickListener(this, 4))
        myDocumentView?.setOnClickListener(SideMenuViewClickListener(this, 4))
        trashView?.setOnClickListener(SideMenuTapListener(this, 4))
        
        myFileBookmarkView?.setOnClickListener(SideMenuRowClickListener(this, 5))
        // The files view and the digital-template view are hidden when
        // ViewMetrics.isCompactLayout() is true, but their click listeners are attached either
        // way.
        myFileBookmarkView?.visibility = if (ViewMetrics.isCompactLayout()) GONE else VISIBLE

        showAllView?.setOnClickListener(SideMenuButtonClickListener(this, 5))
        
        settingView?.setOnClickListener(SideMenuButtonClickListener(this, 0))
        
        myPageView?.setOnClickListener(SideMenuViewClickListener(this, 0))
        
        digitalTemplateView?.setOnClickListener(SideMenuTapListener(this, 0))
        digitalTemplateView?.visibility = if (ViewMetrics.isCompactLayout()) GONE else VISIBLE
        
        digitalTemplateButton?.setOnClickListener(SideMenuRowClickListener(this, 1))

        recentButton = findViewById<View>(R.id.id_sidemenu_recent_btn) as? Button
        recentButton?.setOnClickListener(SideMenuButtonClickListener(this, 1))

        Date().time
        favoriteButton = findViewById<View>(R.id.id_sidemenu_fav_btn) as? Button
        favoriteButton?.setOnClickListener(SideMenuViewClickListener(this, 1))

        showAllButton = findViewById<View>(R.id.id_shortcut_showall_btn) as? View
        showAllButton?.setOnClickListener(SideMenuTapListener(this, 1))

        // The lists must be found before updateTabSelection runs; if an id is missing or names
        // another view type, the as? cast yields null and that tab shows no list.
        recentList = findViewById<View>(R.id.id_recents_list_layout) as? SidemenuRecentListLayout
        favoriteList = findViewById<View>(R.id.id_favorites_list_layout) as? SidemenuFavoriteListLayout

        // This first applies the default RECENT tab: it selects the recent button, styles show-all
        // with the resource label and colour loaded above, and fills the recent list.
        updateTabSelection()

        val settingButton = findViewById<View>(R.id.id_sidemenu_setting_btn) as? ImageButton
        settingButton?.setOnClickListener(SideMenuRowClickListener(this, 2))

        val helpButton = findViewById<View>(R.id.id_sidemenu_help_btn) as? ImageButton
        helpButton?.setOnClickListener(SideMenuButtonClickListener(this, 2))

        val mailButton = findViewById<View>(R.id.id_sidemenu_mail_btn) as? ImageButton
        mailButton?.setOnClickListener(SideMenuViewClickListener(this, 2))

        storeButton = findViewById<View>(R.id.id_sidemenu_store_btn) as? ImageButton
        storeRedDot = findViewById<View>(R.id.reddot_store) as? RedDotLayout

        storeButton?.setOnClickListener(SideMenuRowClickListener(this, 3))

        // the store button and its red dot are always hidden
        storeButton?.let {
            SharedListHolder.purchasedProducts
            it.visibility = GONE
        }
        storeRedDot?.let {
            SharedListHolder.purchasedProducts
            it.visibility = GONE
        }
        SharedListHolder.loadProducts(context)

        val purchaseButton = findViewById<View>(R.id.id_purchase_btn) as? ImageButton
        purchaseButton?.setOnClickListener(SideMenuButtonClickListener(this, 3))
        val bottomInfoLayout = findViewById<View>(R.id.id_bottom_info_layout)

        if (bottomInfoLayout is SideMenuBottomInfoViewLayout) {
        }

        // This runs after every lookup above so the three purchase views end up GONE.
        hidePurchaseViews()
    }

}
