/*
 * Drives the "miroro" channel from the Dart side against an activity booted under Robolectric.
 * Installed packages and activities are set up through the shadow package manager, and started
 * intents are read from the shadow activity. JUnit makes a new instance for each test, so each
 * test gets a fresh activity from the field initializer. Replies are checked as the plugin sends
 * them: JSON strings for package queries, null from openApp, and an App.Error whose code is the
 * failing method's name.
 */
package miroro

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Build
import android.speech.RecognizerIntent
import co.garrebex.blefinder.App
import co.garrebex.blefinder.App.call
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MiroroPluginTest {
  private val activity = App.start().get()
  private val pm = shadowOf(activity.packageManager)
  /**
   * Registers an activity named "p.A" in package p with one intent filter and returns its
   * component, so a test can compare it later.
   */
  private fun app(p: String, f: IntentFilter) = ComponentName(p, "$p.A").also {
    pm.addActivityIfNotPresent(it); pm.addIntentFilterForActivity(it, f)
  }
  private fun call(method: String, args: Any? = null) = activity.call("miroro", method, args)

  @Test fun platformVersion() = assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))

  @Test fun isInstalledPackage() {
    pm.installPackage(PackageInfo().apply { packageName = "com.mail" })
    assertEquals(true, call("isInstalledPackage", "com.mail"))
    assertEquals(false, call("isInstalledPackage", "com.none"))
  }

  @Test fun queryPackageByIntent() {
    for (p in listOf("com.a", "com.b"))
      app(p, IntentFilter(Intent.ACTION_SEND, "*/*").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    // Both matching activities come back in the order they were registered, each as an object
    // holding only packageName.
    assertEquals("""[{"packageName":"com.a"},{"packageName":"com.b"}]""",
      call("queryPackageByIntent", """{"action":"android.intent.action.SEND"}"""))
  }

  @Test fun voiceRecognition() {
    for ((code, data, text) in listOf(
      Triple(RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
        arrayListOf("find my keys", "fine my keys")), "find my keys"),
      Triple(RESULT_CANCELED, null, null))) {
      // "none" tells "no reply yet" apart from the null that a cancelled recognition replies with.
      var reply: Any? = "none"
      // Calls the channel directly rather than through App.call, because the reply must stay
      // pending until the activity result is fed back.
      MethodChannel(activity.flutterEngine.dartExecutor.dartMessenger, "miroro")
        .invokeMethod("startVoiceRecognition", null, object : MethodChannel.Result {
          override fun success(result: Any?) { reply = result }
          override fun error(code: String, message: String?, details: Any?) {}
          override fun notImplemented() {}
        })
      App.idle()
      val started = shadowOf(activity).nextStartedActivityForResult
      assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH to 444, started.intent.action to started.requestCode)
      assertEquals("none", reply)
      // The result goes back through the activity to the plugin. With RESULT_OK, the first of the
      // results ("find my keys") becomes the reply; with RESULT_CANCELED, the reply is null.
      shadowOf(activity).receiveResult(started.intent, code, data)
      App.idle()
      assertEquals(text, reply)
    }
  }

  @Test fun openApp() {
    val main = app("com.a", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    assertNull(call("openApp", """{"packageName":"com.a","openStore":false}"""))
    shadowOf(activity).nextStartedActivity.let {
      assertEquals(main, it.component)
      // The flags must equal FLAG_ACTIVITY_NEW_TASK exactly, so no other flag may be set.
      assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, it.flags)
    }
    assertNull(call("openApp", """{"packageName":"com.a","openStore":true}"""))
    shadowOf(activity).nextStartedActivity.let {
      assertEquals(Intent.ACTION_VIEW, it.action)
      assertEquals("https://play.google.com/store/apps/details?id=com.a", it.dataString)
    }
  }

  private fun uri(path: String) =
    call("getUriForFile", """{"authority":"bluetooth.device.finder.fileprovider","filePath":"$path"}""")

  @Test fun uriForFile() = assertEquals("content://bluetooth.device.finder.fileprovider/files/a/b.txt",
    uri(File(activity.filesDir, "a/b.txt").path))

  @Test fun errors() {
    // A malformed JSON argument gives an error reply whose code is the method's name.
    assertEquals("queryPackageByIntent", (call("queryPackageByIntent", "{action") as App.Error).code)
    // A path outside the app's files directory gives an error reply, while a path inside it maps
    // under "files", as uriForFile shows.
    assertEquals("getUriForFile", (uri("/etc/passwd") as App.Error).code)
  }
}
