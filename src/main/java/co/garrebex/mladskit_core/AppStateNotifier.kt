/*
 * Tells the Flutter side when the whole app process moves to the foreground or background. Flutter
 * calls "start" or "stop" on the method channel to add or remove this object as a process
 * lifecycle observer. Lifecycle events then go out as strings through the event sink, which exists
 * only while Flutter listens on the event channel.
 */
package co.garrebex.mladskit_core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class AppStateNotifier(binaryMessenger: BinaryMessenger) : LifecycleEventObserver, MethodCallHandler, StreamHandler {

    // MethodChannel
    private val methodChannel: MethodChannel = MethodChannel(binaryMessenger, "libs.co.garrebex/mladskit/app_state_method")

    /**
     * Init blocks and property initializers run in declaration order, so each channel is assigned
     * before its init block registers this object on it.
     */
    init {
        methodChannel.setMethodCallHandler(this@AppStateNotifier)
    }

    // EventChannel
    private val eventChannel: EventChannel = EventChannel(binaryMessenger, "libs.co.garrebex/mladskit/app_state_event")

    init {
        eventChannel.setStreamHandler(this@AppStateNotifier)
    }

    private var eventSink: EventSink? = null

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only start and stop events are forwarded. With no listener the sink is null and nothing
        // is sent.
        if (event == Lifecycle.Event.ON_START && eventSink != null) {
            eventSink?.success("foreground")
            return
        }
        if (event == Lifecycle.Event.ON_STOP) {
            eventSink?.success("background")
            return
        }
    }

    fun registerObserver() {
        // When added, the observer is brought up to the current process state, so "foreground" may
        // be sent immediately if the app is already started.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this@AppStateNotifier)
    }

    fun unregisterObserver() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this@AppStateNotifier)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                registerObserver()
                result.success(null)
            }
            "stop" -> {
                unregisterObserver()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventSink) {
        // A new listener replaces any earlier sink.
        eventSink = events
    }
    
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
