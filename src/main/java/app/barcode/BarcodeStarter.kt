/*
 * Starts a scan through the shared module instance when it is activated, and otherwise hands the
 * callback a failure at once.
 */
package app.barcode

import android.content.Context
import app.logging.Logger
import com.se.module.sebarcode.SEBarcodeResult
import com.se.module.sebarcode.exception.SEBarcodeModuleException
import com.se.module.semodulemanager.model.ActivationState

object BarcodeStarter {
    fun start(
            context: Context,
            config: ReaderConfig,
            callback: (SEBarcodeResult) -> Unit
    ) {
        val safeModule = SEBarcodeModule.getInstance()
        if (safeModule?.activationState == ActivationState.ACTIVATED) {
            SEBarcodeModule.getInstance()!!.seBarcodeService.startScan(context, config, callback)
        } else {
            // Reached both when no instance exists and when the instance is not activated; in
            // either case the failure carries the DEACTIVATED name.
            Logger.warn("sebarcode", ActivationState.DEACTIVATED.name, SEBarcodeModule.getInstance())
            callback.invoke(
                    SEBarcodeResult.Failed(SEBarcodeModuleException(ActivationState.DEACTIVATED.name)))
        }
    }
}
