/*
 * The init runs once, on first use of the object, and maps OpenLogService to TapOpenlogService and
 * BridgeCoreService to BridgeCoreServiceImpl; reading ServiceManager.services triggers it.
 */
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.core.unity.BridgeCoreService
import com.taptap.sdk.core.unity.BridgeCoreServiceImpl
import com.taptap.sdk.kit.internal.openlog.TapOpenlogService
import com.taptap.sdk.servicemanager.ServiceManager

/** Loading this object registers the SDK's service implementations. */
object ServiceManagerComponent {
    init {
        ServiceManager.registerService(OpenLogService::class.java, TapOpenlogService)
        ServiceManager.registerService(BridgeCoreService::class.java, BridgeCoreServiceImpl)
    }
}
