/*
 * Wraps reflective lookups and calls so that any thrown exception becomes null. Because of this, a
 * null result cannot tell a failure apart from a method that returned null.
 */
package com.taptap.sdk.core.internal.event.iap.common

import java.lang.reflect.Method

/** Reaches the game's billing library by reflection; each call gives null when that fails. */
internal object InAppPurchaseUtils {
    /**
     * Class.forName also initializes the class it finds.
     */
    fun getClass(name: String): Class<*>? = runCatching { Class.forName(name) }.getOrNull()

    fun getMethod(clazz: Class<*>, name: String, vararg parameterTypes: Class<*>): Method? =
        runCatching { clazz.getMethod(name, *parameterTypes) }.getOrNull()

    fun invokeMethod(clazz: Class<*>, method: Method, receiver: Any?, vararg args: Any?): Any? =
        runCatching { method.invoke(receiver, *args) }.getOrNull()
}
