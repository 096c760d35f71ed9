// Stand-in for Flutter's Android embedding.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The engine's plugins and the activity they are attached to (Flutter's ActivityControlSurface). */
public class FlutterEngineConnectionRegistry implements PluginRegistry {
  private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
  private final FlutterPlugin.FlutterPluginBinding pluginBinding;
  private Binding activityBinding;

  FlutterEngineConnectionRegistry(Context appContext, FlutterEngine engine) {
    pluginBinding = new FlutterPlugin.FlutterPluginBinding(appContext, engine,
        engine.getDartExecutor(), engine.getPlatformViewsController().getRegistry());
  }

  @Override
  public void add(FlutterPlugin plugin) {
    if (has(plugin.getClass())) return;
    plugins.put(plugin.getClass(), plugin);
    plugin.onAttachedToEngine(pluginBinding);
    if (plugin instanceof ActivityAware && activityBinding != null) {
      ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
    }
  }

  @Override public FlutterPlugin get(Class<? extends FlutterPlugin> c) { return plugins.get(c); }
  @Override public boolean has(Class<? extends FlutterPlugin> c) { return plugins.containsKey(c); }

  @Override
  public void remove(Class<? extends FlutterPlugin> c) {
    FlutterPlugin plugin = plugins.get(c);
    if (plugin == null) return;
    if (plugin instanceof ActivityAware && activityBinding != null) ((ActivityAware) plugin).onDetachedFromActivity();
    plugin.onDetachedFromEngine(pluginBinding);
    plugins.remove(c);
  }

  @Override
  public void removeAll() {
    for (Class<? extends FlutterPlugin> c : new ArrayList<>(plugins.keySet())) remove(c);
  }

  private List<ActivityAware> activityAware() {
    List<ActivityAware> list = new ArrayList<>();
    for (FlutterPlugin p : plugins.values()) if (p instanceof ActivityAware) list.add((ActivityAware) p);
    return list;
  }

  /**
   * Takes the activity alone, where Flutter's version takes an app component together with its
   * Lifecycle.
   */
  public void attachToActivity(Activity activity) {
    detachFromActivity();
    activityBinding = new Binding(activity);
    for (ActivityAware p : activityAware()) p.onAttachedToActivity(activityBinding);
  }

  public void detachFromActivity() {
    if (activityBinding == null) return;
    for (ActivityAware p : activityAware()) p.onDetachedFromActivity();
    activityBinding = null;
  }

  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean consumed = false;
    if (activityBinding == null) return false;
    for (ActivityResultListener l : new ArrayList<>(activityBinding.listeners)) {
      consumed = l.onActivityResult(requestCode, resultCode, data) || consumed;
    }
    return consumed;
  }

  void destroy() {
    detachFromActivity();
    removeAll();
  }

  /**
   * Only activity results reach plugins through this binding. Flutter's binding also delivers
   * permission results, new intents, user-leave hints and saved state, so plugins here never
   * receive those events.
   */
  private static final class Binding implements ActivityPluginBinding {
    private final Activity activity;
    private final Set<ActivityResultListener> listeners = new LinkedHashSet<>();

    Binding(Activity activity) { this.activity = activity; }

    @Override public Activity getActivity() { return activity; }
    @Override public void addActivityResultListener(ActivityResultListener l) { listeners.add(l); }
    @Override public void removeActivityResultListener(ActivityResultListener l) { listeners.remove(l); }
  }
}
