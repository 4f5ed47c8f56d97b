package com.belvirix.flexcilnote.derivedproduct.education.ui

/**
 * Callback interface for EduPagerAdapter child layout events.
 */
interface EduPagerListener {
    // Login chooser layout
    fun navigateTo(page: Int)

    // Email login layout
    fun onRegister()
    /**
     * Sent from the email login layout's back action.
     */
    fun onBack()
    /**
     * Sent for every login result, whether success is true or false.
     */
    fun onEmailLoginSuccess()
}
