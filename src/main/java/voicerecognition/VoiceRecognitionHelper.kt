/*
 * Keeps one shared helper for speech recognition: createIntent asks for free-form recognition, and
 * parseResult takes the first entry of the returned results list.
 */
package voicerecognition

import android.content.Intent
import android.speech.RecognizerIntent

/** Builds the speech recognizer's intent and reads its best result. */
class VoiceRecognitionHelper private constructor() {
  fun createIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)

  /** The best recognised text, or null when the result holds none. */
  fun parseResult(intent: Intent?): String? =
    intent?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()

  companion object {
    // Built once, eagerly. The private constructor leaves getInstance as the only way to obtain
    // it.
    private val instance = VoiceRecognitionHelper()

    @JvmStatic
    fun getInstance() = instance
  }
}
