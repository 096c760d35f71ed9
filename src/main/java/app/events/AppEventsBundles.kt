package app.events

import android.os.Bundle
import f3.a_2
import a3.l0_2
import a3.v_2
import org.json.JSONArray
import app.events.e_2

object AppEventsBundles {
    private val tag: String = e_2::class.java.simpleName

    /**
     * Builds the Bundle for the given event type; custom app events are added as a JSON array.
     *
     * @return the event Bundle, or null if there are no custom events to send
     */
    @JvmStatic
    fun buildEventBundle(
        eventType: e_2.a_2, applicationId: String,
        appEvents: List<k2.e_2>
    ): Bundle? {
        // Returns null whenever a_2.d reports true for this class.
        if (a_2.d(AppEventsBundles::class.java)) {
            return null

        }

        try {
            val eventBundle = Bundle()
            eventBundle.putString("event", eventType.toString())
            eventBundle.putString("app_id", applicationId)
            if (e_2.a_2.CUSTOM_APP_EVENTS == eventType) {
                val jsonArray = buildEventsJson(appEvents, applicationId)
                // A null array throws here and is caught below, so the result is null. An empty
                // array also yields null.
                if (jsonArray!!.length() == 0) {
                    return null
                }
                eventBundle.putString("custom_events", jsonArray.toString())
            }

            return eventBundle
        } catch (e: Throwable) {
            a_2.b(e, AppEventsBundles::class.java)
            return null
        }
    }

    private fun buildEventsJson(
        appEvents: List<k2.e_2>,
        applicationId: String,
    ): JSONArray? {
        if (a_2.d(this)) {
            return null
        }

        try {
            val jsonArray = JSONArray()
            // p2.a_2.d gets a new mutable copy, not the caller's list.
            val datingEvents: MutableList<k2.e_2> = appEvents.toMutableList()

            p2.a_2.d(datingEvents)
            val hasAdvertiserIDCollectionEnabled =
                isOptedIn(applicationId)
            for (datingEvent in datingEvents) {
                if (!datingEvent.g()) {
                    l0_2.j0(tag, "Event with invalid checksum: $datingEvent")
                    continue
                }

                // This reduces to h() && !optedIn, so h() events are sent only when opted in.
                if (datingEvent.h() && (!datingEvent.h() || !hasAdvertiserIDCollectionEnabled)) {
                    continue
                }

                jsonArray.put(datingEvent.e())
            }

            return jsonArray
        } catch (e: Throwable) {
            a_2.b(e, this)
            return null
        }
    }

    private fun isOptedIn(applicationId: String): Boolean {
        if (a_2.d(this)) {
            return false
        }

        try {
            val appSettings = v_2.q(applicationId, false)
            // A null settings result counts as not opted in.
            return appSettings?.n() ?: false
        } catch (e: Throwable) {
            a_2.b(e, this)
            return false
        }
    }
}
