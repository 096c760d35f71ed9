/*
 * Starts the Mobile Ads SDK and hands callers an AdsInitStatus copy of the adapter states instead
 * of the SDK's status object.
 */
package adsinit

import android.content.Context
import com.google.android.gms.ads.MobileAds

object AdsInitializer {
    /**
     * Starts the Mobile Ads SDK; callback gets its status once the SDK reports completion.
     */
    fun initialize(context: Context, callback: (AdsInitStatus) -> Unit) {
        MobileAds.initialize(context) { status -> callback(AdsInitStatus(status)) }
    }
}
