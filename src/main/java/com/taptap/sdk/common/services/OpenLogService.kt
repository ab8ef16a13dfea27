/*
 * Declares how a module gets its openlog by module name and version, and how the open id is set.
 */
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

interface OpenLogService {
    fun obtainOpenlog(module: String, version: String): ITapOpenlog?

    fun setOpenId(openId: String?)
}
