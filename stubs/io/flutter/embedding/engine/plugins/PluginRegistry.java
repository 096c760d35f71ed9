// Stand-in for Flutter's Android embedding.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
  void add(FlutterPlugin plugin);
  FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
  boolean has(Class<? extends FlutterPlugin> pluginClass);
  void remove(Class<? extends FlutterPlugin> pluginClass);
  void removeAll();
}
