/*
 * Routes clicks from many unrelated screens through one listener: the constructor fixes an integer
 * selector and a target object, and onClick switches on the selector, casts the target to the type
 * that case expects and calls into it. Each instance only reads its two fields, and no state is
 * shared between cases. Cases 6 and 10 turn the clicked view's screen bounds into an anchor and
 * open a sort balloon through the hosting activity. Case 2 starts a resend cooldown on the layout
 * and then sends an authentication request whose kind depends on the layout's mode.
 */
package app.click

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.filemanager.option.AnalyticsEvent
import app.control.ViewMetrics
import app.document.popup.BallonCallback
import app.documents.DocumentsFragment
import app.elvetia.CategoryEntity
import app.elvetia.CategorySlideUpListener
import app.elvetia.CategorySlideUpSelectListener
import app.elvetia.EduElveTiaDownloadFragment
import app.callbacks2.BelvirixListAdapter
import app.processing.listener.RecentFavoriteFragment
import app.pdf.settings.AppSettings
import app.settings.ConfigManager
import app.trash.TrashFragment
import app.passwordinput.EmailVerifyErrorAction
import app.passwordinput.EmailVerifyFailAction
import app.passwordinput.EmailVerifyRetryAction
import app.passwordinput.EmailVerifyStartAction
import auth.SignUpConsumer
import com.amplifyframework.core.Amplify
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCFindPasswordLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.EmailVerifyTooManyCallsPoster
import com.belvirix.flexcilnote.derivedproduct.education.ui.EmailVerifyTooManyCallsToast
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailVerifyLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduWelcomeLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.activities.BelvirixEduResetPasswordActivity
import com.belvirix.flexcilnote.derivedproduct.network.ui.BelvirixSconnNetworkStateView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.documents.SortFilterBallonLayout
import com.belvirix.flexcilnote.filemanager.download.CategorySlideUpLayout
import com.belvirix.flexcilnote.filemanager.download.DownloadableSortFilterBallonLayout
import com.belvirix.flexcilnote.recording.RecordingToolbarSetLayout
import com.belvirix.flexcilnote.ui.CreateDocumentNotificationBar
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import com.belvirix.flexcilnote.ui.ballonpopup.addimage.AddImagePopupMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.CustomShapeColorChangeLayout
import com.belvirix.flexcilnote.ui.ballonpopup.doctabmenu.DocumentTabMenuLayout
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFileItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFolderItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.eraseredit.EraserEditingLayout
import com.belvirix.flexcilnote.ui.ballonpopup.masking.MaskingCheckLayout
import com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavAddItemMenuBallonPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavPagesAddPageMenuBallonPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAdapter
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContentLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerSettingLayout
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Click listener shared by many views: [kind] selects the handler, [target] is the object it acts on.
class ClickDispatcher(
    val kind: Int,
    val target: Any
) : View.OnClickListener {
    /**
     * Only the sort-balloon cases read the clicked view, using its on-screen bounds; every other
     * case acts on target alone. Each cast uses as rather than as?, so pairing a kind with a
     * target of another type throws ClassCastException when the click arrives.
     */
    override fun onClick(view: View) {
        // Literal values 0 to 28 each have a branch; any other value, negatives included, takes
        // the final else branch.
        when (kind) {
            0 -> {
                val v = target as DMCCourseListLayout
                // The selection is emptied before the adapter redraws, so rows bind against an
                // empty set, and the selection-mode UI is updated last from that same empty state.
                v.selectedIndices.clear()
                v.courseListItemAdapter.notifyDataSetChanged()
                v.updateSelectionModeUi()
            }
            1 -> {
                val v = target as DMCFindPasswordLayout
                // With no listener set, the click has no effect.
                v.onFindActionListener?.onComplete()
            }
            2 -> {
                val v = target as BelvirixEduEmailVerifyLayout
                v.actionListener?.onResendCode()
                (v.findViewById<View>(R.id.id_resend_code_btn) as? TextView)?.isEnabled = false
                // The label starts at the full cooldown length and is shown at once, before the
                // delayed task runs.
                v.cooldownText?.text = v.formatCooldown(v.cooldownMillis)
                v.cooldownText?.visibility = View.VISIBLE
                // cooldownStart is stamped at click time, not on a successful send, so the
                // countdown starts even if the request later fails.
                v.cooldownStart = System.currentTimeMillis()
                // The task is posted through the view with a 1000 ms delay, so it runs on the main
                // thread one second after the click.
                v.postDelayed(androidx.activity.LayoutTaskRunnable(10, v), 1000L)
                // The mode picks the request: registration resends the sign-up code and password
                // reset restarts the reset flow. Any other mode sends nothing, yet the button
                // stays disabled and the cooldown still runs.
                val actionType = v.mode
                when (actionType) {
                    BelvirixEduEmailVerifyLayout.VerifyActionType.REGISTER_ACCOUNT -> {
                        try {
                            val email = v.email
                            val onSuccess = EmailVerifyStartAction(v)
                            val onError = EmailVerifyErrorAction(v)
                            // Both callback actions receive the layout so they can update it.
                            // Failures reported by the request go to onError; an exception thrown
                            // while starting it is caught below instead.
                            Amplify.Auth.resendSignUpCode(
                                email,
                                SignUpConsumer(onSuccess, onError, 1),
                                com.amplifyframework.auth.cognito.AuthCallbackConsumer(2, onError)
                            )
                        } catch (e: java.lang.Exception) {
                            // The stack trace is printed and a UI block is launched on
                            // Dispatchers.Main, so it runs on the main thread.
                            e.printStackTrace()
                            CoroutineScope(Dispatchers.Main).launch(
                                block = EmailVerifyTooManyCallsToast(v)
                            )
                        }
                    }
                    BelvirixEduEmailVerifyLayout.VerifyActionType.RESET_PASSWORD -> {
                        try {
                            val email = v.email
                            val onSuccess = EmailVerifyRetryAction(v)
                            val onError = EmailVerifyFailAction(v)
                            // resetPassword starts the reset flow again for the same email. It
                            // reuses the cooldown UI set up above, with its own pair of success
                            // and failure actions.
                            Amplify.Auth.resetPassword(
                                email,
                                com.amplifyframework.auth.cognito.AuthCallbackConsumer(1, onSuccess),
                                com.amplifyframework.auth.AuthFailureConsumer(1, onError)
                            )
                        } catch (e: java.lang.Exception) {
                            // A failure to start the reset launches a different UI block than the
                            // registration branch does.
                            e.printStackTrace()
                            CoroutineScope(Dispatchers.Main).launch(
                                block = EmailVerifyTooManyCallsPoster(v)
                            )
                        }
                    }
                    else -> {}
                }
            }
            3 -> {
                val welcome = target as BelvirixEduWelcomeLayout
                welcome.actionListener?.onNext()
            }
            4 -> {
                val activity = target as BelvirixEduResetPasswordActivity
                // This runs the activity's normal back handling, so that handling decides whether
                // the activity finishes.
                activity.onBackPressed()
            }
            5 -> {
                val networkView = target as BelvirixSconnNetworkStateView
                // The retry is left to the listener; with none set, nothing happens.
                networkView.networkStateListener?.onRetry()
            }
            6 -> {
                val fragment = target as DocumentsFragment
                // The global visible rect gives the button's bounds in screen coordinates.
                // Shifting up by the status bar height moves them below the status bar; for
                // example, a top of 200 with a 72 px bar gives an anchor top of 128.
                val rect = Rect()
                view.getGlobalVisibleRect(rect)
                rect.offset(0, -ViewMetrics.statusBarHeight)
                // Without a context both dimensions fall back to 0, so the balloon is requested
                // with zero size.
                val width = fragment.context?.resources?.getDimension(R.dimen.docs_sort_ballon_width) ?: 0f
                val height = fragment.context?.resources?.getDimension(R.dimen.docs_sort_ballon_height) ?: 0f
                val size = SizeF(width, height)
                // requireActivity throws if the fragment is detached. A host that is not
                // MainActivity leaves inflated null, and no balloon is shown.
                val activity = fragment.requireActivity() as? MainActivity
                val inflated = activity?.getBallonPopupView(R.layout.ballon_filem_docs_sort_layout)
                (inflated as? SortFilterBallonLayout)?.let { sfBallon ->
                    sfBallon.setSortFilterListener(java.lang.ref.WeakReference(fragment))
                    val act = fragment.requireActivity() as? MainActivity
                    act?.showBallonPopup(rect, size, sfBallon)
                }
            }
            7 -> {
                val sortBallon = target as DownloadableSortFilterBallonLayout
                // The sort choice is stored first so that updateSelectedStates reads the new
                // value. The balloon is dismissed only if its parent is a BallonContentLayout;
                // otherwise it stays open.
                AppSettings.setContentDownloadSortType(AnalyticsEvent.NAME_U)
                sortBallon.updateSelectedStates()
                (sortBallon.parent as? BallonContentLayout)?.dispatchDismiss(null)
                // The listener is held weakly; if it has been collected, the refresh is skipped.
                sortBallon.sortFilterListener?.get()?.refreshFabState()
            }
            8 -> {
                val downloadFragment = target as EduElveTiaDownloadFragment
                // If the container is null, or the inflated content is not a
                // CategorySlideUpLayout, the whole block below is skipped and nothing is shown.
                val inflateCategoryPopover = downloadFragment.slideUpContainer?.inflatePopoverContent(
                    R.layout.slideup_digitalcontents_category_layout,
                    true
                )
                val popover = inflateCategoryPopover?.popoverContainer
                val categoryLayout = inflateCategoryPopover?.contentView as? CategorySlideUpLayout

                if (popover != null && categoryLayout != null) {
                    // last() throws NoSuchElementException on an empty navigation stack, and the
                    // cast requires the top entry to be a CategoryEntity.
                    val stackCurrent =
                        downloadFragment.navigationStack.last() as CategoryEntity
                    // The layout gets a new CategoryEntity object built from the top entry's four
                    // values, not the instance held on the stack; the categories value itself is
                    // passed through as is.
                    categoryLayout.setItem(
                        CategoryEntity(stackCurrent.categories, stackCurrent.selectedIndex,
                            stackCurrent.parentCategoryName, stackCurrent.categoryType)
                    )
                    // The same container drives the slide action, and a second listener reports
                    // its UI status together with the category layout.
                    categoryLayout.setSlideActionController(downloadFragment.slideUpContainer)
                    categoryLayout.setCategorySlideUpLayoutListener(
                        CategorySlideUpSelectListener(
                            downloadFragment
                        )
                    )
                    downloadFragment.slideUpContainer?.setContentContainerBackgroundResource(R.color.colorTransparent)
                    downloadFragment.slideUpContainer?.setSlideUpUIStatusListener(
                        CategorySlideUpListener(
                            downloadFragment,
                            categoryLayout
                        )
                    )
                    // The popover is sized to its content, then the content width is set to match
                    // the parent before the popover is shown.
                    popover.matchContentSize()
                    categoryLayout.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    downloadFragment.slideUpContainer?.showContentDirect(popover, 0, false)
                }
            }
            9 -> {
                val recent = target as RecentFavoriteFragment
                // The tab index is set before the buttons refresh and the items reload, so both
                // read tab 0.
                recent.currentTab = 0
                recent.updateTabButtons()
                recent.updateTabButtons()
                recent.loadItems()
                recent.listener?.start()
            }
            10 -> {
                val trash = target as TrashFragment
                val rect = Rect()
                view.getGlobalVisibleRect(rect)
                // This uses the same anchor and size steps as case 6, with the trash fragment as
                // the weakly held sort listener.
                rect.offset(0, -ViewMetrics.statusBarHeight)
                val width = trash.context?.resources?.getDimension(R.dimen.docs_sort_ballon_width) ?: 0f
                val height = trash.context?.resources?.getDimension(R.dimen.docs_sort_ballon_height) ?: 0f
                val size = SizeF(width, height)
                val activity = trash.requireActivity() as? MainActivity
                val inflated = activity?.getBallonPopupView(R.layout.ballon_filem_docs_sort_layout)
                (inflated as? SortFilterBallonLayout)?.let { sfBallon ->
                    sfBallon.setSortFilterListener(java.lang.ref.WeakReference(trash))
                    val act = trash.requireActivity() as? MainActivity
                    act?.showBallonPopup(rect, size, sfBallon)
                }
            }
            11 -> {
                val recording = target as RecordingToolbarSetLayout
                recording.toggleRecording()
            }
            12 -> {
                val context = target as Context
                // This is an implicit VIEW intent. startActivity throws ActivityNotFoundException
                // if no installed app can handle it.
                context.startActivity(Intent("android.intent.action.VIEW", Uri.parse("https://www.ftc.go.kr/bizCommPop.do?wrkr_no=1234567890")))
            }
            13 -> {
                val notificationBar = target as CreateDocumentNotificationBar
                // GONE, so the bar also gives up its layout space.
                notificationBar.visibility = View.GONE
            }
            14 -> {
                val holder = target as BelvirixListAdapter.PageListHolder
                // With no loader set, nothing is cleared.
                holder.loader?.clearItems()
            }
            15 -> {
                val layout = target as AddImagePopupMenuLayout
                layout.itemClickListener?.onAddImageClicked()
            }
            16 -> {
                val colorLayout = target as CustomColorChangeLayout
                // The increase goes through a function on the class that takes the layout, while
                // case 17 calls the decrease on the instance.
                CustomColorChangeLayout.increaseStrokeWidth(colorLayout)
            }
            17 -> {
                val shapeColorLayout = target as CustomShapeColorChangeLayout
                shapeColorLayout.decreaseStrokeWidth()
            }
            18 -> {
                val tab = target as DocumentTabMenuLayout
                // The listener is told about the close before the balloon is dismissed.
                tab.menuActionListener?.onClose()
                tab.dismissBallon()
            }
            19 -> {
                val grid = target as DocumentGridFileItemPopupLayout
                // Without a file key the popup stays open; with one, the key goes into the
                // callback passed to dismiss.
                grid.getFileKey()?.let { key ->
                    grid.dismiss(BallonCallback(grid, key))
                }
            }
            20 -> {
                val folder = target as DocumentGridFolderItemPopupLayout
                folder.getFileKey()?.let { key ->
                    folder.listener?.onFavoriteChanged(key, true)
                    folder.post(androidx.activity.ScreenTaskRunnable(25, folder))
                }
            }
            21 -> {
                val editing = target as EraserEditingLayout
                // The buttons are set to fixed values rather than toggled, so repeated taps leave
                // stroke erasing selected and partial erasing cleared. The global cover setting is
                // turned off each time.
                editing.strokePathButton?.setSelect(true)
                editing.partialPathButton?.setSelect(false)
                ConfigManager.coverSettings.setEnabled(false)
            }
            22 -> {
                val masking = target as MaskingCheckLayout
                // Each tap reports the unchecked state (false); the current state is never read
                // here.
                masking.listener?.onStateChanged(false)
            }
            23 -> {
                val nav = target as NavAddItemMenuBallonPopupLayout
                // The listener runs first; the posted task runs after this click returns.
                nav.listener?.onCreateNote()
                nav.post(androidx.activity.LayoutTaskRunnable(20, nav))
            }
            24 -> {
                val nav = target as NavPagesAddPageMenuBallonPopupLayout
                // As in case 23, the listener acts at once and the posted follow-up runs after the
                // click handler finishes.
                nav.listener?.onCreateDefaultPage()
                nav.post(androidx.activity.ScreenTaskRunnable(27, nav))
            }
            25 -> {
                val sticker = target as StickerContainerLayout
                // Edit mode is cleared on the container and then on its content before the
                // container switches to Normal. The action listener is told last, after the UI has
                // changed.
                sticker.editUiActive = false
                sticker.contentLayout?.setEditMode(false)
                sticker.updateEditContainer(StickerContainerLayout.Mode.Normal)
                sticker.actionListener?.onActionPerformed()
            }
            26 -> {
                val sc = target as StickerContentLayout
                // This acts only while in edit mode, so a second tap does nothing and the cancel
                // callback fires once per edit session.
                if (sc.editMode) {
                    sc.editMode = false
                    sc.listener?.onEditCancelled()
                    sc.updateSettingContainer()
                }
            }
            27 -> {
                val adapter = target as StickerAdapter
                // The adapter holds no update logic here; the request goes entirely to its
                // listener.
                adapter.listener?.onUpdateRequested()
            }
            28 -> {
                val settings = target as StickerSettingLayout
                settings.listener?.onAddClicked()
            }
            else -> {
                // Every kind without its own branch lands here, so such a listener must be created
                // with a PentoolbarManagementAdapter target.
                val manAdapter = target as PentoolbarManagementAdapter
                manAdapter.listener?.closeSwipeMenu()
            }
        }
    }
}
