// Stand-in for com.android.billingclient:billing-ktx (the suspend acknowledgePurchase extension),
// which no registry here serves.
package com.android.billingclient.api

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult = acknowledge(params)
