/*
 * Listens to the microphone in a long-running background job and runs a TensorFlow Lite audio
 * classifier on the sound. When the target sound is heard, it alerts the user with vibration,
 * torch flashes and a sound, each chosen in shared preferences. doWork moves the worker to the
 * foreground with an ongoing notification, registers a local receiver, then runs the listening
 * loop in startAudioDispatcher. A match hands control to scheduleNotify, which repeats the alerts
 * until the detecting flag is cleared; listening then resumes. The two atomic flags are the state
 * shared between the loops and the stop paths, and stopAudioDispatcher runs in doWork's finally
 * block.
 */
package co.garrebex.blefinder.clapper_service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import bluetooth.device.finder.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.atomic.AtomicBoolean
import org.tensorflow.lite.support.audio.TensorAudio
import org.tensorflow.lite.task.audio.classifier.AudioClassifier
import org.tensorflow.lite.task.core.BaseOptions
import receiver.FoundItReceiver

class ClapperWorkerManager(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {
  private val logTag = ClapperWorkerManager::class.java.simpleName
  /**
   * Minimum score a category must reach to count as a match: a score of 0.04 is ignored and 0.05
   * triggers an alert.
   */
  private val threshold = 0.05
  private val vibrateKey = "flutter.kFindVibrate"
  private val flashKey = "flutter.kFindFlashLight"
  private val soundKey = "flutter.kFindSound"
  private val volumeKey = "flutter.kFindVolume"
  private val prefsName = "FlutterSharedPreferences"
  private val prefs: SharedPreferences = applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
  // Starts locked so that doWork suspends on it until the worker is stopped
  private val untilStopped = Mutex(locked = true)
  /**
   * Only the category at this index in the model's first classification head is checked; every
   * other label is ignored.
   */
  private val targetLabelIndex = 57

  private val notificationManager: NotificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val mediaPlayer = MediaPlayer()
  /**
   * Keeps the listening loop in startAudioDispatcher alive; only stopAudioDispatcher sets it back
   * to false.
   */
  private val running = AtomicBoolean(false)
  /**
   * True while an alert is in progress. The listening loop skips classification while it is set,
   * and clearing it from stopReceiver or stopAudioDispatcher ends scheduleNotify's loop.
   */
  private val detecting = AtomicBoolean(false)

  private var audioRecord: AudioRecord? = null
  private var audioClassifier: AudioClassifier? = null

  private fun getFindSound(): FindSound {
    // The stored name must match a FindSound constant exactly, otherwise valueOf throws
    // IllegalArgumentException.
    val soundString: String = prefs.getString(soundKey, "whistle")!!
    return FindSound.valueOf(soundString)
  }

  /**
   * Expected range is 0..100; playSound scales it to the stream maximum.
   */
  private fun getVolume(): Int {
    return prefs.getLong(volumeKey, 50).toInt()
  }

  private fun isFlashEnabled(): Boolean {
    return prefs.getBoolean(flashKey, false)
  }

  private fun isVibrateEnabled(): Boolean {
    return prefs.getBoolean(vibrateKey, false)
  }

  /**
   * Does nothing on devices without a flash or without cameras; otherwise it uses the first listed
   * camera id.
   */
  private fun setTorch(enabled: Boolean) {
    if (applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
      val manager = applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
      if (manager.cameraIdList.isNotEmpty()) {
        manager.setTorchMode(manager.cameraIdList.first(), enabled)
      }
    }
  }

  /**
   * All steps share one try block, so a throw at any step skips the steps after it and is only
   * logged. Clearing both flags lets the loops exit at their next check.
   */
  private fun stopAudioDispatcher() {
    try {
      LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(stopReceiver)
      detecting.set(false)
      running.set(false)
      audioRecord?.stop()
      audioRecord?.release()
      audioClassifier?.close()
      setTorch(false)
      stopSound()
      mediaPlayer.release()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        deleteNotificationChannel()
      }
    } catch (throwable: Throwable) {
      Log.e(logTag, "stopAudioDispatcher() ${throwable.message}", throwable)
    }
  }

  private fun stopSound() {
    try {
      mediaPlayer.stop()
      // reset returns the player to the idle state, which setDataSource in playSound requires.
      mediaPlayer.reset()
    } catch (throwable: Throwable) {
      Log.e(logTag, "stopSound() ${throwable.message}", throwable)
    }
  }

  /**
   * The player must be idle here, so callers run stopSound first. Playback begins only when the
   * asynchronous prepare finishes and the prepared listener calls start.
   */
  private fun playSound() {
    try {
      mediaPlayer.setOnPreparedListener { mediaPlayer.start() }
      applicationContext.assets.openFd(getFindSound().sound).use { mediaPlayer.setDataSource(it) }
      val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // Sets the system music volume as a share of its maximum using integer math: a setting of 50
      // with a maximum of 15 gives 50 * 15 / 100 = 7.
      audioManager.setStreamVolume(
        AudioManager.STREAM_MUSIC,
        getVolume() * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100,
        0
      )
      mediaPlayer.setVolume(getVolume().toFloat(), getVolume().toFloat())

      mediaPlayer.prepareAsync()
    } catch (throwable: Throwable) {
      Log.e(logTag, "playSound() ${throwable.message}", throwable)
    }
  }

  /**
   * Preferences are read again on every pass, so turning an alert off takes effect within one
   * cycle, and the loop ends once all three are off. It runs inline inside the listening loop, so
   * no audio is classified until it returns.
   */
  private suspend fun scheduleNotify() {
    var flashOn: Boolean = false
    while (detecting.get() && (isVibrateEnabled() || isFlashEnabled() || getFindSound() != FindSound.none)) {
      if (isVibrateEnabled()) {
        vibrate()
      }

      if (isFlashEnabled()) {
        // Alternates the torch each cycle, giving two seconds on and two seconds off.
        flashOn = !flashOn
        setTorch(flashOn)
      }

      if (getFindSound() != FindSound.none) {
        stopSound()
        playSound()
      }

      delay(2000)
    }

    // Leaves the torch off and the sound stopped however the loop ended, and clears the flag so
    // listening resumes.
    detecting.set(false)
    setTorch(false)
    stopSound()
  }

  private fun vibrate() {
    val vibrator = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
      @Suppress("DEPRECATION")
      vibrator.vibrate(500)
    }
  }

  /**
   * The model is loaded and the recorder started outside the try below, so a failure there
   * propagates to doWork's catch and then to its finally.
   */
  private suspend fun startAudioDispatcher() {
    running.set(true)
    detecting.set(false)

    val audioClassifierOption = AudioClassifier.AudioClassifierOptions
      .builder()
      .setBaseOptions(BaseOptions.builder().build())
      .build()
    audioClassifier = AudioClassifier.createFromFileAndOptions(
      applicationContext,
      "cmcm.tflite",
      audioClassifierOption
    )
    // The classifier creates the recorder so that its format matches what the model expects.
    audioRecord = audioClassifier?.createAudioRecord()
    audioRecord?.startRecording()

    var tensorAudio: TensorAudio? = null
    audioClassifier?.let { tensorAudio = it.createInputSample() }

    // If either is null the method returns without listening, and doWork then waits on the mutex
    // until the worker is stopped.
    if (audioClassifier == null || audioRecord == null) {
      return
    }

    try {
      while (running.get()) {
        if (!detecting.get()) {
          // Fills the input buffer with the most recent recorded samples.
          tensorAudio!!.load(audioRecord)

          val output = audioClassifier!!.classify(tensorAudio)
          if (output.isNotEmpty()) {
            val clappingCategories = output.first().categories.filter { category ->
              category.score >= threshold && category.index == targetLabelIndex
            }

            if (clappingCategories.isNotEmpty()) {
              detecting.set(true)
              // Suspends here until the alert ends; the loop then continues with the next
              // classification after the delay.
              scheduleNotify()
            }
          }
        }
        // Besides spacing out classifications, this delay is where cancellation of the worker is
        // raised; the catch below logs it and the method returns.
        delay(300)
      }
    } catch (throwable: Throwable) {
      Log.e(logTag, "startAudioDispatcher() ${throwable.message}", throwable)
    }
  }

  /**
   * Returns whether the channel exists after the create call, which decides whether the
   * notification is built.
   */
  private fun createNotificationChannel(channelId: String): Boolean {
    val channel = NotificationChannel(
      channelId,
      "ClapperBLE",
      NotificationManager.IMPORTANCE_DEFAULT
    )

    notificationManager.createNotificationChannel(channel)
    return notificationManager.getNotificationChannel(channelId) != null
  }

  /**
   * Only clears the alert flag; listening continues, and a new match can start another alert.
   */
  private val stopReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      detecting.set(false)
    }
  }

  private fun buildForegroundInfo(): ForegroundInfo? {
    val stopIntent = Intent(applicationContext, FoundItReceiver::class.java)

    // The explicit intent targets FoundItReceiver, which receives the tap on the FOUND IT action.
    val stopPendingIntent: PendingIntent? =
      PendingIntent.getBroadcast(applicationContext, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE)

    val id = "ClapperBLE"

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // A null result makes doWork skip registration, foreground promotion and listening, and go
      // straight to cleanup.
      if (!createNotificationChannel(id)) return null
    }

    val title = "Find My Phone"

    val contentText = "Find My Phone"

    val notification = NotificationCompat.Builder(applicationContext, id)
      .setContentTitle(title)
      .setContentText(contentText)
      .setSmallIcon(R.drawable.icon)
      .setOngoing(true)
      .addAction(0, "FOUND IT", stopPendingIntent)
      .build()

    return ForegroundInfo(100, notification)
  }

  private fun deleteNotificationChannel() {
    notificationManager.deleteNotificationChannel("ClapperBLE")
  }

  override suspend fun doWork(): Result {
    try {
      // The receiver is registered before listening starts so that a stop broadcast during the
      // first alert is not missed.
      buildForegroundInfo()?.let {
        LocalBroadcastManager.getInstance(applicationContext)
          .registerReceiver(stopReceiver, IntentFilter("bluetooth.device.finder.notification"))
        setForeground(it)
        startAudioDispatcher()
        untilStopped.lock()
      }
    } catch (throwable: Throwable) {
      // Cancellation of the worker also lands here, since it is raised as an exception from the
      // suspended calls.
      Log.e(logTag, "doWork() ${throwable.message}")
    } finally {
      stopAudioDispatcher()
      // Unlocks only if the mutex is still locked, because unlocking an unlocked mutex throws.
      if (untilStopped.isLocked) {
        untilStopped.unlock()
      }
    }

    // Success is returned whether listening ended normally, failed, or never started.
    return Result.success()
  }
}
