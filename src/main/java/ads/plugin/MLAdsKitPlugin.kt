/*
 * Connects a Flutter method channel named MLAdsKit to native ad setup on Android. Engine attach
 * builds the channel with an AdMessageCodec over the application context, makes this object its
 * handler and gives the channel to AdManager. Engine detach reverses those steps and unregisters
 * the native ad factory. Activity attach stores the activity and registers the native ad and
 * platform view factories, so an activity must be attached before preloadBannerAds is called.
 */
package ads.plugin

import android.app.Activity

import com.google.gson.Gson

import adsinit.AdsInitStatus
import adsinit.AdsInitializer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

import app.ads.AdMessageCodec
import app.ads.AdManager
import app.ads.PlatformAdViewFactory

import app.nativeads.NativeAdViewFactory

class MLAdsKitPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
 private lateinit var methodChannel: MethodChannel
 private lateinit var activity: Activity
 private lateinit var messenger: BinaryMessenger
 /**
  * Stays null until the engine attaches; testMode checks it and replies false while it is null.
  */
 private var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null

 private val gson = Gson()

 override fun onAttachedToEngine(pluginBinding: FlutterPlugin.FlutterPluginBinding) {
  this.pluginBinding = pluginBinding
  this.messenger = pluginBinding.binaryMessenger
  this.methodChannel = MethodChannel(
   messenger,
   "MLAdsKit",
   StandardMethodCodec(AdMessageCodec(pluginBinding.applicationContext))
  ).apply { setMethodCallHandler(this@MLAdsKitPlugin) }

  AdManager.setMethodChannel(methodChannel)
 }

 override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
  GoogleMobileAdsPlugin.unregisterMediationNetworkExtrasProvider(binding.flutterEngine)
  GoogleMobileAdsPlugin.unregisterNativeAdFactory(binding.flutterEngine, "nativeAds")
  methodChannel.setMethodCallHandler(null)
  AdManager.setMethodChannel(null)
 }

 override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
  when (call.method) {
   "testMode" -> {
    // Replies true as soon as initialization is started; the status comes back separately through
    // the callback and does not change this reply.
    pluginBinding?.let {
     AdsInitializer.initialize(it.applicationContext) { status ->
      handleTestModeResult(status)
     }
     result.success(true)
    } ?: result.success(false)
   }

   "preloadBannerAds" -> {
    // The arguments must be a map holding ids as a list of strings and hexColor as a string; any
    // other shape makes a cast throw before a reply is sent.
    val data = call.arguments as Map<String, Any>
    val ids = data["ids"] as List<String>
    val hexColor = data["hexColor"] as String
    AdManager.preloadBannerAds(activity, ids, hexColor)
    result.success(true)
   }

   //设置 ad 缓存过期时间
   "refreshBanner" -> {
    val data = call.arguments as Map<String, Any>
    // time must arrive as an Int; unlike the other calls, this one replies null.
    val time = data["time"] as Int
    AdManager.setExpirationSeconds(time)
    result.success(null)
   }

   else -> {}
  }
 }

 override fun onAttachedToActivity(binding: ActivityPluginBinding) {
  this.activity = binding.activity
  // Factories are registered only when the engine binding is present.
  this.pluginBinding?.let {
   GoogleMobileAdsPlugin.registerNativeAdFactory(
    it.flutterEngine,
    "nativeAds",
    NativeAdViewFactory(activity.applicationContext)
   )
   it.platformViewRegistry.registerViewFactory(
    "nativeBannerAdsView",
    PlatformAdViewFactory()
   )
  }
 }

 /**
  * Only the stored activity is swapped here; the factories registered on first attach stay in
  * place.
  */
 override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
  this.activity = binding.activity
 }

 override fun onDetachedFromActivityForConfigChanges() {
  // Not needed
 }

 override fun onDetachedFromActivity() {
  // The banners were built on this activity.
  AdManager.destroyBannerAds()
 }

 private fun handleTestModeResult(status: AdsInitStatus) {}
}
