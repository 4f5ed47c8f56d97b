/*
 * Runs one of many UI actions when a view is clicked, picking the action by the integer kind fixed
 * at construction. Each branch casts the stored target to the layout type that kind expects, then
 * calls that layout's controllers and listeners or changes global settings in ConfigManager or
 * AppConfig. Nothing is kept between clicks; each call depends only on kind, target and those
 * globals. Only kind 24 casts to a nullable type, so whoever builds the listener must pair each
 * kind with a matching target or onClick throws ClassCastException. Where a branch both closes a
 * popup and notifies a listener, the order differs from kind to kind.
 */
package app.click2

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import syncconflict.ConflictChoice
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import com.belvirix.flexcilnote.ui.modalpopup.sticker.StrickerPopupLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.ConflictSyncDataDecisionLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.FirstSyncDecisionLayout
import com.belvirix.flexcilnote.ui.modalpopup.sync.SyncConfirmPopupWithOverwriteCaustionIconLayout
import com.belvirix.flexcilnote.ui.movablepopup.stickynote.StickynotePropertyPopupLayout
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorFolderListener
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorLayout
import com.belvirix.flexcilnote.ui.slideup.FolderEditLayout
import com.belvirix.flexcilnote.ui.slideup.MaskingFilterBallonLayout
import com.belvirix.flexcilnote.ui.slideup.MoveFileItemLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditOptionLayout
import com.belvirix.flexcilnote.ui.slideup.PDFExportOptionLayout
import com.belvirix.flexcilnote.ui.slideup.ReviewNegativeLayout
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout
import com.belvirix.flexcilnote.ui.slideup.SearchFilterBallonLayout
import com.belvirix.flexcilnote.ui.slideup.SettingCompactContainer
import com.belvirix.flexcilnote.ui.slideup.SettingLabLayout
import com.belvirix.flexcilnote.ui.slideup.SettingMyAccountLayout
import com.belvirix.flexcilnote.ui.slideup.SettingSconnAccountDetailContainer
import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout
import com.belvirix.flexcilnote.ui.slideup.popoverstyle.PopoverContainer
import com.belvirix.flexcilnote.ui.sync.CloudSyncDisconnectConfirmPopupLayout
import com.belvirix.flexcilnote.ui.videohelp.HelpVideoLayout
import com.belvirix.flexcilnote.writingView.leftpannel.LeftPannelContainerLayout
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout
import com.belvirix.flexcilnote.writingView.belradex.annotation.AnnotationSidemenuFragment
import com.belvirix.flexcilnote.writingView.belradex.search.SearchContainerLayout
import com.belvirix.flexcilnote.writingView.toolbar.floating.FloatingToolContainer
import com.belvirix.flexcilnote.writingView.writingContent.handwriting.smoothpen.SmoothPenCorrectionConfigLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupNoneSelectionMenuContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupPenColorEditMenuLayout
import app.writing.listeners.DelegatingCallback
import app.writing.listeners.PageAnnotationManager
import app.document.core.SearchCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.purchase.store.StoreLauncher
import app.filemanager.option.AnnotationScope
import app.filemanager.option.AnnotationTool
import app.filemanager.option.PrivacyLevel
import app.filemanager.option.SideContentType
import app.pdf.settings.AppConfig
import app.settings.ConfigManager

