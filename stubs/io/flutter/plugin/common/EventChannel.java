// Stand-in for Flutter's Android embedding.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Dart sends "listen"/"cancel" calls; events go to Dart as envelopes, end of stream as null. */
public final class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;
  private final MethodCodec codec;

  public EventChannel(BinaryMessenger messenger, String name) { this(messenger, name, StandardMethodCodec.INSTANCE); }

  public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
    this.messenger = messenger;
    this.name = name;
    this.codec = codec;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : new Incoming(handler));
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);
    void onCancel(Object arguments);
  }

  public interface EventSink {
    void success(Object event);
    void error(String errorCode, String errorMessage, Object errorDetails);
    void endOfStream();
  }

  private final class Incoming implements BinaryMessenger.BinaryMessageHandler {
    private final StreamHandler handler;
    private Sink activeSink;

    Incoming(StreamHandler handler) { this.handler = handler; }

    @Override
    public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
      MethodCall call = codec.decodeMethodCall(message);
      Sink old = activeSink;
      if (call.method.equals("listen")) {
        activeSink = new Sink();
        if (old != null) handler.onCancel(null);
        // An exception from onListen leaves this stub, whereas Flutter catches it, clears the
        // active sink and replies with an error envelope.
        handler.onListen(call.arguments, activeSink);
      } else if (call.method.equals("cancel")) {
        activeSink = null;
        if (old == null) {
          reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
          return;
        }
        // Flutter also catches an exception from onCancel and replies with an error envelope; here
        // it propagates.
        handler.onCancel(call.arguments);
      } else {
        reply.reply(null);
        return;
      }
      reply.reply(codec.encodeSuccessEnvelope(null));
    }

    private final class Sink implements EventSink {
      private boolean ended;

      private void send(ByteBuffer envelope) {
        if (!ended && activeSink == this) messenger.send(name, envelope);
      }

      @Override public void success(Object event) { send(codec.encodeSuccessEnvelope(event)); }
      @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
        send(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
      }
      @Override public void endOfStream() {
        send(null);
        ended = true;
      }
    }
  }
}
