/*
 * A process-wide registry that maps an interface class to its implementation. Reads go through
 * services, whose getter touches ServiceManagerComponent, so that object's init has registered the
 * SDK's services before the first lookup.
 */
package com.taptap.sdk.servicemanager

import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.util.concurrent.ConcurrentHashMap

class ServiceManager {
    companion object {
        private val registered = ConcurrentHashMap<Class<*>, Any>()

        /** What is registered, by the type it is looked up by; loading the component fills it. */
        val services: Map<Class<*>, Any>
            get() = ServiceManagerComponent.let { registered }

        fun registerService(type: Class<*>, implementation: Any) {
            // A second registration for the same type replaces the first.
            registered[type] = implementation
        }

        fun getService(type: Class<*>): Any? = services[type]
    }
}
