/*
 * Gives one shared detector whose score is the share of six Build-property tests that hold, so the
 * result runs from 0 to 1 in steps of one sixth.
 */
package com.telrolin.authpaylibrary

import android.content.Context
import android.os.Build

/**
 * Scores how much the device looks like an emulator from its Build properties.
 */
class EmulatorDetector private constructor() {

    companion object {
        /**
         * Made on first use, so every getInstance call returns this same object.
         */
        private val detector: EmulatorDetector by lazy { EmulatorDetector() }

        fun getInstance(): EmulatorDetector = detector
    }

    /**
     * The fraction of indicators hit, from 0 (none) to 1 (all).
     */
    fun calculateEmulatorScore(context: Context): Float {
        val indicators = listOf(
            Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown"),
            Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for"),
            Build.MANUFACTURER.contains("Genymotion"),
            Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu"),
            Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("emulator")
                    || Build.PRODUCT.contains("vbox86p"),
            Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
        )
        // For example, two hits out of six give 2/6, about 0.33; no hits give 0.
        return indicators.count { it }.toFloat() / indicators.size
    }
}
