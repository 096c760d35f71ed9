/*
 * Registers one component with Firebase: a SessionFirelogPublisher whose TransportFactory comes
 * from a provider, so the factory is resolved only when a session is published.
 */
package firebase.sessions

import com.google.android.datatransport.TransportFactory
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency

/** Provides the default Firebase app's [SessionFirelogPublisher]; listed in the manifest. */
internal class FirebaseSessionsRegistrar : ComponentRegistrar {
 override fun getComponents(): List<Component<*>> = listOf(
  Component.builder(SessionFirelogPublisher::class.java)
   .add(Dependency.requiredProvider(TransportFactory::class.java))
   .factory { SessionFirelogPublisherImpl(it.getProvider(TransportFactory::class.java)) }
   .build()
 )
}
