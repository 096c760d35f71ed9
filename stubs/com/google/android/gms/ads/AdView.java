// Stand-in for the Google Mobile Ads SDK: a banner view. No network: a well-formed ad unit id
// loads, a malformed one fails with code 1 (invalid request); both answer on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import java.util.UUID;
import java.util.regex.Pattern;

public class AdView extends FrameLayout {
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d{16}/\\d{10}");
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public AdSize getAdSize() { return adSize; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    /** Drops the listeners and the loaded ad; the view is not used again. */
    public void destroy() {
        adListener = null;
        onPaidEventListener = null;
        responseInfo = null;
    }

    /**
     * No request goes out: the outcome depends only on whether the unit id, read at this call,
     * matches AD_UNIT_ID. A null id fails here with code 1, where the SDK throws
     * IllegalStateException instead.
     */
    public void loadAd(AdRequest request) {
        final String unit = adUnitId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (unit != null && AD_UNIT_ID.matcher(unit).matches()) {
                responseInfo = new ResponseInfo(UUID.randomUUID().toString(),
                        "com.google.ads.mediation.admob.AdMobAdapter");
                if (adListener != null) adListener.onAdLoaded();
            } else if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(1,
                        "Invalid request: malformed ad unit id '" + unit + "'",
                        "com.google.android.gms.ads", null));
            }
        });
    }
}
