/*
 * Relays the notification action as an in-process local broadcast with no extras, so listeners
 * must register with LocalBroadcastManager for that exact action string.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/** Target of the clap alert's "FOUND IT" action: tells the worker to end the alert. */
class FoundItReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    LocalBroadcastManager.getInstance(context)
      .sendBroadcast(Intent("bluetooth.device.finder.notification"))
  }
}
