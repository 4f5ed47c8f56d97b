// Stand-in for com.android.billingclient:billing (ProductDetails), which no registry here serves.
package com.android.billingclient.api

/** What the stand-in knows of a product: only the id and type it was asked about. */
class ProductDetails(val productId: String, val productType: String)
