/*
 * Holds a snapshot of ad adapter readiness; the secondary constructor copies each adapter's
 * initialization state out of the SDK's status map.
 */
package adsinit

import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus

/**
 * Initialization state of each ad adapter, keyed by adapter class name.
 */
data class AdsInitStatus(val adapterStates: Map<String, AdapterStatus.State>) {
    constructor(status: InitializationStatus) :
        this(status.adapterStatusMap.mapValues { it.value.initializationState })
}
