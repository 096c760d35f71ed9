/*
 * Builds a PlatformAdView for each Flutter request from its argument map.
 */
package app.ads

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class PlatformAdViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, arguments: Any?): PlatformView {
        // Arguments must be a map with String values under "id" and "hexColor", otherwise these
        // casts throw.
        val map = arguments as Map<String, Any>
        val id = map["id"] as String
        val hexColor = map["hexColor"] as String
        return PlatformAdView(context, id, hexColor)
    }
}
