/*
 * Checks that the app-state event channel sends one "background" and one "foreground" across a
 * pause-stop-restart cycle after the "start" method, and nothing after "stop". The second
 * assertion reads the same list, which is not cleared, so any event sent after stop would fail it.
 */
package co.garrebex.blefinder

import android.os.Looper
import co.garrebex.blefinder.App.call
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStateTest {
  @Test fun reportsBackgroundAndForegroundBetweenStartAndStop() {
    val controller = App.start()
    val activity = controller.get()
    val states = mutableListOf<Any?>()
    // Receives what the plugin emits on the event channel; decodeEnvelope yields each event's
    // payload.
    activity.flutterEngine.dartExecutor.dartMessenger.setMessageHandler("libs.co.garrebex/mladskit/app_state_event") { m, _ ->
      states += StandardMethodCodec.INSTANCE.decodeEnvelope(m)
    }
    activity.call("libs.co.garrebex/mladskit/app_state_event", "listen")
    assertNull(activity.call("libs.co.garrebex/mladskit/app_state_method", "start"))
    // Drops anything sent while listening and starting, so only events from the lifecycle steps
    // are compared.
    states.clear()
    // Advances the main looper's clock by 1 s, so tasks posted with a delay of up to that long run
    // before the restart.
    fun background() = controller.pause().stop().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    background()
    controller.restart().resume()
    assertEquals(listOf("background", "foreground"), states)
    assertNull(activity.call("libs.co.garrebex/mladskit/app_state_method", "stop"))
    background()
    controller.restart().resume()
    assertEquals(listOf("background", "foreground"), states)
  }
}
