/*
 * Runs the clap-detecting worker end to end with a shadowed AudioRecord that returns silence until
 * the test asks for one clap. After the clap, sound, vibration and torch are expected to repeat
 * until the notification's FOUND IT action ends the alert and listening resumes. Plays are counted
 * through ShadowMediaPlayer's info provider, and the foreground notification appears after
 * WorkManager's service is started by hand. Stopping the clapper must remove the notification
 * channel.
 */
package clapper

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioRecord
import android.os.Vibrator
import androidx.work.impl.foreground.SystemForegroundService
import co.garrebex.blefinder.App
import co.garrebex.blefinder.App.waitFor
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.shadows.util.DataSource

/**
 * The microphone: silence, or one 30 ms clap when asked. It replaces ShadowAudioRecord, which leaves
 * getBufferSizeInFrames 0, so that TensorAudio.load would read no samples.
 */
@Implements(AudioRecord::class)
class Mic {
  /**
   * Reports 15600 frames, so every read gets a full, non-empty buffer.
   */
  @Implementation protected fun native_get_buffer_size_in_frames() = 15600

  @Implementation
  protected fun native_read_in_float_array(audio: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
    // Each read first clears the requested range to silence.
    audio.fill(0f, offset, offset + size)
    // Writes 480 samples of 0.5 and resets the flag, so only the next read carries the clap.
    if (clap) audio.fill(0.5f, offset, offset + 480).also { clap = false }
    // Counts reads, so the test can tell when the worker is listening.
    reads++
    return size
  }

  companion object {
    /**
     * Volatile because the worker reads these on its own thread while the test sets and polls
     * them.
     */
    @Volatile var clap = false
    @Volatile var reads = 0
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Mic::class])
class ClapperWorkerTest {
  @Test
  fun aClapAlertsEvery2sUntilFoundItAndCancellingEndsIt() {
    val app = RuntimeEnvironment.getApplication()
    // The flash feature plus a camera reporting FLASH_INFO_AVAILABLE let the worker use the torch.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
    val camera = shadowOf(app.getSystemService(CameraManager::class.java))
    camera.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics()
      .also { shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true) })
    val whistle = DataSource.toDataSource(app.assets.openFd("whistle.wav"))
    val plays = AtomicInteger()
    // Called for each data source, so a match on the whistle asset counts plays. Every source
    // reports a length of 3000 ms.
    ShadowMediaPlayer.setMediaInfoProvider {
      if (it == whistle) plays.incrementAndGet()
      ShadowMediaPlayer.MediaInfo(3000, 0)
    }
    lateinit var player: ShadowMediaPlayer
    // Keeps the most recently created player's shadow so its playing state can be checked.
    ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    // Enables vibration and the flashlight and picks the whistle, under the flutter.-prefixed
    // keys.
    app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
      .putBoolean("flutter.kFindVibrate", true).putBoolean("flutter.kFindFlashLight", true)
      .putString("flutter.kFindSound", "whistle").commit()
    val activity = App.start().get()
    activity.clapper("onStart")

    // Android starts WorkManager's foreground service, which posts the worker's notification.
    waitFor { shadowOf(app).peekNextStartedService() != null }
    Robolectric.buildService(SystemForegroundService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    // Runs pending main-looper work, so the notification is posted before it is read.
    App.idle()
    val notificationManager = app.getSystemService(NotificationManager::class.java)
    val notification = shadowOf(notificationManager).getNotification(100)
    assertEquals("ClapperBLE", notification.channelId)
    assertEquals("Find My Phone", notification.extras.getString(Notification.EXTRA_TITLE))
    // The notification is ongoing, so it cannot be swiped away.
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals("FOUND IT", notification.actions.single().title)

    waitFor { Mic.reads >= 3 }
    // Silent reads must not start any alert.
    assertFalse(vibrator.isVibrating || plays.get() > 0) // nor was the torch set: getTorchMode would throw

    Mic.clap = true
    // One clap starts the first round of sound, vibration and torch.
    waitFor { plays.get() == 1 && player.isReallyPlaying }
    assertTrue(vibrator.isVibrating && camera.getTorchMode("0"))
    // Resetting the vibrator shows that the next round vibrates again.
    ShadowVibrator.reset()
    waitFor { plays.get() == 2 && player.isReallyPlaying }
    assertTrue(vibrator.isVibrating)
    // A third play with the torch on shows the alert keeps repeating.
    waitFor { plays.get() == 3 && camera.getTorchMode("0") }

    // Fires the action's PendingIntent, as tapping FOUND IT would.
    notification.actions.single().actionIntent.send()
    val heard = Mic.reads
    waitFor { Mic.reads > heard } // listening again
    // Once the phone is found, both torch and player must be off.
    assertFalse(camera.getTorchMode("0") || player.isReallyPlaying)

    activity.clapper("onStop")
    // Stopping removes the notification channel, which happens asynchronously, hence the wait.
    waitFor { notificationManager.getNotificationChannel("ClapperBLE") == null }
  }
}
