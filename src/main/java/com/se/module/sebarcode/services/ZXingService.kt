/*
 * Runs one barcode scan at a time by launching SEBarcodeXZingLauncherActivity and tracking a
 * running flag. startScan refuses new requests while the flag is set. Otherwise it builds the
 * launcher intent with a result handler that clears the flag before it passes the result on.
 * launch then starts the activity and sets the flag.
 */
package com.se.module.sebarcode.services

import android.content.Context
import android.content.Intent
import app.barcode.ReaderConfig
import com.se.module.sebarcode.SEBarcodeResult
import com.se.module.sebarcode.activities.SEBarcodeXZingLauncherActivity
import com.se.module.sebarcode.exception.AlreadyRunningException

class ZXingService : BarcodeService {
    private var running = false
    var pendingCallback: ((SEBarcodeResult) -> Unit)? = null

    override fun startScan(context: Context, config: ReaderConfig, callback: (SEBarcodeResult) -> Unit) {
        if (running) {
            // A second request fails through its own callback and leaves the scan in progress
            // alone.
            callback(SEBarcodeResult.Failed(AlreadyRunningException()))
            return
        }
        pendingCallback = callback
        val intent = SEBarcodeXZingLauncherActivity.createIntent(context, config) { result ->
            setRunning(false)
            // Because the flag is cleared first, this callback can start a new scan right away.
            callback(result)
        }
        launch(context, intent)
    }

    fun setRunning(value: Boolean) {
        running = value
    }

    fun launch(context: Context, intent: Intent) {
        context.startActivity(intent)
        // The flag is set only after startActivity returns, so if startActivity throws, the
        // service stays idle.
        running = true
    }

    override fun stopScan() {
        running = false
    }
}
