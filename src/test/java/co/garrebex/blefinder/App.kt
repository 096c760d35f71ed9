/*
 * Test helpers that boot MainActivity under Robolectric and stand in for the Dart side of its
 * channels. start sets up the two content providers before building the activity, so app and
 * Firebase startup run first, as on a device. call sends a method call through the engine's
 * Dart-side messenger and keeps whichever reply comes back: a result, an Error or NotImplemented.
 * Replies posted to the main looper arrive only when idle or waitFor runs that looper, so call
 * always runs one of them before it returns.
 */
package co.garrebex.blefinder

import android.os.Looper
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does (content providers first), and plays Dart through its engine. */
object App {
  fun start(): ActivityController<MainActivity> {
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /** A Dart error reply. */
  data class Error(val code: String, val message: String?)

  object NotImplemented

  /** What [call] returns when no reply has come. */
  object NoReply

  /**
   * Calls [method] on [channel] from Dart and returns the reply once the main looper is idle or,
   * with [wait], once the reply has come.
   */
  fun MainActivity.call(channel: String, method: String, arguments: Any? = null,
                        codec: MethodCodec = StandardMethodCodec.INSTANCE, wait: Boolean = false): Any? {
    // NoReply marks that no reply has come yet, because null is itself a valid success reply.
    var reply: Any? = NoReply
    MethodChannel(flutterEngine.dartExecutor.dartMessenger, channel, codec)
      .invokeMethod(method, arguments, object : MethodChannel.Result {
        override fun success(result: Any?) { reply = result }
        override fun error(code: String, message: String?, details: Any?) { reply = Error(code, message) }
        override fun notImplemented() { reply = NotImplemented }
      })
    // Without wait, one idle pass runs only the tasks already queued, so a reply posted later from
    // another thread still reads as NoReply.
    if (wait) waitFor { reply !== NoReply } else idle()
    return reply
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Idles the main looper until [done] holds; fails after 10 s. */
  fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      idle()
      // The short sleep gives other threads time to post their work before the next idle pass.
      Thread.sleep(10)
    }
  }
}
