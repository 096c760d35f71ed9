// Stand-in for the google_mobile_ads Flutter plugin: the native ad factory registry per engine.
package io.flutter.plugins.googlemobileads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import io.flutter.embedding.engine.FlutterEngine;
import java.util.HashMap;
import java.util.Map;

public class GoogleMobileAdsPlugin {
    public interface NativeAdFactory {
        NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
    }

    private static final Map<FlutterEngine, Map<String, NativeAdFactory>> factories = new HashMap<>();

    /** Returns false, keeping the old one, if a factory is already registered under factoryId. */
    public static boolean registerNativeAdFactory(FlutterEngine engine, String factoryId, NativeAdFactory factory) {
        Map<String, NativeAdFactory> byId = factories.computeIfAbsent(engine, e -> new HashMap<>());
        if (byId.containsKey(factoryId)) return false;
        byId.put(factoryId, factory);
        return true;
    }

    public static NativeAdFactory unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        Map<String, NativeAdFactory> byId = factories.get(engine);
        if (byId == null) return null;
        NativeAdFactory removed = byId.remove(factoryId);
        if (byId.isEmpty()) factories.remove(engine);
        return removed;
    }

    /** No mediation extras provider is ever registered here, so there is nothing to remove. */
    public static void unregisterMediationNetworkExtrasProvider(FlutterEngine engine) {}

    public static NativeAdFactory getNativeAdFactory(FlutterEngine engine, String factoryId) {
        Map<String, NativeAdFactory> byId = factories.get(engine);
        return byId == null ? null : byId.get(factoryId);
    }
}
