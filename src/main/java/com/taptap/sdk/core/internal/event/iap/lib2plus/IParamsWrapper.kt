/*
 * Hands a wrapped object's parameters over for use by reflection; the result may be null.
 */
package com.taptap.sdk.core.internal.event.iap.lib2plus

interface IParamsWrapper {
    fun getReflectParams(): Any?
}
