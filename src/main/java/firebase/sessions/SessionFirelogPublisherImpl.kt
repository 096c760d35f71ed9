/*
 * Sends each session as a SESSION_START event: publish gets a transport from the factory, that
 * transport's transformer turns the details into JSON bytes, and the event is sent.
 */
package firebase.sessions

import com.google.android.datatransport.Encoding
import com.google.android.datatransport.Event
import com.google.android.datatransport.TransportFactory
import com.google.firebase.inject.Provider
import org.json.JSONObject

/** Publishes session details to Firelog as JSON session events through Firebase's data transport. */
internal class SessionFirelogPublisherImpl(
 private val transportFactory: Provider<TransportFactory>
) : SessionFirelogPublisher {
 override fun publish(sessionDetails: SessionDetails) {
  // The factory is resolved and a transport is built on every call; nothing is cached.
  transportFactory.get()
   .getTransport("FIREBASE_APPQUALITY_SESSION", SessionDetails::class.java, Encoding.of("json")) {
    toJson(it).toString().toByteArray()
   }
   .send(Event.ofData(sessionDetails))
 }

 /**
  * These keys are the ones the test reads back. The start time keeps its microsecond unit.
  */
 private fun toJson(details: SessionDetails) = JSONObject()
  .put("event_type", "SESSION_START")
  .put(
   "session_data", JSONObject()
    .put("session_id", details.sessionId)
    .put("first_session_id", details.firstSessionId)
    .put("session_index", details.sessionIndex)
    .put("event_timestamp_us", details.sessionStartTimestampUs)
  )
}
