// Stand-in for com.android.billingclient:billing (BillingFlowParams), which no registry here serves.
package com.android.billingclient.api

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {

    /**
     * Holds only the product details. The Play library's class also takes an offer token, which
     * subscription purchases need.
     */
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {

        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails): Builder {
                this.productDetails = productDetails
                return this
            }

            fun build(): ProductDetailsParams =
                ProductDetailsParams(requireNotNull(productDetails) { "Product details must be set" })
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()

        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>): Builder {
            this.productDetailsParamsList = productDetailsParamsList
            return this
        }

        fun build(): BillingFlowParams {
            require(productDetailsParamsList.isNotEmpty()) { "Details of the product to buy must be set" }
            return BillingFlowParams(productDetailsParamsList)
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
