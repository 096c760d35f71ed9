/*
 * Each read of publisher looks up the implementation registered on the default Firebase app.
 */
package firebase.sessions

import com.google.firebase.Firebase
import com.google.firebase.app

internal interface SessionFirelogPublisher {
 fun publish(sessionDetails: SessionDetails)
 companion object {
  val publisher: SessionFirelogPublisher
   get() = Firebase.app[SessionFirelogPublisher::class.java]
 }
}
