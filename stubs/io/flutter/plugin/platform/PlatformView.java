// Stand-in for Flutter's Android embedding.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();
  void dispose();
}
