/*
 * Boots the app under Robolectric outside the test runner and prints MainActivity's lifecycle
 * stage and which of the two plugins its engine holds. main runs the class through JUnitCore, so
 * RobolectricTestRunner sets up the Android environment. It then prints each failure's stack trace
 * and exits with 1 on any failure, 0 otherwise.
 */
package co.garrebex.blefinder

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The app's start under Robolectric, the Android host here (not a test: the test command skips
 * it). Run it with `mvn -B test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
  @Test
  fun start() {
    val activity = App.start().get()
    val plugins = listOf(ads.plugin.MLAdsKitPlugin::class.java, miroro.MiroroPlugin::class.java)
      .filter { activity.flutterEngine.plugins.has(it) }.map { it.simpleName }
    val stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity)
    println("MainActivity is $stage with its plugins attached: $plugins")
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(Launch::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
