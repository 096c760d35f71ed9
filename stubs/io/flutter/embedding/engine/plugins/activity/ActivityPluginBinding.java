// Stand-in for Flutter's Android embedding.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

/**
 * Unlike Flutter's, lacks permission-result and new-intent listener methods.
 */
public interface ActivityPluginBinding {
  Activity getActivity();
  void addActivityResultListener(ActivityResultListener listener);
  void removeActivityResultListener(ActivityResultListener listener);
}
