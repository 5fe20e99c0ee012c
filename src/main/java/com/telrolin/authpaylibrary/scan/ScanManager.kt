package com.telrolin.authpaylibrary.scan

import android.app.Activity
import com.google.zxing.integration.android.IntentIntegrator

object ScanManager {
    /**
     * Opens zxing's QR scanner. The result comes back to the host's onActivityResult under
     * IntentIntegrator.REQUEST_CODE, which the host forwards to AuthPayCore.onActivityResult.
     */
    fun openScan(activity: Activity) {
        IntentIntegrator(activity).apply {
            setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            setPrompt("")
            setBeepEnabled(false)
            setOrientationLocked(false)
        }.initiateScan()
    }
}
