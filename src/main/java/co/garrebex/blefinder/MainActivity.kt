/*
 * Sets up the Flutter engine at startup: it registers the ads and Miroro plugins, then passes the
 * engine's Dart executor, as the messenger, to the clapper manager, the app-state notifier and the
 * Pigeon Bluetooth API.
 */
package co.garrebex.blefinder

import ads.plugin.MLAdsKitPlugin
import androidx.work.WorkManager
import app.pigeon.PlatformMessages
import clapper.ClapperManager
import co.garrebex.mladskit_core.AppStateNotifier
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import miroro.MiroroPlugin

/** The app's start: sets up every plugin and channel on the Flutter engine. */
class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    // Lets FlutterActivity finish its own engine setup before the app adds to it.
    super.configureFlutterEngine(flutterEngine)
    flutterEngine.plugins.add(MLAdsKitPlugin())
    flutterEngine.plugins.add(MiroroPlugin())

    val messenger = flutterEngine.dartExecutor
    ClapperManager().initialize(this, messenger, WorkManager.getInstance(this))
    AppStateNotifier(messenger)
    PlatformMessages.PlatformApi.setUp(
      messenger,
      BluetoothPlatformApi(this, PlatformMessages.PlatformNotifier(messenger))
    )
  }
}
