/*
 * Names kept at run time, which TapEngineBridge matches against a command's service and method and
 * its arg keys.
 */
package com.taptap.sdk.kit.internal.enginebridge.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class EngineBridgeService(val value: String)

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class EngineBridgeMethod(val value: String)

/**
 * A parameter without this annotation can receive only the activity.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class EngineBridgeParams(val value: String)
