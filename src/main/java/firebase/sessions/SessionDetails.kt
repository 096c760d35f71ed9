package firebase.sessions

/** The details of one session; the start time is in microseconds. */
internal data class SessionDetails(
 val sessionId: String,
 val firstSessionId: String,
 val sessionIndex: Int,
 val sessionStartTimestampUs: Long,
)
