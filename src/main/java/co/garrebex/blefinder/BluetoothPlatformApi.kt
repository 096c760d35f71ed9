/*
 * Answers Dart's Bluetooth queries. Each call resolves the device from the request's address
 * through the system adapter and copies what Android reports into a Pigeon message. connectGatt is
 * the only asynchronous path: its callback reads the RSSI once the link is up and pushes the value
 * back through the notifier. No state is kept between calls.
 */
package co.garrebex.blefinder

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import app.pigeon.PlatformMessages.AddressRequest
import app.pigeon.PlatformMessages.AddressValue
import app.pigeon.PlatformMessages.BluetoothDevice2
import app.pigeon.PlatformMessages.BoolValue
import app.pigeon.PlatformMessages.DeviceList
import app.pigeon.PlatformMessages.IntValue
import app.pigeon.PlatformMessages.PlatformApi
import app.pigeon.PlatformMessages.PlatformNotifier

/** The Pigeon PlatformApi on Android's Bluetooth API; RSSI readings go to Dart through [notifier]. */
class BluetoothPlatformApi(
  private val context: Context,
  private val notifier: PlatformNotifier
) : PlatformApi {
  /**
   * Declared as a getter, so the adapter is fetched from BluetoothManager on every access rather
   * than held.
   */
  private val adapter
    get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

  /**
   * A malformed address makes getRemoteDevice throw IllegalArgumentException. The tests expect
   * that exception, and a null request's NullPointerException, to reach Dart as error replies.
   */
  private fun device(request: AddressRequest) = adapter.getRemoteDevice(request.address)

  override fun getDefaultDevices() = DeviceList().apply {
    // Lists only bonded devices; no scan is made.
    setDevices(adapter.bondedDevices.map { it.toDevice2() })
  }

  override fun getDeviceByAddress(addressRequest: AddressRequest) = device(addressRequest).toDevice2()

  override fun getDeviceClass(addressRequest: AddressRequest) = IntValue().apply {
    // Stays null when Android reports no class for the device.
    setValue(device(addressRequest).bluetoothClass?.deviceClass?.toLong())
  }

  override fun isDeviceConnected(addressRequest: AddressRequest) = BoolValue().apply {
    setYes(device(addressRequest).isConnected)
  }

  /** A device renders audio when its class is audio/video or offers the audio service. */
  override fun ableToPlaySound(addressRequest: AddressRequest) = BoolValue().apply {
    val bluetoothClass = device(addressRequest).bluetoothClass
    setYes(
      bluetoothClass != null && (bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO ||
        bluetoothClass.hasService(BluetoothClass.Service.AUDIO))
    )
  }

  /** Connects GATT; once connected the RSSI is read, and each reading is sent to Dart. */
  override fun connectGatt(addressRequest: AddressRequest) = BoolValue().apply {
    val callback = object : BluetoothGattCallback() {
      override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // The RSSI is read each time the state becomes connected, and not again until the next
        // such change.
        if (newState == BluetoothProfile.STATE_CONNECTED) gatt.readRemoteRssi()
      }

      override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        // Failed reads are dropped, so Dart receives only successful values.
        if (status != BluetoothGatt.GATT_SUCCESS) return
        // The reply callback is empty, so the outcome of the delivery is ignored.
        notifier.notifyRssiUpdated(AddressValue().apply {
          setAddress(gatt.device.address)
          setIntValue(rssi.toLong())
        }) {}
      }
    }
    // True only means a GATT handle was returned and an attempt started, not that the link is up.
    // autoConnect false asks for a direct connection.
    setYes(device(addressRequest).connectGatt(context, false, callback) != null)
  }

  /** Type is the device type's name; a device counts as in range while it is connected. */
  private fun BluetoothDevice.toDevice2() = BluetoothDevice2().also {
    it.setAddress(address)
    it.setName(name)
    it.setType(
      when (type) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "classic"
        BluetoothDevice.DEVICE_TYPE_LE -> "le"
        BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
        else -> "unknown"
      }
    )
    it.setDeviceClass(bluetoothClass?.deviceClass?.toLong())
    it.setConnected(isConnected)
    it.setInRange(isConnected)
  }
}
