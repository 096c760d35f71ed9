/*
 * Drives the Bluetooth API through its Pigeon channels as Dart would. Two shadowed devices are set
 * up for each test: a connected dual-mode headset and a disconnected classic keyboard. Each reply
 * map is unwrapped into plain values and compared with the expected fields. The last test listens
 * on the notifier channel to catch the RSSI push.
 */
package app.pigeon

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET as HEADSET
import android.bluetooth.BluetoothClass.Device.PERIPHERAL_KEYBOARD as KEYBOARD
import android.bluetooth.BluetoothDevice.DEVICE_TYPE_CLASSIC
import android.bluetooth.BluetoothDevice.DEVICE_TYPE_DUAL
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import app.pigeon.PlatformMessages.*
import co.garrebex.blefinder.App
import io.flutter.plugin.common.BasicMessageChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.ReflectionHelpers.callConstructor

// In package app.pigeon to reach the Pigeon codecs and toMap().
@RunWith(RobolectricTestRunner::class)
class BluetoothPlatformApiTest {
  private val activity = App.start().get()
  private val dart = activity.flutterEngine.dartExecutor.dartMessenger
  private val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter
  private val headset = "00:11:22:33:44:55"
  private val keyboard = "66:77:88:99:AA:BB"
  /**
   * Sets each device's shadow state and builds, alongside it, the map its BluetoothDevice2 must
   * equal. Only the headset is connected.
   */
  private val fields = listOf(headset to "dual", keyboard to "classic").associate { (a, type) ->
    val on = a == headset; val cls = if (on) HEADSET else KEYBOARD
    shadowOf(adapter.getRemoteDevice(a)).run {
      setName("n$a"); setType(if (on) DEVICE_TYPE_DUAL else DEVICE_TYPE_CLASSIC); setConnected(on)
      // BluetoothClass offers no public constructor that takes a class int, so it is built
      // reflectively.
      setBluetoothClass(callConstructor(BluetoothClass::class.java, from(Int::class.java, cls)))
    }
    a to mapOf("address" to a, "name" to "n$a", "type" to type, "deviceClass" to cls.toLong(),
      "isConnected" to on, "isInRange" to on)
  }

  private fun pigeon(method: String, address: String?): Map<*, *> {
    var reply: Any? = null
    // Arguments go as a one-element list holding the request, or null for the missing-request
    // case.
    BasicMessageChannel(dart, "dev.flutter.pigeon.PlatformApi.$method", PlatformApi.getCodec())
      .send(arrayListOf(address?.let { AddressRequest().apply { setAddress(it) } })) { reply = it }
    // The reply must arrive synchronously; otherwise reply stays null and this cast fails.
    return reply as Map<*, *>
  }
  /**
   * Unwraps the result by its type. Device lists become sets because the bonded set has no fixed
   * order.
   */
  private fun result(method: String, address: String? = null): Any? = when (val r = pigeon(method, address)["result"]) {
    is BoolValue -> r.toMap()["yes"]
    is IntValue -> r.toMap()["value"]
    is BluetoothDevice2 -> r.toMap()
    else -> ((r as DeviceList).toMap()["devices"] as List<*>).map { (it as BluetoothDevice2).toMap() }.toSet()
  }

  @Test fun defaultDevices() {
    shadowOf(adapter).setBondedDevices(fields.keys.map { adapter.getRemoteDevice(it) }.toSet())
    assertEquals(fields.values.toSet(), result("getDefaultDevices"))
  }

  @Test fun perDevice() = fields.forEach { (a, f) ->
    assertEquals(f, result("getDeviceByAddress", a))
    assertEquals(f["deviceClass"], result("getDeviceClass", a))
    assertEquals(f["isConnected"], result("isDeviceConnected", a))
    // Only the headset's class is audio/video, so only the headset can play sound.
    assertEquals(a == headset, result("ableToPlaySound", a))
  }

  @Test fun errorReplies() {
    // The error's code is the exception's simple class name.
    assertEquals("IllegalArgumentException", (pigeon("getDeviceByAddress", "nope")["error"] as Map<*, *>)["code"])
    // A null request ends in a NullPointerException error reply.
    assertEquals("NullPointerException", (pigeon("ableToPlaySound", null)["error"] as Map<*, *>)["code"])
  }

  @Test fun rssiNotified() {
    var got: Any? = null
    BasicMessageChannel(dart, "dev.flutter.pigeon.PlatFormNotifier.notifyRssiUpdated", PlatformNotifier.getCodec())
      .setMessageHandler { m, reply -> got = (m as List<*>).map { (it as AddressValue).toMap() }; reply.reply(null) }
    assertEquals(true, result("connectGatt", keyboard))
    val device = shadowOf(adapter.getRemoteDevice(keyboard))
    // The RSSI is set on the shadow GATT before the connection change, because the callback reads
    // it at that moment.
    shadowOf(device.bluetoothGatts.single()).setRssi(-61)
    // STATE_CONNECTED fires onConnectionStateChange, whose readRemoteRssi then delivers -61 to the
    // notifier.
    device.simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
    assertEquals(listOf(mapOf("address" to keyboard, "intValue" to -61L)), got)
  }
}
