/*
 * Builds a Play Billing SkuDetailsParams object purely through reflection, with the billing
 * classes named only by string. ensureReflectParams resolves the SkuDetailsParams and Builder
 * classes and their newBuilder, setType, setSkusList and build methods into one ReflectParams
 * bundle. getReflectParams exposes that bundle through IParamsWrapper, and getSkuDetailsParams
 * chains the four calls on a builder. Both public methods refresh the lookup before use, and a
 * missing class or method, or a null step result, yields null.
 */
package com.taptap.sdk.core.internal.event.iap.lib2plus

import com.taptap.sdk.core.internal.event.iap.common.InAppPurchaseUtils
import java.lang.reflect.Method

class SkuDetailsParamsWrapper : IParamsWrapper {

    /**
     * Stays null until a lookup finds every class and method; once set, a later lookup that fails
     * leaves the earlier value in place.
     */
    private var reflectParams: ReflectParams? = null

    /**
     * Holds the reflected handles together so callers get all of them or none.
     */
    data class ReflectParams(
        internal val skuDetailsParamsClazz: Class<*>,
        internal val builderClazz: Class<*>,
        internal val newBuilderMethod: Method,
        internal val setTypeMethod: Method,
        internal val setSkusListMethod: Method,
        internal val buildMethod: Method,
    )

    /**
     * Runs the lookups anew on every call and writes reflectParams only when both classes and all
     * four methods resolve.
     */
    private fun ensureReflectParams() {
        val skuDetailsParamsClazz = InAppPurchaseUtils.getClass(
            "com.android.billingclient.api.SkuDetailsParams"
        )
        /**
         * Builder is a nested class, so it is named with the binary separator $, escaped here to
         * keep Kotlin from reading it as a string template.
         */
        val builderClazz = InAppPurchaseUtils.getClass(
            "com.android.billingclient.api.SkuDetailsParams\$Builder"
        )
        if (skuDetailsParamsClazz != null && builderClazz != null) {
            // newBuilder is looked up with no parameter types, so only a no-argument overload
            // matches.
            val newBuilderMethod = InAppPurchaseUtils.getMethod(
                skuDetailsParamsClazz,
                "newBuilder"
            )
            val setTypeMethod = InAppPurchaseUtils.getMethod(
                builderClazz,
                "setType",
                String::class.java,
            )
            val setSkusListMethod = InAppPurchaseUtils.getMethod(
                builderClazz,
                "setSkusList",
                List::class.java,
            )
            val buildMethod = InAppPurchaseUtils.getMethod(
                builderClazz,
                "build"
            )
            if (newBuilderMethod != null && setTypeMethod != null && setSkusListMethod != null && buildMethod != null) {
                reflectParams = ReflectParams(
                    skuDetailsParamsClazz = skuDetailsParamsClazz,
                    builderClazz = builderClazz,
                    newBuilderMethod = newBuilderMethod,
                    setTypeMethod = setTypeMethod,
                    setSkusListMethod = setSkusListMethod,
                    buildMethod = buildMethod,
                )
            }
        }
    }

    override fun getReflectParams(): ReflectParams? {
        ensureReflectParams()
        return reflectParams
    }

    /**
     * 通过反射构建 SkuDetailsParams，任一步失败时返回 null
     */
    fun getSkuDetailsParams(
        type: String?,
        productList: List<String>?
    ): Any? {
        // Null or empty input is rejected before any reflection; for example, type "subs" with an
        // empty list returns null.
        if (type.isNullOrEmpty() || productList.isNullOrEmpty()) {
            return null
        }
        ensureReflectParams()
        // run is inline, so each ?: return null exits getSkuDetailsParams itself, not just the
        // lambda.
        return reflectParams?.run {
            // newBuilder is invoked with a null receiver, as for a static method.
            val builderObj = InAppPurchaseUtils.invokeMethod(
                skuDetailsParamsClazz, newBuilderMethod, null
            ) ?: return null
            // The result of each call becomes the receiver of the next; for type "inapp" and list
            // [a, b] the chain is newBuilder().setType("inapp").setSkusList([a, b]).build().
            val builderWithType = InAppPurchaseUtils.invokeMethod(
                builderClazz, setTypeMethod, builderObj, type
            ) ?: return null
            val builderWithSkusList = InAppPurchaseUtils.invokeMethod(
                builderClazz, setSkusListMethod, builderWithType, productList
            ) ?: return null
            // The result of build is returned as is, null included.
            InAppPurchaseUtils.invokeMethod(
                builderClazz, buildMethod, builderWithSkusList
            )
        }
    }
}
