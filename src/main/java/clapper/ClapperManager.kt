/*
 * Lets a Flutter app start, stop and query one background WorkManager job over a method channel
 * named after the tag. initialize must run first: it sets the lateinit preferences and work
 * manager, and it registers this handler when a messenger is given. The id of the enqueued request
 * is stored under workIdKey, and each channel call reads it to look up or cancel the job. A job
 * counts as active when its state is RUNNING or ENQUEUED.
 */
package clapper

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.await
import co.garrebex.blefinder.clapper_service.ClapperWorkerManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClapperManager : MethodChannel.MethodCallHandler {
    private val tag = "ClapperManager"
    private val prefsName = "FlutterSharedPreferences"
    private val workIdKey = "kFindId"
    /**
     * Stays null when initialize gets no messenger, so no method calls reach this handler.
     */
    private var channel: MethodChannel? = null
    lateinit var sharedPref: SharedPreferences
    lateinit var workManager: WorkManager

    fun initialize(
        context: Context, messenger: BinaryMessenger?,
        workManager: WorkManager
    ) {
        this.sharedPref = context.getSharedPreferences(
            prefsName,
            Context.MODE_PRIVATE
        )
        this.workManager = workManager

        messenger?.let {
            channel = MethodChannel(it, tag)
            channel?.setMethodCallHandler(this)
        }
    }

    private fun startClapperWork() {
        var isActivate = false
        val uuid =
            sharedPref.getString(workIdKey, null)

        if (uuid != null) {
            // get() blocks the calling thread until WorkManager returns the info; a null result
            // leaves isActivate false.
            val workInfo = workManager.getWorkInfoById(UUID.fromString(uuid)).get()
            if (workInfo != null) {
                val state = workInfo.state
                isActivate =
                    state === WorkInfo.State.RUNNING || state === WorkInfo.State.ENQUEUED
            }
        }
        // A job that is already running or enqueued is kept, so repeated onStart calls do not
        // enqueue a second one.
        if (isActivate) {
            return
        }
        // Battery level and charging are set as not required, so the job can run on battery power.
        val constraints = Constraints.Builder()
            .setRequiresBatteryNotLow(false)
            .setRequiresCharging(false)
            .build()

        val inputData = Data.Builder().build()

        val workRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(ClapperWorkerManager::class.java)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build()

        workManager.enqueue(workRequest)

        // Stored after enqueueing so that later isActivate and onStop calls find this request by
        // its id.
        with(sharedPref.edit()) {
            putString(workIdKey, workRequest.id.toString())
            apply()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "onStart" -> {
                startClapperWork()
                result.success(true)
            }

            "onStop" -> {
                // The stop steps run on the IO dispatcher, and the result is sent on the main
                // dispatcher once they finish.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        val uuid =
                            sharedPref.getString(workIdKey, null)

                        if (uuid != null) {
                            // The id is cleared before cancelling, so a later onStart enqueues a
                            // fresh job.
                            with(sharedPref.edit()) {
                                putString(
                                    workIdKey, null
                                )
                                apply()
                            }
                            val cancelOperation = workManager.cancelWorkById(UUID.fromString(uuid))
                            // Waits for the cancel to complete before pruneWork removes finished
                            // work records.
                            cancelOperation.result.await()
                            workManager.pruneWork()
                        }
                    }
                    result.success(true)
                }
            }

            "isActivate" -> {
                // Same check as startClapperWork: true only when the stored id's work is RUNNING
                // or ENQUEUED.
                var isActivate = false
                val uuid =
                    sharedPref.getString(workIdKey, null)

                if (uuid != null) {
                    val workInfo = workManager.getWorkInfoById(UUID.fromString(uuid)).get()
                    if (workInfo != null) {
                        val state = workInfo.state
                        isActivate =
                            state === WorkInfo.State.RUNNING || state === WorkInfo.State.ENQUEUED
                    }
                }
                result.success(isActivate)
            }
        }
    }
}
