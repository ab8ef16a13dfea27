/*
 * Stand-in for the game's billing library class that SkuDetailsParamsWrapper reaches by
 * reflection; that library is not part of this project. It only holds what its builder is given:
 * nothing in it buys or pays.
 */
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skuType: String?, val skusList: List<String>?) {

    class Builder {
        private var type: String? = null
        private var skus: List<String>? = null

        fun setType(type: String) = apply { this.type = type }

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }

        /**
         * Unlike the billing library's build, this never throws when type or SKU list was unset.
         */
        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
