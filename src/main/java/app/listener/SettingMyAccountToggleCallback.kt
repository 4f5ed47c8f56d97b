/*
 * A boolean callback that ignores its argument and refreshes the account layout's account info.
 */
package app.listener

import com.belvirix.flexcilnote.ui.slideup.SettingMyAccountLayout

class SettingMyAccountToggleCallback(
    private val accountLayout: SettingMyAccountLayout
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        accountLayout.updateAccountInfo()
    }
}
