/*
 * Checks the start and stop bookkeeping of the clapper channel. The id of the enqueued work is
 * kept in Flutter's shared preferences under kFindId, and the test reads back the WorkManager
 * works tagged with the worker's class name. The second class covers a stored work that has
 * already finished.
 */
package clapper

import android.content.Context
import androidx.work.WorkManager
import co.garrebex.blefinder.App
import co.garrebex.blefinder.App.call
import co.garrebex.blefinder.App.waitFor
import co.garrebex.blefinder.MainActivity
import co.garrebex.blefinder.clapper_service.ClapperWorkerManager
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls [method] on the ClapperManager channel as Dart does and waits for the reply. */
fun MainActivity.clapper(method: String) = call("ClapperManager", method, wait = true)

/**
 * Reads the stored work id; null means no work is recorded.
 */
private val MainActivity.findId
  get() = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("kFindId", null)

/**
 * Returns every work tagged with the worker's class name, finished ones included until they are
 * pruned.
 */
private fun MainActivity.clapperWorks() =
  WorkManager.getInstance(this).getWorkInfosByTag(ClapperWorkerManager::class.java.name).get()

@RunWith(RobolectricTestRunner::class)
class ClapperManagerTest {
  @Test
  fun onStartTracksOneWorkAndOnStopCancelsAndPrunesIt() {
    val activity = App.start().get()
    assertEquals(false, activity.clapper("isActivate"))
    assertEquals(true, activity.clapper("onStart"))
    val id = activity.findId
    assertEquals(listOf(UUID.fromString(id)), activity.clapperWorks().map { it.id })
    assertEquals(true, activity.clapper("isActivate"))
    // Starting again while the work is live keeps the same id and enqueues nothing new.
    assertEquals(true, activity.clapper("onStart"))
    assertEquals(id, activity.findId)
    assertEquals(1, activity.clapperWorks().size)

    assertEquals(true, activity.clapper("onStop"))
    // Stop clears the stored id at once, while the cancelled work disappears only later.
    assertNull(activity.findId)
    waitFor { activity.clapperWorks().isEmpty() } // pruning drops finished work only
    assertEquals(false, activity.clapper("isActivate"))
    // Stopping with nothing running still answers true.
    assertEquals(true, activity.clapper("onStop"))
  }
}

/** Its own class: WorkManager keeps the first application it was started with. */
@RunWith(RobolectricTestRunner::class)
class ClapperFinishedWorkTest {
  @Test
  fun onStartEnqueuesAnewWhenTheStoredWorkHasFinished() {
    val activity = App.start().get()
    activity.clapper("onStart")
    val finished = activity.findId
    // Waiting on result makes the cancellation complete before the next channel call checks the
    // state.
    WorkManager.getInstance(activity).cancelWorkById(UUID.fromString(finished)).result.get()
    assertEquals(false, activity.clapper("isActivate"))
    assertEquals(true, activity.clapper("onStart"))
    assertNotEquals(finished, activity.findId)
    assertEquals(true, activity.clapper("isActivate"))
    // The cancelled work is still listed next to the new one because it has not been pruned yet.
    assertEquals(2, activity.clapperWorks().size)
  }
}
