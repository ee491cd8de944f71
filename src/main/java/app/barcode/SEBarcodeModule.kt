/*
 * Keeps one process-wide barcode module that owns the scanning service and a bus subscription for
 * showing the reader. getOrCreate builds the instance, attaches its service and then publishes it.
 * activate subscribes and marks the module ACTIVATED, which is the state BarcodeStarter checks
 * before scanning. deactivate and clearInstance both drop the subscription.
 */
package app.barcode

import android.content.Context
import app.module.ModuleMode
import app.logging.Logger
import app.module.SEModule
import com.se.module.sebarcode.bus.handlers.SEBarcodeMessageHandler
import com.se.module.sebarcode.services.BarcodeService
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.mode.SEModuleMode

class SEBarcodeModule private constructor(context: Context, moduleName: String) :
    SEModule(context, moduleName) {

    /**
     * Assigned by getOrCreate before the instance becomes visible, and stopReader would throw if
     * it were read while unset.
     */
    lateinit var seBarcodeService: BarcodeService

    private val messageHandler = SEBarcodeMessageHandler()

    /**
     * The next getOrCreate then builds a fresh instance; the dropped one leaves the bus.
     */
    fun clearInstance() {
        hideReader()
        _instance = null
    }

    fun showReader() {
        // Drops any existing subscription on the topic before subscribing again.
        hideReader()
        subscribeRequest("sebarcode.showreader", "sebarcode.showreader", messageHandler)
    }

    fun hideReader() {
        unsubscribe("sebarcode.showreader")
    }

    fun stopReader() {
        seBarcodeService.stopScan()
    }

    override fun setStandardMode() {
        activate(SEModuleMode.STANDARD)
    }

    override fun activate(mode: ModuleMode) {
        showReader()
        this.mode = mode
        this.activationState = ActivationState.ACTIVATED
        Logger.info("sebarcode", "Module_activated", this)
    }

    fun deactivate(reason: String) {
        hideReader()
        this.activationState = ActivationState.DEACTIVATED
        Logger.info("sebarcode", "Module_deactivated", this)
    }

    companion object Factory {
        /**
         * Volatile so that the unlocked read in getInstance sees an instance published by another
         * thread.
         */
        @Volatile private var _instance: SEBarcodeModule? = null
        fun getInstance(): SEBarcodeModule? {
            return _instance
        }

        fun getOrCreate(context: Context, seBarcodeService: BarcodeService): SEBarcodeModule {

            var module = getInstance()
            if (module == null) {
                synchronized(this) {
                    // Checked again under the lock; the service is set before the module is published.
                    module = getInstance() ?: SEBarcodeModule(context, "sebarcode").also {
                        it.seBarcodeService = seBarcodeService
                        _instance = it
                    }
                }
            }
            // Non-null here because either the first read or the locked branch assigned it.
            return module!!
        }
    }
}
