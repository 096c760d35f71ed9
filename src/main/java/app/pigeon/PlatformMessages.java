/*
 * Connects a Flutter app to platform code over named message channels. setUp binds one channel
 * handler for each of the six PlatformApi methods. Each handler reads the argument list decoded by
 * PlatformApiCodec where the method takes one, calls the api, and replies with a map holding
 * either "result" or "error". PlatformNotifier sends in the other direction, pushing an
 * AddressValue to Flutter through NotifierCodec. Each value class travels as a tag byte followed
 * by a map of its fields: the codecs map tags to classes, and fromMap and toMap convert between
 * the object and that map.
 */
package app.pigeon;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

@SuppressWarnings("UnusedReturnValue")
public class PlatformMessages {

  /**
   * Builds the error payload for Flutter: "message" from toString, "code" from the simple class
   * name (for example "NullPointerException" for the argument checks below), and "details" with
   * the cause and full stack trace. A null cause is concatenated as the text "null".
   */
  private static Map<String, Object> toErrorMap(Throwable error) {
    Map<String, Object> errorMap = new HashMap<>();
    errorMap.put("message", error.toString());
    errorMap.put("code", error.getClass().getSimpleName());
    errorMap.put(
        "details", "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
    return errorMap;
  }

  /**
   * All fields are boxed and start as null, so a key that is missing from the incoming map stays
   * null and is written back as null by toMap.
   */
  public static class BluetoothDevice2 {
    private String address;

    private Long deviceClass;

    public void setAddress(String setterArg) {
      this.address = setterArg;
    }

    public void setDeviceClass(Long setterArg) {
      this.deviceClass = setterArg;
    }

    private Boolean isConnected;

    public void setConnected(Boolean setterArg) {
      this.isConnected = setterArg;
    }

    private Boolean isInRange;

    public void setInRange(Boolean setterArg) {
      this.isInRange = setterArg;
    }

    private String name;

    public void setName(String setterArg) {
      this.name = setterArg;
    }

    private String type;

    public void setType(String setterArg) {
      this.type = setterArg;
    }

    /** Sets fields from a map that was read from a Pigeon object. */
    @NonNull
    static BluetoothDevice2 fromMap(@NonNull Map<String, Object> map) {
      BluetoothDevice2 bluetoothDevice2 = new BluetoothDevice2();
      bluetoothDevice2.setType((String) map.get("type"));
      bluetoothDevice2.setAddress((String) map.get("address"));
      bluetoothDevice2.setName((String) map.get("name"));
      bluetoothDevice2.setConnected((Boolean) map.get("isConnected"));
      bluetoothDevice2.setInRange((Boolean) map.get("isInRange"));
      // The codec may hand over a whole number as either Integer or Long, so both are accepted. An
      // Integer 7 becomes 7L through numeric promotion in the inner conditional, and a missing key
      // stays null.
      Object deviceClass = map.get("deviceClass");
      bluetoothDevice2.setDeviceClass(
          deviceClass == null
              ? null
              : deviceClass instanceof Integer ? (Integer) deviceClass : (Long) deviceClass);
      return bluetoothDevice2;
    }

    @NonNull
    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("type", type);
      toMapResult.put("address", address);
      toMapResult.put("name", name);
      toMapResult.put("isConnected", isConnected);
      toMapResult.put("isInRange", isInRange);
      toMapResult.put("deviceClass", deviceClass);
      return toMapResult;
    }
  }

  /** Generated interface from Pigeon that represents a handler of messages from Flutter. */
  public interface PlatformApi {

    @NonNull
    DeviceList getDefaultDevices();

    @NonNull
    BoolValue ableToPlaySound(@NonNull AddressRequest addressRequest);

    @NonNull
    IntValue getDeviceClass(@NonNull AddressRequest addressRequest);

    @NonNull
    BoolValue isDeviceConnected(@NonNull AddressRequest addressRequest);

    @NonNull
    BluetoothDevice2 getDeviceByAddress(@NonNull AddressRequest addressRequest);

    @NonNull
    BoolValue connectGatt(@NonNull AddressRequest addressRequest);

