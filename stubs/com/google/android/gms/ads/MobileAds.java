// Stand-in for the Google Mobile Ads SDK: SDK initialization (no mediation adapters, no network).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;
import java.util.Map;

public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            final int latency = (int) (SystemClock.elapsedRealtime() - start);
            // Starts no adapters and makes no network call, unlike the SDK; its one entry always
            // reports READY.
            AdapterStatus sdk = new AdapterStatus() {
                public State getInitializationState() { return State.READY; }
                public String getDescription() { return "Ready"; }
                public int getLatency() { return latency; }
            };
            Map<String, AdapterStatus> map = Collections.singletonMap(MobileAds.class.getName(), sdk);
            InitializationStatus status = () -> map;
            if (listener != null) listener.onInitializationComplete(status);
        });
    }
}
