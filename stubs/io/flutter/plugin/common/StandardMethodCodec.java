// Stand-in for Flutter's Android embedding.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StandardMethodCodec implements MethodCodec {
  public static final StandardMethodCodec INSTANCE = new StandardMethodCodec(StandardMessageCodec.INSTANCE);
  private final StandardMessageCodec messageCodec;

  public StandardMethodCodec(StandardMessageCodec messageCodec) { this.messageCodec = messageCodec; }

  private ByteBuffer encode(int flag, Object... values) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    if (flag >= 0) stream.write(flag);
    for (Object v : values) messageCodec.writeValue(stream, v);
    return StandardMessageCodec.toBuffer(stream);
  }

  @Override
  public ByteBuffer encodeMethodCall(MethodCall methodCall) {
    return encode(-1, methodCall.method, methodCall.arguments);
  }

  @Override
  public MethodCall decodeMethodCall(ByteBuffer methodCall) {
    methodCall.order(ByteOrder.LITTLE_ENDIAN);
    Object method = messageCodec.readValue(methodCall);
    Object arguments = messageCodec.readValue(methodCall);
    if (method instanceof String && !methodCall.hasRemaining()) return new MethodCall((String) method, arguments);
    throw new IllegalArgumentException("Method call corrupted");
  }

  @Override
  public ByteBuffer encodeSuccessEnvelope(Object result) { return encode(0, result); }

  @Override
  public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
    if (errorDetails instanceof Throwable) { // sent as its stack trace, as Flutter does
      StringWriter trace = new StringWriter();
      ((Throwable) errorDetails).printStackTrace(new PrintWriter(trace));
      errorDetails = trace.toString();
    }
    return encode(1, errorCode, errorMessage, errorDetails);
  }

  @Override
  public Object decodeEnvelope(ByteBuffer envelope) {
    envelope.order(ByteOrder.LITTLE_ENDIAN);
    byte flag = envelope.get();
    if (flag == 0) {
      Object result = messageCodec.readValue(envelope);
      if (!envelope.hasRemaining()) return result;
    } else if (flag == 1) {
      Object code = messageCodec.readValue(envelope);
      Object message = messageCodec.readValue(envelope);
      Object details = messageCodec.readValue(envelope);
      if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
        throw new FlutterException((String) code, (String) message, details);
      }
    }
    throw new IllegalArgumentException("Envelope corrupted");
  }
}
