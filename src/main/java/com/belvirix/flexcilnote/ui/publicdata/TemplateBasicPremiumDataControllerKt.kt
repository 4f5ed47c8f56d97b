/*
 * Callback types for template list changes and item downloads; the download callbacks are nullable
 * function types.
 */
@file:JvmName("TemplateBasicPremiumDataControllerKt")

package com.belvirix.flexcilnote.ui.publicdata

typealias OnTemplateListDataChanged = () -> Unit
typealias OnTemplateListDataSuccess = () -> Unit
typealias OnTemplateItemDownloadSuccess = (() -> Unit)?
typealias OnTemplateItemDownloadFail = (() -> Unit)?
typealias OnTemplateItemDownloadCancel = (() -> Unit)?