// Click listener shared by many views: kind selects the action, target is the object it acts on.
class DelayedClickAction(@JvmField val kind: Int, @JvmField val target: Any?) : View.OnClickListener {
  /**
   * The clicked view is ignored; the outcome depends only on kind and target.
   */
  override fun onClick(view: View?) {
      val k = kind
      val t = target
      when (k) {
          0 -> {
              // Kind 0 closes the sticker popup through its controller first and only then reports
              // the cancel; each step is skipped on its own if its controller or listener is null.
              val stickerPopupLayout = t as StrickerPopupLayout
              stickerPopupLayout.controller?.close()
              stickerPopupLayout.popupListener?.onCancel()
              return
          }
          1 -> {
              val conflictSyncDataDecisionLayout = t as ConflictSyncDataDecisionLayout
              // Kind 1 only closes the modal; no decision reaches any listener.
              conflictSyncDataDecisionLayout.modalController?.close()
              return
          }
          2 -> {
              val firstSyncDecisionLayout = t as FirstSyncDecisionLayout
              // Kind 2 sends CANCEL to the listener while the modal is still open, then closes it.
              firstSyncDecisionLayout.actionListener?.onDecision(ConflictChoice.CANCEL)
              firstSyncDecisionLayout.modalController?.close()
              return
          }
          3 -> {
              val syncConfirmLayout = t as SyncConfirmPopupWithOverwriteCaustionIconLayout
              // Kind 3 reports completion before closing, the same order as kind 2.
              syncConfirmLayout.listener?.onComplete()
              syncConfirmLayout.modalController?.close()
              return
          }
          4 -> {
              val stickynotePropertyPopupLayout = t as StickynotePropertyPopupLayout
              // Kind 4 clears the pending-edit flag before the dismiss is queued. The dismiss runs
              // in a coroutine on Dispatchers.Main, so it happens after this handler returns, not
              // during it. The new scope is not cancelled anywhere here, and if the parent is not
              // a BallonContentLayout nothing is dismissed.
              stickynotePropertyPopupLayout.hasPendingEdit = false
              CoroutineScope(Dispatchers.Main).launch {
                  (stickynotePropertyPopupLayout.parent as? BallonContentLayout)?.dispatchDismiss(null)
              }
              return
          }
          5 -> {
              val slideActionController = t as FileItemSelectorLayout
              // Kind 5 looks up the folder editor by layout resource through the slide controller.
              // If the lookup returns null or another type, nothing is shown. When it succeeds,
              // the listener is bound to the selector before the editor is shown.
              val viewGroupFindViewGroup = slideActionController.slideActionController?.findViewGroup(R.layout.filem_edit_folder_layout)
              val folderEditLayout = viewGroupFindViewGroup as? FolderEditLayout
              if (folderEditLayout != null) {
                  folderEditLayout.setActionListener(FileItemSelectorFolderListener(slideActionController))
                  slideActionController.slideActionController?.showContent(folderEditLayout, true, false)
              }
              return
          }
          6 -> {
              val maskingFilterBallonLayout = t as MaskingFilterBallonLayout
              // Kind 6 writes PAGE to the global privacy setting first, so the balloon dismissal
              // and onClose both run after the new level is in place.
              ConfigManager.toolSettings.setPrivacyLevel(PrivacyLevel.PAGE)
              val ballonContentLayout = maskingFilterBallonLayout.parent as? BallonContentLayout
              ballonContentLayout?.dispatchDismiss(null)
              maskingFilterBallonLayout.maskingFilterListener?.onClose()
              return
          }
          7 -> {
              val cancel = t as MoveFileItemLayout
              // Kind 7 dismisses the slide before reporting the selection. The key passed on is
              // null if there is no adapter, no selection or no node, and the callback is still
              // called with that null.
              cancel.slideActionController?.dismiss()
              val selectedData = cancel.adapter?.getSelectedData()
              val callback = cancel.srcInfo?.callback
              if (callback != null) {
                  callback.onQueryChanged(selectedData?.node?.key)
              }
              return
          }
          8 -> {
              val notEditOptionLayout = t as NoteEditOptionLayout
              // Kind 8 closes the modal and then calls onReset.
              notEditOptionLayout.modalController?.close()
              notEditOptionLayout.actionListener?.onReset()
              return
          }
          9 -> {
              val pdfExportOptionLayout = t as PDFExportOptionLayout
              // Kind 9 notifies the export start and then dims the slide.
              pdfExportOptionLayout.completionListener?.onStart()
              pdfExportOptionLayout.slideActionController?.setDimmed(true)
              return
          }
          10 -> {
              val reviewNegativeLayout = t as ReviewNegativeLayout
              // Kind 10 only dims the slide.
              reviewNegativeLayout.slideActionController?.setDimmed(true)
              return
          }
          11 -> {
              val searchDocumentLayout = t as SearchDocumentLayout
              val simpleSearchCycleEventHandler = searchDocumentLayout.searchManager
              if (simpleSearchCycleEventHandler != null) {
                  // Kind 11 clears the started flag and raises stopRequested on the search
                  // manager; both writes are skipped when there is no manager, but the delayed
                  // stop runnable below is posted either way.
                  simpleSearchCycleEventHandler.searchStarted = false
              }
              if (simpleSearchCycleEventHandler != null) {
                  simpleSearchCycleEventHandler.stopRequested = true
              }
              // Give the running search time to notice the stop request.
              searchDocumentLayout.postDelayed(SearchDocumentLayout.StopSearchRunnable(searchDocumentLayout), 500L)
              return
          }
          12 -> {
              val ballonContentLayout = t as SearchFilterBallonLayout
              // Kind 12 forces the global annotation scope to ALL; the check only skips a write
              // that changes nothing. The balloon is dismissed, and then applySearchFilter runs
              // with the scope already reset.
              if (AppConfig.currentScope != AnnotationScope.ALL) {
                  AppConfig.currentScope = AnnotationScope.ALL
              }
              val ballonContentLayout2 = ballonContentLayout.parent as? BallonContentLayout
              ballonContentLayout2?.dispatchDismiss(null)
              ballonContentLayout.searchFilterListener?.applySearchFilter()
              return
          }
          13 -> {
              val settingCompactContainer = t as SettingCompactContainer
              val context = settingCompactContainer.context
              // Kind 13 needs the container's context to be an Activity; if it is not, this cast
              // throws.
              StoreLauncher.openStore(context as Activity, "Premium")
              return
          }
          16 -> {
              val settingMyAccountLayout = t as SettingMyAccountLayout
              // Kind 16 finds the change-password container by layout resource. If
              // innerSlideupLayout is null, nothing is shown, yet onOpenChangePassword below still
              // fires. The back-press interceptor is set even when the container lookup gave null.
              val viewGroupFindViewGroup = settingMyAccountLayout.slideActionController?.findViewGroup(R.layout.filem_setting_sconnaccount_change_password_container)
              val settingSconnAccountDetailContainer = viewGroupFindViewGroup as? SettingSconnAccountDetailContainer
              val slideUpContainerLayout = settingMyAccountLayout.slideActionController?.innerSlideupLayout
              if (slideUpContainerLayout != null) {
                  slideUpContainerLayout.setContentContainerBackgroundResource(R.color.colorTransparent)
                  slideUpContainerLayout.setOnInterceptBackPressListener(settingSconnAccountDetailContainer)
                  if (settingSconnAccountDetailContainer != null) {
                      settingSconnAccountDetailContainer.setSlideActionController(slideUpContainerLayout)
                  }
                  if (settingSconnAccountDetailContainer != null) {
                      settingSconnAccountDetailContainer.setContentActionListener(SettingMyAccountLayout.ChangePasswordCallbacks(settingMyAccountLayout))
                  }
                  if (settingSconnAccountDetailContainer != null) {
                      settingMyAccountLayout.slideUpContainer?.showContentAnimated(settingSconnAccountDetailContainer, 0, false)
                  }
              }
              settingMyAccountLayout.actionListener?.onOpenChangePassword()
              return
          }
          17 -> {
              val settingSyncCloudLayout = t as SettingSyncCloudLayout
              // Kind 17 opens a fixed web page with an ACTION_VIEW intent; startActivity throws
              // ActivityNotFoundException if no app can handle it.
              val intent = Intent("android.intent.action.VIEW", Uri.parse("https://www.notes-vendor.example/google-api-disclosure"))
              settingSyncCloudLayout.context.startActivity(intent)
              return
          }
          18 -> {
              val popoverContainer = t as PopoverContainer
              // Kind 18 acts only when the popover is visible, so a click while it is hidden or
              // gone does nothing.
              if (popoverContainer.visibility == View.VISIBLE) {
                  popoverContainer.onSelect(null)
              }
              return
          }
          19 -> {
              val cancel = t as CloudSyncDisconnectConfirmPopupLayout
              // Kind 19 sends the cancel to the listener before closing the modal.
              cancel.listener?.onCancel()
              cancel.modalController?.close()
              return
          }
          20 -> {
              val layout = t as HelpVideoLayout
              // Kind 20 stops the video before dimming, so playback does not go on behind the
              // dimmed slide.
              layout.videoView?.stopPlayback()
              layout.slideActionController?.setDimmed(true)
              return
          }
          21 -> {
              val layout = t as LeftPannelContainerLayout
              // Kind 21 steps the web view forward only when its history has a forward entry.
              if (layout.webView?.canGoForward() == true) {
                  layout.webView?.goForward()
              }
              return
          }
          22 -> {
              val layout = t as SideContainerLayout
              // Kind 22 switches the side panel to the outline content.
              layout.setContentType(SideContentType.OUTLINE)
              return
          }
          23 -> {
              val layout = t as AnnotationSidemenuFragment
              // Kind 23 checks the global tool setting, not the fragment's own filter. It resets
              // the filter to ALL and scrolls to the current annotation only when that setting is
              // not already ALL.
              if (ConfigManager.toolSettings.annotationTool != AnnotationTool.ALL) {
                  layout.setFilterType(AnnotationTool.ALL)
                  layout.scrollToCurrentAnnotation()
              }
              return
          }
          24 -> {
              // Kind 24 is the only nullable cast: a null target does nothing, but a non-null
              // target of another type still throws. The manager is wrapped in a
              // DelegatingCallback and installed on its page scroller.
              val layout = t as PageAnnotationManager?
              if (layout != null) {
                  layout.pageScroller?.setCallback(DelegatingCallback(layout))
              }
              return
          }
          25 -> {
              val layout = t as SearchContainerLayout
              val iSearchResultAdapter = layout.adapter
              if (iSearchResultAdapter != null) {
                  // Kind 25 moves to the next search result and stops at the last one. With 5
                  // results and position 4, min(5, 4) keeps position 4; with position 2 it moves
                  // to 3. Zero results are skipped, so index -1 is never selected.
                  val totalCount = SearchCache.totalResultCount()
                  if (totalCount != 0) {
                      iSearchResultAdapter.selectPage(Math.min(iSearchResultAdapter.selectedPosition + 1, totalCount - 1))
                  }
              }
              return
          }
          26 -> {
              val floatingToolContainer = t as FloatingToolContainer
              val floatingToolbarListener = floatingToolContainer.floatingToolbarListener
              if (floatingToolbarListener != null) {
                  // Kind 26 hands the more-tools layout to the toolbar listener as its overlay;
                  // nothing happens if there is no listener.
                  floatingToolbarListener.setOverlayLayout(floatingToolContainer.moreToolLayout)
              }
              return
          }
          else -> {
              // Every kind not listed above, including 14 and 15, comes here and casts target to
              // PopupPenColorEditMenuLayout.
              val popupPenColorEditMenuLayout = t as PopupPenColorEditMenuLayout
              val rect = Rect()
              // The rect is filled with the button's visible area in screen coordinates. If
              // moreColorButton is null, the rect stays all zero and the listener still receives
              // it.
              popupPenColorEditMenuLayout.moreColorButton?.getGlobalVisibleRect(rect)
              popupPenColorEditMenuLayout.actionListener?.onRectChanged(rect)
              return
          }
      }
  }
}
