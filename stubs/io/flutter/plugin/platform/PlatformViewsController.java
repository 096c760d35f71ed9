// Stand-in for Flutter's Android embedding.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/** Holds the registered factories; create/dispose play the Dart side's platform view requests. */
public class PlatformViewsController {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();
  private final Map<Integer, PlatformView> views = new HashMap<>();
  private final PlatformViewRegistry registry =
      (viewTypeId, factory) -> factories.putIfAbsent(viewTypeId, factory) == null;

  public PlatformViewRegistry getRegistry() {
    return registry;
  }

  public PlatformView createPlatformView(
      Context context, int viewId, String viewType, Object creationParams) {
    PlatformViewFactory factory = factories.get(viewType);
    if (factory == null) {
      throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
    }
    MessageCodec<Object> codec = factory.getCreateArgsCodec();
    Object args = creationParams;
    // Flutter receives creation params already encoded from Dart; here the Java object is encoded
    // and decoded back, so the factory gets the decoded value.
    if (codec != null && creationParams != null) {
      ByteBuffer params = codec.encodeMessage(creationParams);
      params.flip(); // crossing from Dart: the message starts at position 0
      args = codec.decodeMessage(params);
    }
    PlatformView view = factory.create(context, viewId, args);
    views.put(viewId, view);
    return view;
  }

  public void disposePlatformView(int viewId) {
    PlatformView view = views.remove(viewId);
    if (view != null) view.dispose();
  }
}
