/*
 * Pairs a view with its ad unit id; the random id keeps instances unequal.
 */
package app.ads

import com.google.android.gms.ads.AdView

data class BannerAd(private val id: String, val adView: AdView, val adUnitId: String)
