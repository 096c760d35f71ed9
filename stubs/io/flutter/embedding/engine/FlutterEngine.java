// Stand-in for Flutter's Android embedding.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewsController platformViewsController = new PlatformViewsController();
  private final FlutterEngineConnectionRegistry pluginRegistry;

  public FlutterEngine(Context context) {
    // Starts no native engine and registers no generated plugins, though Flutter's constructor
    // does both.
    pluginRegistry = new FlutterEngineConnectionRegistry(context.getApplicationContext(), this);
  }

  public DartExecutor getDartExecutor() { return dartExecutor; }

  public PluginRegistry getPlugins() { return pluginRegistry; }

  public FlutterEngineConnectionRegistry getActivityControlSurface() { return pluginRegistry; }

  public PlatformViewsController getPlatformViewsController() { return platformViewsController; }

  public void destroy() {
    pluginRegistry.destroy();
  }
}
