// Stand-in for Flutter's Android embedding.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The platform end of the channels; getDartMessenger() is the end a test uses to play Dart.
 * Delivery is synchronous; each message crosses as a copy of its bytes up to position().
 */
public class DartExecutor implements BinaryMessenger {
  private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
  private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
  private final End platformEnd = new End(platformHandlers, dartHandlers);
  private final End dartEnd = new End(dartHandlers, platformHandlers);

  @Override
  public void send(String channel, ByteBuffer message, BinaryReply callback) {
    platformEnd.send(channel, message, callback);
  }

  @Override
  public void setMessageHandler(String channel, BinaryMessageHandler handler) {
    platformEnd.setMessageHandler(channel, handler);
  }

  /**
   * Not in Flutter's DartExecutor, where Dart has no messenger on the platform side and messages
   * cross through the native engine.
   */
  public BinaryMessenger getDartMessenger() {
    return dartEnd;
  }

  private static ByteBuffer cross(ByteBuffer message) {
    if (message == null) return null;
    ByteBuffer bytes = message.duplicate();
    bytes.flip();
    ByteBuffer copy = ByteBuffer.allocateDirect(bytes.remaining()).put(bytes);
    copy.flip();
    return copy;
  }

  private static final class End implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> own;
    private final Map<String, BinaryMessageHandler> peer;

    End(Map<String, BinaryMessageHandler> own, Map<String, BinaryMessageHandler> peer) {
      this.own = own;
      this.peer = peer;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
      BinaryMessageHandler handler = peer.get(channel);
      BinaryReply reply = r -> {
        if (callback != null) callback.reply(cross(r));
      };
      if (handler == null) reply.reply(null);
      else handler.onMessage(cross(message), reply);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
      if (handler == null) own.remove(channel);
      else own.put(channel, handler);
    }
  }
}
