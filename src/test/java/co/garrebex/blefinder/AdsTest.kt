/*
 * Exercises the ads plugin through its channel and platform views on a started MainActivity. A
 * method channel using the ads codec records every onAdEvent map the plugin sends to Dart. Tests
 * assert on those events, on the AdViews returned by the nativeBannerAdsView factory, and on
 * delayed work advanced with the main looper's clock.
 */
package co.garrebex.blefinder

import adsinit.AdsInitStatus
import adsinit.AdsInitializer
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.TextView
import app.ads.AdMessageCodec
import app.ads.LoadAdErrorData
import app.ads.ResponseInfoData
import app.nativeads.NativeAdViewFactory
import co.garrebex.blefinder.App.call
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** AdManager is an object: each test uses its own unit ids. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
  private val controller = App.start()
  private val activity = controller.get()
  /**
   * Wraps AdMessageCodec so that LoadAdErrorData and ResponseInfoData inside events decode to
   * objects.
   */
  private val codec = StandardMethodCodec(AdMessageCodec(activity))
  private val events = mutableListOf<Map<*, *>>()
  /**
   * Platform view ids are incremented per view; the caching test disposes id 1, its first view.
   */
  private var viewId = 0

  init {
    // Registering on the Dart side of the messenger catches what the plugin sends; only onAdEvent
    // calls are kept.
    MethodChannel(activity.flutterEngine.dartExecutor.dartMessenger, "MLAdsKit", codec)
      .setMethodCallHandler { c, _ -> if (c.method == "onAdEvent") events += c.arguments as Map<*, *> }
  }

  private fun unit(n: Int) = "ca-app-pub-0000000000000000/000000000$n"
  private fun ads(method: String, args: Any?) = activity.call("MLAdsKit", method, args, codec)
  private fun of(id: String, name: String) = events.filter { it["adId"] == id && it["eventName"] == name }
  /**
   * Advances the main looper's clock by s seconds, running the delayed tasks that fall due.
   */
  private fun idleFor(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
  private fun view(id: String) = activity.flutterEngine.platformViewsController
    .createPlatformView(activity, ++viewId, "nativeBannerAdsView", mapOf("id" to id, "hexColor" to "#112233"))
  private fun AdView.color() = (background as ColorDrawable).color

  @Test fun testModeAnswersTrueAndInitializerGetsSdkStatus() {
    assertEquals(true, ads("testMode", null))
    var status: AdsInitStatus? = null
    AdsInitializer.initialize(activity) { status = it }
    App.idle()
    // The status is expected to hold only the MobileAds class name, marked READY.
    assertEquals(mapOf(MobileAds::class.java.name to AdapterStatus.State.READY), status?.adapterStates)
  }

  @Test fun preloadLoadsBannersInTheirColour() {
    assertEquals(true, ads("preloadBannerAds", mapOf("ids" to listOf(unit(1), unit(2)), "hexColor" to "#112233")))
    for (id in listOf(unit(1), unit(2))) {
      val info = of(id, "onAdLoaded").single()["responseInfo"] as ResponseInfoData
      val ad = view(id).view as AdView
      assertEquals(ad.responseInfo.responseId, info.responseId)
      // The six-digit "#112233" must come out opaque, as 0xFF112233.
      assertEquals(0xFF112233.toInt(), ad.color())
    }
  }

  @Test fun failedLoadIsTransparentAndRetriesOnlyCode2() {
    val ad = view("bad").view as AdView
    App.idle()
    val error = of("bad", "onAdFailedToLoad").single()["loadAdError"] as LoadAdErrorData
    assertEquals(1, error.code)
    assertEquals("com.google.android.gms.ads", error.domain)
    // After a failure, the background colour is 0, fully transparent.
    assertEquals(0, ad.color())
    idleFor(5)
    // Five seconds later, a code 1 failure still has not been retried.
    assertEquals(1, of("bad", "onAdFailedToLoad").size)
    // The forced code 2 failure is itself reported. Its retry, due after 5 seconds, fails again
    // and adds the third event.
    ad.adListener.onAdFailedToLoad(LoadAdError(2, "network", "com.google.android.gms.ads", null))
    idleFor(4)
    assertEquals(2, of("bad", "onAdFailedToLoad").size)
    idleFor(1)
    assertEquals(3, of("bad", "onAdFailedToLoad").size)
  }

  @Test fun bannerViewUsesCachedAdAndReturnsItOnDispose() {
    ads("preloadBannerAds", mapOf("ids" to listOf(unit(3)), "hexColor" to "#112233"))
    // unit(3) was preloaded, so its view already has a response; unit(4) loads only after idling.
    val cached = view(unit(3)).view as AdView
    val fresh = view(unit(4)).view as AdView
    assertNotNull(cached.responseInfo)
    assertNull(fresh.responseInfo)
    App.idle()
    // Each ad loaded exactly once, so the cached ad was not reloaded for display.
    assertEquals(listOf(1, 1), listOf(unit(3), unit(4)).map { of(it, "onAdLoaded").size })
    activity.flutterEngine.platformViewsController.disposePlatformView(1)
    // Disposing view 1 hands the cached AdView back, and the next view for that id gets the same
    // object.
    assertSame(cached, view(unit(3)).view)
  }

  @Test fun finishedActivityLeavesNoPreloadedBannerBuiltOnIt() {
    ads("preloadBannerAds", mapOf("ids" to listOf(unit(8)), "hexColor" to "#112233"))
    // The new activity's view for the preloaded id must be built on that activity, not on the
    // destroyed one.
    controller.pause().stop().destroy()
    val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val ad = next.flutterEngine.platformViewsController
      .createPlatformView(next, 1, "nativeBannerAdsView", mapOf("id" to unit(8), "hexColor" to "#112233")).view
    assertSame(next, ad.context)
  }

  @Test fun adEventsReachDart() {
    val ad = view(unit(5)).view as AdView
    App.idle()
    // Invokes the listener directly, in the order the events must arrive.
    ad.adListener.run { onAdClicked(); onAdOpened(); onAdClosed(); onAdImpression() }
    ad.onPaidEventListener.onPaidEvent(AdValue(3, "USD", 1500))
    App.idle()
    assertEquals(listOf("onAdLoaded", "onAdClicked", "onAdOpened", "onAdClosed", "onAdImpression", "onPaidEvent"),
      events.filter { it["adId"] == unit(5) }.map { it["eventName"] })
    val paid = of(unit(5), "onPaidEvent").single()
    // valueMicros crosses the channel as a Long and precision as an Int.
    assertEquals(listOf(1500L, 3, "USD"), listOf(paid["valueMicros"], paid["precision"], paid["currencyCode"]))
  }

  @Test fun refreshReloadsOnlyDisplayedBannersUntilStopped() {
    // refreshBanner answers null. time is the period in seconds, and 0 stops the refresh.
    assertNull(ads("refreshBanner", mapOf("time" to 30)))
    ads("preloadBannerAds", mapOf("ids" to listOf(unit(6)), "hexColor" to "#112233"))
    view(unit(7))
    App.idle()
    idleFor(29)
    // 29 s after its load, the displayed banner has not refreshed; at 30 s it has.
    assertEquals(1, of(unit(7), "onAdLoaded").size)
    idleFor(1)
    assertEquals(2, of(unit(7), "onAdLoaded").size)
    idleFor(60)
    // The preloaded banner was never displayed, so it is never refreshed.
    assertEquals(1, of(unit(6), "onAdLoaded").size)
    ads("refreshBanner", mapOf("time" to 0))
    idleFor(30)
    val loads = of(unit(7), "onAdLoaded").size
    idleFor(300)
    // The count is taken one period after stopping and must stay fixed for another 300 s.
    assertEquals(loads, of(unit(7), "onAdLoaded").size)
  }

  @Test fun nativeAdFactoryLivesWhileEngineAttached() {
    val engine = activity.flutterEngine
    // The engine holds the factory under "nativeAds", the id Dart requests.
    val factory = GoogleMobileAdsPlugin.getNativeAdFactory(engine, "nativeAds") as NativeAdViewFactory
    // Overrides only the three texts the factory reads.
    val ad = object : NativeAd() {
      override fun getHeadline() = "Lost keys?"
      override fun getBody() = "Find them"
      override fun getCallToAction() = "Scan"
    }
    assertEquals("Lost keys?", (factory.createNativeAd(ad, null).headlineView as TextView).text.toString())
    controller.pause().stop().destroy()
    // Once the activity is destroyed, the engine must no longer return the factory.
    assertNull(GoogleMobileAdsPlugin.getNativeAdFactory(engine, "nativeAds"))
  }
}
