/*
 * Copies a LoadAdError's code, domain and message into a plain value the ads codec can write.
 */
package app.ads

import com.google.android.gms.ads.LoadAdError

/**
 * The parts of a LoadAdError the Dart side reads.
 */
data class LoadAdErrorData(val code: Int, val domain: String, val message: String) {
    constructor(error: LoadAdError) : this(error.code, error.domain, error.message)
}
