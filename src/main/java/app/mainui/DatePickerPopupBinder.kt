/*
 * Links the D-day settings popup to the activity. Confirming refreshes the current fragment's
 * floating-button state. Closing opens a date picker confirm popup in the activity's inner modal
 * layer, sized from DrawingResources. A date picked there is written back into the D-day layout as
 * the exam date.
 */
package app.mainui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.control.DrawingResources
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.modalpopup.DDaySettingPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.DatePickerConfirmPopupContentsLayout
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout

internal class DatePickerPopupBinder(
    private val activity: MainActivity,
    private val dDaySettingLayout: DDaySettingPopupContentsLayout,
) : DDaySettingPopupContentsLayout.DDaySettingListener {

    override fun onConfirm() {
        val baseFragment = activity.currentFragment
        if (baseFragment != null) {
            baseFragment.onFabStateRefreshed()
        }
    }

    /**
     * Builds the inner modal layout on first use, inflates the date picker content into it and
     * shows it. If any container link is missing, or the inflated view is not a
     * DatePickerConfirmPopupContentsLayout, nothing is shown.
     */
    override fun onClose() {
        val modalPopupContainer = activity.modalPopupContainer
        var inflate: ViewGroup? = null
        if (modalPopupContainer != null && modalPopupContainer.innerModalContainer != null) {
            // The inner layout is created once and reused, and it is registered with
            // innerModalContainer so later calls skip inflation. An inflation result that is not a
            // ModalPopupContainerLayout stores null, so the next call tries again.
            if (modalPopupContainer.innerLayout == null) {
                val inflate2 = LayoutInflater.from(modalPopupContainer.context)
                    .inflate(R.layout.modal_popup_container_layout, modalPopupContainer, false)
                val innerLayout = if (inflate2 is ModalPopupContainerLayout) inflate2 else null
                modalPopupContainer.innerLayout = innerLayout
                val innerModalContainer = modalPopupContainer.innerModalContainer
                if (innerModalContainer != null) {
                    innerModalContainer.setInnerModalPopupContainerLayout(innerLayout)
                }
            }
            val innerLayout2 = modalPopupContainer.innerLayout
            if (innerLayout2 != null) {
                inflate = innerLayout2.inflateContent(R.layout.popupmenu_date_picker)
            }
        }
        val datePickerConfirmPopupContentsLayout = inflate as? DatePickerConfirmPopupContentsLayout
        if (datePickerConfirmPopupContentsLayout != null) {
            datePickerConfirmPopupContentsLayout.setDatePickerListener(ExamDateListener(dDaySettingLayout))
        }
        // The same size object is later passed to showContent, so the layout params and the shown
        // size agree; toInt truncates both dimensions.
        val timePickerConfirmSize = DrawingResources.timePickerConfirmSize
        val layoutParams = datePickerConfirmPopupContentsLayout?.layoutParams
        if (layoutParams != null) {
            layoutParams.width = timePickerConfirmSize.width.toInt()
        }
        val layoutParams2 = datePickerConfirmPopupContentsLayout?.layoutParams
        if (layoutParams2 != null) {
            layoutParams2.height = timePickerConfirmSize.height.toInt()
        }
        if (datePickerConfirmPopupContentsLayout != null) {
            val popupContainer = this.activity.modalPopupContainer
            if (popupContainer != null) {
                val innerModalContainer2 = popupContainer.innerModalContainer
                if (innerModalContainer2 != null) {
                    // The inner modal container is made visible before the content is shown in it.
                    innerModalContainer2.setVisibility(View.VISIBLE)
                }
                val innerLayout3 = popupContainer.innerLayout
                if (innerLayout3 != null) {
                    ModalPopupContainerLayout.showContent(innerLayout3, datePickerConfirmPopupContentsLayout, timePickerConfirmSize)
                }
            }
        }
    }

    /**
     * Holds the D-day layout so a date chosen in the picker lands there; a null date is ignored
     * and leaves the exam date as it was.
     */
    private class ExamDateListener(
        private val dDaySettingLayout: DDaySettingPopupContentsLayout,
    ) : DatePickerConfirmPopupContentsLayout.DateSelectedListener {
        override fun onDateSelected(date: Long?) {
            if (date != null) {
                this.dDaySettingLayout.setExamDate(date)
            }
        }
    }
}
