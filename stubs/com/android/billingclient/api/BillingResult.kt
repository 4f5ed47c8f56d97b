// Stand-in for com.android.billingclient:billing (BillingResult), which no registry here serves.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String)