    /** The codec used by PlatformApi. */
    static MessageCodec<Object> getCodec() {
      // The same singleton codec is used for every channel that setUp creates, so all six methods
      // share one tag table.
      return PlatformApiCodec.INSTANCE;
    }
    /**
     * Sets up an instance of `PlatformApi` to handle messages through the `binaryMessenger`. Passing
     * a `null` `PlatformApi` unregisters the handler.
     */
    static void setUp(@NonNull BinaryMessenger binaryMessenger, @Nullable PlatformApi api) {
      {
        // Building the channel object binds nothing; only setMessageHandler attaches or clears the
        // handler for this name on the messenger.
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.PlatformApi.getDefaultDevices", getCodec());
        if (api != null) {
          // The lambda captures api, and the handler stays registered until setUp is called again
          // with null.
          channel.setMessageHandler(
              (message, reply) -> handleGetDefaultDevices(api, message, reply));
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.PlatformApi.getDeviceByAddress", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> handleGetDeviceByAddress(api, message, reply));
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.PlatformApi.ableToPlaySound", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> handleAbleToPlaySound(api, message, reply));
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.PlatformApi.getDeviceClass", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> handleGetDeviceClass(api, message, reply));
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.PlatformApi.connectGatt", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> handleConnectGatt(api, message, reply));
        } else {
          channel.setMessageHandler(null);
        }
      }
      {
        BasicMessageChannel<Object> channel =
            new BasicMessageChannel<>(
                binaryMessenger,
                "dev.flutter.pigeon.PlatformApi.isDeviceConnected", getCodec());
        if (api != null) {
          channel.setMessageHandler(
              (message, reply) -> handleIsDeviceConnected(api, message, reply));
        } else {
          channel.setMessageHandler(null);
        }
      }
    }
    /**
     * This method takes no arguments, so message is not read. Only Error and RuntimeException are
     * caught; either one becomes the "error" entry, and reply.reply still runs, so Flutter gets an
     * answer in both cases.
     */
    private static void handleGetDefaultDevices(PlatformApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        DeviceList output = api.getDefaultDevices();
        // The DeviceList is encoded by PlatformApiCodec under tag 130, and each BluetoothDevice2
        // inside it is encoded under tag 132.
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", PlatformMessages.toErrorMap(exception));
      }
      reply.reply(wrapped);
    }
    private static void handleGetDeviceByAddress(PlatformApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        // message is the argument list decoded by PlatformApiCodec, so element 0 is an
        // AddressRequest when it was sent with tag 129. A wrong type or an empty list throws a
        // RuntimeException here, which the catch turns into an error reply.
        ArrayList<Object> args = (ArrayList<Object>) message;
        AddressRequest addressArg = (AddressRequest) args.get(0);
        // The explicit check puts a readable message in the error map instead of letting the api
        // fail later on a null request.
        if (addressArg == null) {
          throw new NullPointerException("addressArg unexpectedly null.");
        }
        BluetoothDevice2 output = api.getDeviceByAddress(addressArg);
        // The reply map is encoded by the same codec, so output is written under tag 132.
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", PlatformMessages.toErrorMap(exception));
      }
      reply.reply(wrapped);
    }
    private static void handleAbleToPlaySound(PlatformApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        ArrayList<Object> args = (ArrayList<Object>) message;
        // The argument handling is the same as in handleGetDeviceByAddress; only the api method
        // called and the result type differ.
        AddressRequest addressArg = (AddressRequest) args.get(0);
        if (addressArg == null) {
          throw new NullPointerException("addressArg unexpectedly null.");
        }
        BoolValue output = api.ableToPlaySound(addressArg);
        // A BoolValue result goes out under tag 128 with a one-key map {"yes": ...}.
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", PlatformMessages.toErrorMap(exception));
      }
      reply.reply(wrapped);
    }
    private static void handleGetDeviceClass(PlatformApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        ArrayList<Object> args = (ArrayList<Object>) message;
        AddressRequest addressArg = (AddressRequest) args.get(0);
        if (addressArg == null) {
          throw new NullPointerException("addressArg unexpectedly null.");
        }
        // An IntValue result goes out under tag 131 with a one-key map {"value": ...}.
        IntValue output = api.getDeviceClass(addressArg);
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", PlatformMessages.toErrorMap(exception));
      }
      reply.reply(wrapped);
    }
    private static void handleConnectGatt(PlatformApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        ArrayList<Object> args = (ArrayList<Object>) message;
        AddressRequest addressArg = (AddressRequest) args.get(0);
        if (addressArg == null) {
          throw new NullPointerException("addressArg unexpectedly null.");
        }
        // Any RuntimeException thrown by connectGatt is caught below and reported as an error map.
        BoolValue output = api.connectGatt(addressArg);
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", PlatformMessages.toErrorMap(exception));
      }
      reply.reply(wrapped);
    }
    private static void handleIsDeviceConnected(PlatformApi api, Object message, BasicMessageChannel.Reply<Object> reply) {
      Map<String, Object> wrapped = new HashMap<>();
      try {
        ArrayList<Object> args = (ArrayList<Object>) message;
        AddressRequest addressArg = (AddressRequest) args.get(0);
        if (addressArg == null) {
          throw new NullPointerException("addressArg unexpectedly null.");
        }
        // The result is encoded like the one in handleAbleToPlaySound, under tag 128.
        BoolValue output = api.isDeviceConnected(addressArg);
        wrapped.put("result", output);
      } catch (Error | RuntimeException exception) {
        wrapped.put("error", PlatformMessages.toErrorMap(exception));
      }
      reply.reply(wrapped);
    }
  }

  /** Sends notifications from the platform side to Flutter. */
  public static class PlatformNotifier {
    /**
     * Each call to notifyRssiUpdated builds a new channel on this messenger; the messenger is the
     * only state the notifier holds.
     */
    private final BinaryMessenger binaryMessenger;

    public PlatformNotifier(BinaryMessenger argBinaryMessenger) {
      this.binaryMessenger = argBinaryMessenger;
    }
    public interface Reply<T> {
      void reply(T reply);
    }
    /** The codec used by PlatformNotifier. */
    static MessageCodec<Object> getCodec() {
      return NotifierCodec.INSTANCE;
    }

    /**
     * The value is sent as a single-element argument list. Whatever Flutter replies is dropped,
     * and callback receives null once the reply arrives, so callback must not be null.
     */
    public void notifyRssiUpdated(@NonNull AddressValue valueArg, Reply<Void> callback) {
      String channelName = "dev.flutter.pigeon.PlatFormNotifier.notifyRssiUpdated";
      BasicMessageChannel<Object> channel =
          new BasicMessageChannel<>(binaryMessenger, channelName, getCodec());
      channel.send(new ArrayList<>(Arrays.asList(valueArg)), channelReply -> {
        callback.reply(null);
      });
    }
  }

  public static class AddressValue {
    private String address;

    public void setAddress(String setterArg) {
      this.address = setterArg;
    }

    private Long intValue;

    public void setIntValue(Long setterArg) {
      this.intValue = setterArg;
    }

    /** Sets fields from a map that was read from a Pigeon object. */
    @NonNull
    static AddressValue fromMap(@NonNull Map<String, Object> map) {
      AddressValue addressValue = new AddressValue();
      addressValue.setAddress((String) map.get("address"));
      Object intValue = map.get("intValue");
      // This is the same Integer-or-Long widening as in BluetoothDevice2.fromMap; a value of 5
      // arrives as 5L.
      addressValue.setIntValue(
          intValue == null ? null : intValue instanceof Integer ? (Integer) intValue : (Long) intValue);
      return addressValue;
    }

    @NonNull
    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("address", address);
      toMapResult.put("intValue", intValue);
      return toMapResult;
    }
  }

  public static class AddressRequest {
    private String address;

    /**
     * getAddress is the only getter in these value classes; PlatformApi implementations use it to
     * read the requested address.
     */
    public String getAddress() {
      return address;
    }

    public void setAddress(String setterArg) {
      this.address = setterArg;
    }

    /** Sets fields from a map that was read from a Pigeon object. */
    @NonNull
    static AddressRequest fromMap(@NonNull Map<String, Object> map) {
      AddressRequest addressRequest = new AddressRequest();
      addressRequest.setAddress((String) map.get("address"));
      return addressRequest;
    }

    @NonNull
    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("address", address);
      return toMapResult;
    }
  }

  public static class IntValue {
    private Long value;

    public void setValue(Long setterArg) {
      this.value = setterArg;
    }

    /** Sets fields from a map that was read from a Pigeon object. */
    @NonNull
    static IntValue fromMap(@NonNull Map<String, Object> map) {
      IntValue intValue = new IntValue();
      Object value = map.get("value");
      // This uses the same Integer-or-Long widening, so the stored value is always a Long or null.
      intValue.setValue(
          value == null ? null : value instanceof Integer ? (Integer) value : (Long) value);
      return intValue;
    }

    @NonNull
    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("value", value);
      return toMapResult;
    }
  }

  public static class BoolValue {
    /**
     * A missing "yes" key leaves this null rather than false, so readers must handle three states.
     */
    private Boolean yes;

    public void setYes(Boolean setterArg) {
      this.yes = setterArg;
    }

    /** Sets fields from a map that was read from a Pigeon object. */
    @NonNull
    static BoolValue fromMap(@NonNull Map<String, Object> map) {
      BoolValue boolValue = new BoolValue();
      boolValue.setYes((Boolean) map.get("yes"));
      return boolValue;
    }

    @NonNull
    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      toMapResult.put("yes", yes);
      return toMapResult;
    }
  }

  public static class DeviceList {
    private List<BluetoothDevice2> devices;

    public void setDevices(List<BluetoothDevice2> setterArg) {
      this.devices = setterArg;
    }

    /** Sets fields from a map that was read from a Pigeon object. */
    @NonNull
    static DeviceList fromMap(@NonNull Map<String, Object> map) {
      DeviceList deviceList = new DeviceList();
      // The cast is unchecked. The list elements are whatever readValue decoded; with
      // PlatformApiCodec, entries tagged 132 become BluetoothDevice2 objects, because the list is
      // decoded through the overridden readValueOfType.
      deviceList.setDevices((List<BluetoothDevice2>) map.get("devices"));
      return deviceList;
    }

    @NonNull
    Map<String, Object> toMap() {
      Map<String, Object> toMapResult = new HashMap<>();
      // The list is written by the parent writeValue, which calls the overridden writeValue for
      // each element, so every BluetoothDevice2 in it gets its own tag 132.
      toMapResult.put("devices", devices);
      return toMapResult;
    }
  }

  /**
   * Tag 128 here means AddressValue, while in PlatformApiCodec it means BoolValue, so a message
   * can only be decoded by the codec of the channel it was sent on.
   */
  private static class NotifierCodec extends StandardMessageCodec {
    public static final NotifierCodec INSTANCE = new NotifierCodec();

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      switch (type) {
        // The tag is written as an unsigned byte and read back signed: (byte) 128 == -128, which
        // is the value of the 0x80 byte that writeValue writes.
        case (byte) 128:
          return AddressValue.fromMap((Map<String, Object>) readValue(buffer));
        default:
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      if (value instanceof AddressValue) {
        stream.write(128);
        // The map is not an AddressValue, so this recursive call reaches the parent branch. The
        // tag byte is followed by the map's ordinary encoding, which readValueOfType reads back with readValue.
        writeValue(stream, ((AddressValue) value).toMap());
      } else {
        super.writeValue(stream, value);
      }
    }
  }

  /**
   * Tags 128..132 each stand for one class. readValueOfType and writeValue must use the same tag for a class, and each
   * new type needs an unused tag added in both methods.
   */
  private static class PlatformApiCodec extends StandardMessageCodec {
    public static final PlatformApiCodec INSTANCE = new PlatformApiCodec();

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
      // For example, a BoolValue with yes true is written as byte 128 followed by the standard
      // encoding of {"yes": true}. Reading tag (byte) 128, which is -128, calls readValue for that
      // map, and BoolValue.fromMap rebuilds the object.
      switch (type) {
        case (byte) 128:
          return BoolValue.fromMap((Map<String, Object>) readValue(buffer));
        case (byte) 129:
          return AddressRequest.fromMap((Map<String, Object>) readValue(buffer));
        case (byte) 130:
          return DeviceList.fromMap((Map<String, Object>) readValue(buffer));
        case (byte) 131:
          return IntValue.fromMap((Map<String, Object>) readValue(buffer));
        case (byte) 132:
          return BluetoothDevice2.fromMap((Map<String, Object>) readValue(buffer));
        default:
          // Tags outside 128..132 are left to the standard types such as strings, numbers, lists
          // and maps.
          return super.readValueOfType(type, buffer);
      }
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
      // Tag byte first, then the fields as a map. The recursive writeValue call handles the map through the
      // else branch, because a Map matches none of these classes.
      if (value instanceof BoolValue) {
        stream.write(128);
        writeValue(stream, ((BoolValue) value).toMap());
      } else if (value instanceof AddressRequest) {
        stream.write(129);
        writeValue(stream, ((AddressRequest) value).toMap());
      } else if (value instanceof DeviceList) {
        stream.write(130);
        writeValue(stream, ((DeviceList) value).toMap());
      } else if (value instanceof IntValue) {
        stream.write(131);
        writeValue(stream, ((IntValue) value).toMap());
      } else if (value instanceof BluetoothDevice2) {
        stream.write(132);
        writeValue(stream, ((BluetoothDevice2) value).toMap());
      } else {
        // Maps, lists and plain values use the standard encoding, and nested values come back
        // through this method, so a tagged class inside a list or map is still tagged.
        super.writeValue(stream, value);
      }
    }
  }
}
