/*
 * Wraps one AdManager banner as a Flutter platform view; disposing returns it to the cache for
 * reuse by the same unit id.
 */
package app.ads

import android.content.Context
import android.view.View
import io.flutter.plugin.platform.PlatformView

class PlatformAdView(context: Context, adId: String, hexColor: String) : PlatformView {
    private val bannerAd = AdManager.obtainBannerAd(context, adId, hexColor)

    override fun getView(): View = bannerAd.adView

    override fun dispose() {
        AdManager.recycleBannerAd(bannerAd)
    }
}
