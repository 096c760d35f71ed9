/*
 * Packages app events into an Android Bundle with the event type and app id. For custom app
 * events, buildEventBundle calls buildEventsJson, which copies the list and lets
 * EventDeactivationManager process the copy. It then keeps events with a valid checksum, and keeps
 * implicit events only when isOptedIn finds that the fetched app settings support implicit
 * logging. Each method checks CrashShieldHandler first and reports any thrown error there, then
 * returns null or false.
 */
package app.events

import android.os.Bundle
import com.facebook.appevents.AppEvent
import com.facebook.appevents.eventdeactivation.EventDeactivationManager
import com.facebook.appevents.ondeviceprocessing.RemoteServiceWrapper
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.Utility
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import org.json.JSONArray

object AppEventsBundles {
    /**
     * Log tag taken from the simple name of RemoteServiceWrapper; it is used when an event with an
     * invalid checksum is skipped.
     */
    private val tag: String = RemoteServiceWrapper::class.java.simpleName

    /**
     * Builds the Bundle for the given event type; custom app events are added as a JSON array.
     *
     * @return the event Bundle, or null if there are no custom events to send
     */
    @JvmStatic
    fun buildEventBundle(
        eventType: RemoteServiceWrapper.EventType, applicationId: String,
        appEvents: List<AppEvent>
    ): Bundle? {
        // Returns null whenever isObjectCrashing reports true for this class.
        if (CrashShieldHandler.isObjectCrashing(AppEventsBundles::class.java)) {
            return null

        }

        try {
            val eventBundle = Bundle()
            eventBundle.putString("event", eventType.toString())
            eventBundle.putString("app_id", applicationId)
            // Only the custom-events type carries events; other types get a bundle with just event
            // and app_id.
            if (RemoteServiceWrapper.EventType.CUSTOM_APP_EVENTS == eventType) {
                val jsonArray = buildEventsJson(appEvents, applicationId)
                // An empty array, as when every event fails its checksum, means no bundle is sent.
                // A null array makes the !! throw, and the catch below turns that into a null
                // return.
                if (jsonArray!!.length() == 0) {
                    return null
                }
                eventBundle.putString("custom_events", jsonArray.toString())
            }

            return eventBundle
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, AppEventsBundles::class.java)
            return null
        }
    }

    private fun buildEventsJson(
        appEvents: List<AppEvent>,
        applicationId: String,
    ): JSONArray? {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return null
        }

        try {
            val jsonArray = JSONArray()
            // processEvents gets a new mutable copy, not the caller's list.
            val filteredEvents: MutableList<AppEvent> = appEvents.toMutableList()

            EventDeactivationManager.processEvents(filteredEvents)
            // Looked up once before the loop, not once per event.
            val optedIn = isOptedIn(applicationId)
            for (event in filteredEvents) {
                if (!event.isChecksumValid) {
                    Utility.logd(tag, "Event with invalid checksum: $event")
                    continue
                }

                // Implicit events are sent only when opted in.
                if (event.isImplicit && !optedIn) {
                    continue
                }

                jsonArray.put(event.jsonObject)
            }

            return jsonArray
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            return null
        }
    }

    private fun isOptedIn(applicationId: String): Boolean {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return false
        }

        try {
            // When no settings come back for this app id, implicit events are treated as not opted
            // in.
            val appSettings = FetchedAppSettingsManager.queryAppSettings(applicationId, false)
            return appSettings?.supportsImplicitLogging() ?: false
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            return false
        }
    }
}
