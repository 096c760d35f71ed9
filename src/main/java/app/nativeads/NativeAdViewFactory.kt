/*
 * Inflates the native ad layout, fills its headline, body and call-to-action text views from a
 * NativeAd, and registers each of those views on the NativeAdView.
 */
package app.nativeads

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import bluetooth.device.finder.R
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * Builds the view for native ads requested with factory id "nativeAds".
 */
class NativeAdViewFactory(private val context: Context) : GoogleMobileAdsPlugin.NativeAdFactory {

    override fun createNativeAd(nativeAd: NativeAd, customOptions: MutableMap<String, Any>?): NativeAdView {
        // The layout is inflated without a parent, so the caller attaches the returned view. The
        // layout's root must be a NativeAdView, or this cast throws.
        val adView = LayoutInflater.from(context).inflate(R.layout.native_ad_view, null) as NativeAdView

        adView.headlineView = adView.findViewById<TextView>(R.id.headline).apply { text = nativeAd.headline }
        adView.bodyView = adView.findViewById<TextView>(R.id.body).apply { text = nativeAd.body }
        adView.callToActionView =
            adView.findViewById<TextView>(R.id.call_to_action).apply { text = nativeAd.callToAction }
        // Binds the ad to the view only once every asset view has been assigned.
        adView.setNativeAd(nativeAd)
        return adView
    }
}
