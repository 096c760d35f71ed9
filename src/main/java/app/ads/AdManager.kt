/*
 * Keeps Android banner ad views for Flutter platform views and reports their events as "onAdEvent"
 * calls on a method channel. createBannerAd builds each ad and starts loading it. preloadBannerAds
 * places such ads in the cache, and obtainBannerAd makes or reuses one and moves it to the
 * displayed list. recycleBannerAd moves an ad back to the cache, and destroyBannerAds destroys
 * both lists. After each load, a timer of expirationSeconds may reload the ad, and reloadAd uses
 * the two lists to load again, wait or stop.
 */
package app.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.TimeUnit

object AdManager {
    /**
     * Ads currently handed out to views; only these are reloaded when their period ends.
     */
    private val bannerAds = mutableListOf<BannerAd>()
    private val cachedBannerAds = mutableListOf<BannerAd>()
    private var methodChannel: MethodChannel? = null
    /**
     * Read at each scheduling, so a change applies from the next load; null or a value that is not
     * positive turns reloading off.
     */
    private var expirationSeconds: Int? = null

    class BannerListener(
        private val adId: String,
        private val adView: AdView,
        private val hexColor: String
    ) : AdListener() {

        override fun onAdClicked() {
            super.onAdClicked()

            sendEvent(hashMapOf("adId" to adId, "eventName" to "onAdClicked"))
        }

        override fun onAdClosed() {
            super.onAdClosed()

            sendEvent(hashMapOf("adId" to adId, "eventName" to "onAdClosed"))
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            super.onAdFailedToLoad(error)

            Log.e("BannerAds", "BannerAd to load fail ${error.code} ${error.domain} ${error.message}")

            // Retry the load after a short delay for this error code
            if (error.code == 2) {
                // The retry reuses the same view and listener, so a repeated failure with this
                // code schedules another retry five seconds later.
                val mainHandler = Handler(Looper.getMainLooper())

                mainHandler.postDelayed({
                    adView.loadAd(AdRequest.Builder().build())
                }, TimeUnit.SECONDS.toMillis(5))
            }

            sendEvent(hashMapOf("adId" to adId, "eventName" to "onAdFailedToLoad", "loadAdError" to LoadAdErrorData(error)))

            // Drops the colour set on a previous load, so a failed banner leaves no coloured area.
            adView.setBackgroundColor(Color.TRANSPARENT)
        }

        override fun onAdImpression() {
            super.onAdImpression()

            sendEvent(hashMapOf("adId" to adId, "eventName" to "onAdImpression"))
        }

        override fun onAdLoaded() {
            super.onAdLoaded()

            sendEvent(hashMapOf("adId" to adId, "eventName" to "onAdLoaded", "responseInfo" to adView.responseInfo?.let { ResponseInfoData(it) }))

            Log.e("BannerAds", "BannerAd onAdLoaded")

            // hexColor must be a string Color.parseColor accepts, such as "#FFFFFF", or this call
            // throws.
            adView.setBackgroundColor(Color.parseColor(hexColor))
            // Every successful load, reloads included, starts the next timer, which keeps the
            // refresh cycle going.
            scheduleAdReload(adView)
        }

        override fun onAdOpened() {
            super.onAdOpened()

            sendEvent(hashMapOf("adId" to adId, "eventName" to "onAdOpened"))
        }
    }

    private fun createAdListener(adId: String, adView: AdView, hexColor: String): AdListener {
        return BannerListener(adId, adView, hexColor)
    }

    private fun createBannerAd(adId: String, context: Context, hexColor: String): BannerAd {
        return AdView(context).run {
            // Width in dp from getAdWidth; the SDK picks the height for that width.
            setAdSize(AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, context.getAdWidth()))
            adUnitId = adId
            adListener = createAdListener(adId, this, hexColor)
            setOnPaidEventListener { adValue -> onPaidEvent(adId, adValue) }
            loadAd(AdRequest.Builder().build())

            BannerAd(UUID.randomUUID().toString(), this, adId)
        }
    }

    private fun Context.getAdWidth(): Int {
        val displayMetrics = resources.displayMetrics
        val density = displayMetrics.density
        val adWidthPixels = displayMetrics.widthPixels
        // Screen width in dp, truncated: 1080 pixels at density 2.75 gives 392.
        return (adWidthPixels / density).toInt()
    }

    fun obtainBannerAd(context: Context, adId: String, hexColor: String): BannerAd {
        // A reused ad keeps the colour and context it was created with; hexColor only applies to a
        // newly created one.
        val bannerAd = cachedBannerAds.firstOrNull { it.adUnitId == adId }?.also { cachedBannerAds -= it }
            ?: createBannerAd(adId, context, hexColor)

        bannerAds += bannerAd
        return bannerAd
    }

    fun recycleBannerAd(bannerAd: BannerAd) {
        // An ad destroyed by destroyBannerAds is not cached again.
        if (bannerAds.remove(bannerAd)) cachedBannerAds += bannerAd
    }

    /**
     * Destroys every displayed and cached view; a reload timer still pending then finds its view
     * in neither list and stops.
     */
    fun destroyBannerAds() {
        (bannerAds + cachedBannerAds).forEach { it.adView.destroy() }
        bannerAds.clear()
        cachedBannerAds.clear()
    }

    private fun onPaidEvent(adId: String, adValue: AdValue) {
        sendEvent(
            hashMapOf(
                "adId" to adId,
                "eventName" to "onPaidEvent",
                "valueMicros" to adValue.valueMicros,
                "precision" to adValue.precisionType,
                "currencyCode" to adValue.currencyCode,
            )
        )
    }

    private fun sendEvent(map: Map<Any, Any?>) {
        // Posts to the main looper, where channel calls must run; the channel is read when the
        // post runs, so events sent while it is null are dropped.
        Handler(Looper.getMainLooper()).post { invokeOnAdEvent(map) }
    }

    private fun invokeOnAdEvent(arguments: Map<Any, Any?>) {
        methodChannel?.invokeMethod("onAdEvent", arguments)
    }

    fun setMethodChannel(methodChannel: MethodChannel?) {
        this.methodChannel = methodChannel
    }

    /**
     * Creates and starts loading one cached ad per id; a repeated id caches one ad for each
     * repeat.
     */
    fun preloadBannerAds(context: Context, adUnitIds: List<String>, hexColor: String) {
        adUnitIds.forEach { unit ->
            val bannerAd = createBannerAd(unit, context, hexColor)
            cachedBannerAds += bannerAd
        }
    }

    fun setExpirationSeconds(seconds: Int?){
        expirationSeconds = seconds
    }

    private fun scheduleAdReload(adView: AdView) {
        expirationSeconds?.let {
            if (it > 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    reloadAd(adView)
                }, TimeUnit.SECONDS.toMillis(it.toLong()))
            }
        }
    }

    /**
     * A view in neither list has been destroyed, so nothing is scheduled and the cycle ends.
     */
    private fun reloadAd(adView: AdView) {
        val displayedAdViews = bannerAds.map { it.adView }
        if (displayedAdViews.contains(adView)) {
            val request = AdRequest.Builder().build()
            adView.loadAd(request)
        } else if (cachedBannerAds.any { it.adView == adView }) {
            // A cached view does not load. It checks again after another full period, until
            // expirationSeconds stops it or the view is destroyed.
            scheduleAdReload(adView)
        }
    }
}
