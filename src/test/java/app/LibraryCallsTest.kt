/*
 * Checks a set of library-facing helpers under Robolectric: the app-events bundle builder, an
 * invalidation service over a binder, saved-state attach and restore ordering, variance mapping, a
 * byte sink, the datastore file path and the session publisher. Each test builds its own inputs
 * and asserts on what comes back. Only the last test starts the App.
 */
package app

import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import app.events.AppEventsBundles
import app.ipc.IMultiInstanceInvalidationCallback
import app.ipc.IMultiInstanceInvalidationService
import app.savedstate.SavedStateRegistryController
import app.savedstate.SavedStateRegistryOwner
import app.types.Variance
import app.variance.VarianceKind
import app.variance.toVarianceKind
import bytesink.ByteSink
import co.garrebex.blefinder.App
import com.facebook.appevents.AppEvent
import com.facebook.appevents.ondeviceprocessing.RemoteServiceWrapper.EventType
import com.google.android.datatransport.Encoding
import com.google.android.datatransport.Event
import com.google.android.datatransport.Transformer
import com.google.android.datatransport.Transport
import com.google.android.datatransport.TransportFactory
import com.google.android.datatransport.TransportScheduleCallback
import datastore.datastoreFile
import firebase.sessions.SessionFirelogPublisherImpl
import firebase.sessions.SessionDetails
import firebase.sessions.SessionFirelogPublisher
import okio.Buffer
import okio.Timeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {
  @Test
  fun `custom events bundle holds the explicit events alone`() {
    // Only the fifth argument differs between the two events. The bundle must keep the event that
    // has false there.
    val explicit = AppEvent("ctx", "explicit_event", null, null, false, false, null)
    val implicit = AppEvent("ctx", "implicit_event", null, null, true, false, null)

    val bundle = AppEventsBundles.buildEventBundle(EventType.CUSTOM_APP_EVENTS, "app-id", listOf(explicit, implicit))!!
    assertEquals("CUSTOM_APP_EVENTS", bundle.getString("event"))
    assertEquals("app-id", bundle.getString("app_id"))
    // custom_events is a JSON array holding just the explicit event's object.
    assertEquals("[${explicit.jsonObject}]", bundle.getString("custom_events"))
    // With no explicit event left there is nothing to send, so the builder returns null.
    assertNull(AppEventsBundles.buildEventBundle(EventType.CUSTOM_APP_EVENTS, "app-id", listOf(implicit)))

    val install = AppEventsBundles.buildEventBundle(EventType.MOBILE_APP_INSTALL, "app-id", listOf(explicit))!!
    // An install bundle carries only the event type and the app id; no events list is added.
    assertEquals(setOf("event", "app_id"), install.keySet())
  }

  /** A caller's service: registers callbacks by id and broadcasts invalidations to them. */
  class InvalidationService : IMultiInstanceInvalidationService.Stub() {
    /**
     * Ids are the map size plus one, so the first id is 1, and registering again after a removal
     * yields 1 again.
     */
    val callbacks = mutableMapOf<Int, IMultiInstanceInvalidationCallback>()
    override fun registerCallback(callback: IMultiInstanceInvalidationCallback, name: String) =
      (callbacks.size + 1).also { callbacks[it] = callback }
    /**
     * The id is ignored: every registered callback, the sender's included, receives the values.
     */
    override fun broadcastInvalidation(id: Int, values: Array<String>) = callbacks.values.forEach { it.onInvalidation(values) }
    override fun unregisterCallback(callback: IMultiInstanceInvalidationCallback, id: Int) { callbacks.remove(id) }
  }

  @Test
  fun `invalidation service registers, broadcasts and unregisters, locally and across processes`() {
    val stub = InvalidationService()
    // A binder whose local interface is not found, as in another process: the Proxy is used.
    val remote = object : android.os.Binder() {
      // Delegating to the stub's onTransact means the Proxy's parcels are unpacked by the real
      // Stub code, so both ends of the binder plumbing are exercised.
      override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) = stub.onTransact(code, data, reply, flags)
    }
    // The first service is the stub itself, called locally; the second goes through the Proxy.
    for (service in listOf(IMultiInstanceInvalidationService.Stub.asInterface(stub), IMultiInstanceInvalidationService.Stub.asInterface(remote))) {
      val received = mutableListOf<List<String>>()
      val callback = object : IMultiInstanceInvalidationCallback.Stub() {
        override fun onInvalidation(values: Array<String>) { received += values.toList() }
      }
      val id = service.registerCallback(callback, "db")
      service.broadcastInvalidation(id, arrayOf("users", "pets"))
      service.unregisterCallback(callback, id)
      // After unregistering, this broadcast must reach nobody, so received keeps only the first
      // batch.
      service.broadcastInvalidation(id, arrayOf("users"))
      assertEquals(listOf(listOf("users", "pets")), received)
    }
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    // INTERFACE_TRANSACTION asks the binder for its descriptor, which the Stub writes into the
    // reply as a string.
    remote.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0)
    // The reply must be rewound first, or readString would start past the written data.
    reply.setDataPosition(0)
    assertEquals("androidx.room.IMultiInstanceInvalidationService", reply.readString())
  }

  /**
   * A fresh LifecycleRegistry starts at INITIALIZED, and the tests move it on by setting
   * currentState.
   */
  private class Owner : SavedStateRegistryOwner {
    val controller = SavedStateRegistryController.create(this)
    override val lifecycle = LifecycleRegistry(this)
    override val savedStateRegistry get() = controller.savedStateRegistry
  }

  @Test
  fun `saved state survives save and restore, and late attach or restore fails`() {
    val first = Owner()
    // Attach runs while the lifecycle is still INITIALIZED. The late owner below shows that
    // attaching is refused once the lifecycle is CREATED.
    first.controller.performAttach()
    // performSave calls this provider, and its bundle is stored under "key" in the saved Bundle.
    first.savedStateRegistry.registerSavedStateProvider("key") { Bundle().apply { putString("v", "kept") } }
    val saved = Bundle().also { first.controller.performSave(it) }

    val second = Owner()
    second.controller.performRestore(saved)
    second.lifecycle.currentState = Lifecycle.State.CREATED
    // The value written by the first owner comes back through the saved Bundle into a separate
    // owner.
    assertEquals("kept", second.savedStateRegistry.consumeRestoredStateForKey("key")!!.getString("v"))

    val late = Owner().apply { lifecycle.currentState = Lifecycle.State.CREATED }
    assertEquals("Restarter must be created only during owner's initialization stage",
      assertThrows(IllegalStateException::class.java) { late.controller.performAttach() }.message)
    // The first restore, made while INITIALIZED, is accepted. A second restore, made once STARTED,
    // must fail with the lifecycle message.
    val started = Owner().apply { controller.performRestore(null); lifecycle.currentState = Lifecycle.State.STARTED }
    assertEquals("performRestore cannot be called when owner is STARTED",
      assertThrows(IllegalStateException::class.java) { started.controller.performRestore(null) }.message)
  }

  @Test
  fun `each variance maps to its kind`() {
    // values() returns declaration order, so the expected list also pins each constant's position.
    assertEquals(listOf(VarianceKind.INV, VarianceKind.IN, VarianceKind.OUT), Variance.values().map { it.toVarianceKind() })
  }

  @Test
  fun `a byte sink writes a buffer through and use closes it`() {
    val out = Buffer()
    var closed = false
    // use requires ByteSink to be closeable, and close runs after the block; the flag records that
    // it ran.
    object : ByteSink {
      /**
       * Moves byteCount bytes from source into out, draining them from source.
       */
      override fun write(source: Buffer, byteCount: Long) = out.write(source, byteCount)
      override fun flush() {}
      override fun timeout() = Timeout.NONE
      override fun close() { closed = true }
    }.use { it.write(Buffer().writeUtf8("hello"), 5) }
    assertEquals("hello", out.readUtf8())
    assertTrue(closed)
  }

  @Test
  fun `datastore file lies in datastore under the files dir`() {
    val context = RuntimeEnvironment.getApplication()
    // Expects the file under filesDir/datastore, with the given name kept unchanged.
    assertEquals(File(context.filesDir, "datastore/settings.preferences_pb"), context.datastoreFile("settings.preferences_pb"))
  }

  @Test
  fun `the default app's session publisher sends the details as one JSON event`() {
    // Starting the app must leave the real implementation as the default publisher.
    App.start()
    assertTrue(SessionFirelogPublisher.publisher is SessionFirelogPublisherImpl)

    val sent = mutableListOf<String>()
    // Both overloads return a transport that runs the transformer at once and records the JSON
    // text, so publish can be observed without any network.
    val transports = object : TransportFactory {
      override fun <T> getTransport(name: String, type: Class<T>, transformer: Transformer<T, ByteArray>) =
        getTransport(name, type, Encoding.of("json"), transformer)
      override fun <T> getTransport(name: String, type: Class<T>, encoding: Encoding, transformer: Transformer<T, ByteArray>) =
        object : Transport<T> {
          override fun send(event: Event<T>) { sent += String(transformer.apply(event.payload)) }
          // Scheduling simply sends, so either path records the payload.
          override fun schedule(event: Event<T>, callback: TransportScheduleCallback) = send(event)
        }
    }
    // The lambda serves as the Provider and returns the recording factory.
    SessionFirelogPublisherImpl { transports }.publish(SessionDetails("s2", "s1", 1, 1_700_000_000_000_000))
    val session = JSONObject(sent.single()).getJSONObject("session_data")
    // Boxed equality applies, so the index must parse back as an Int and the timestamp as a Long.
    assertEquals(listOf("s2", "s1", 1, 1_700_000_000_000_000),
      listOf(session["session_id"], session["first_session_id"], session["session_index"], session["event_timestamp_us"]))
  }
}
