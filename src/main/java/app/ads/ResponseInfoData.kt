/*
 * Copies a ResponseInfo's response id and mediation adapter class name, each possibly null, into a
 * codec-writable value.
 */
package app.ads

import com.google.android.gms.ads.ResponseInfo

/**
 * The parts of a ResponseInfo the Dart side reads.
 */
data class ResponseInfoData(val responseId: String?, val mediationAdapterClassName: String?) {
    constructor(info: ResponseInfo) : this(info.responseId, info.mediationAdapterClassName)
}
