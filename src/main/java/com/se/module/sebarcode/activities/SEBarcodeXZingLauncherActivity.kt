/*
 * Runs a barcode scan on behalf of a caller and reports the outcome through a ResultReceiver
 * instead of an activity result. createIntent packs a ReaderConfig into intent extras and wraps
 * the caller's callback in a receiver that logs an analytics event first. onCreate recovers that
 * receiver, checks the camera permission and starts the scanner, with SEBarcodeReaderActivity as
 * the capture screen. Every scanner or permission outcome is turned into one SEBarcodeResult
 * parcelled under "reader_result", sent to the receiver, and the activity then finishes.
 */
package com.se.module.sebarcode.activities

import app.analytics.Analytics
import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.ResultReceiver
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.barcode.ReaderConfig
import app.barcode.SEBarcodeModule
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.se.module.sebarcode.SEBarcodeResult
import com.se.module.sebarcode.activities.receiver.SEBarcodeResultReceiver
import com.se.module.sebarcode.exception.CameraPermissionDeniedException
import com.se.module.sebarcode.exception.SEBarcodeModuleException
import com.se.module.sebarcode.model.ManualEntryField
import com.se.module.sebarcode.model.ReaderHelpData
import app.logging.Logger

class SEBarcodeXZingLauncherActivity : AppCompatActivity() {

    companion object {
        //region Intent Factory

        fun createIntent(context: Context?, config: ReaderConfig, callback: (SEBarcodeResult) -> Unit): Intent {
            // The closure runs when sendResult fires the receiver; a bundle without
            // "reader_result" becomes a Failed result, so the callback always gets a value.
            val resultReceiver = SEBarcodeResultReceiver { bundle ->
                val result = bundle.getParcelable<SEBarcodeResult>("reader_result")
                    ?: SEBarcodeResult.Failed(
                        SEBarcodeModuleException("An unknown error occurred during SEBarcodeXZingLauncherActivity.createIntent")
                    )
                // Scan and ManualEntry both count as completed, while Aborted and Failed both
                // count as aborted; being a when expression, it must cover every result type, so a
                // new subtype needs a branch here.
                val eventName = when (result) {
                    is SEBarcodeResult.Scan -> "SEBARCODE_COMPLETED"
                    is SEBarcodeResult.ManualEntry -> "SEBARCODE_COMPLETED"
                    SEBarcodeResult.Aborted -> "SEBARCODE_ABORTED"
                    is SEBarcodeResult.Failed -> "SEBARCODE_ABORTED"
                }

                Analytics.logEvent("sebarcode", eventName, Bundle(), SEBarcodeModule.getInstance())
                callback(result)
            }
            val intent = Intent(context, SEBarcodeXZingLauncherActivity::class.java).apply {
                // An Application context has no task of its own, so NEW_TASK is needed to start an
                // activity from it.
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // The receiver travels inside the intent and is the only path back to the caller,
                // since this activity never calls setResult.
                putExtra("result_receiver_extra", resultReceiver)
                putExtra("formats", ArrayList(config.formats))
                config.manualEntryFields?.let { putExtra("manual_entry_fields", it) }
                config.helpData?.let { putExtra("help_data", it) }
                // Translation entries become top-level extras under their own keys;
                // parseScanOptions reads only the four "sebarcode_…" keys and ignores any others.
                config.translations?.forEach { (key, value) -> putExtra(key, value) }
            }

            return intent
        }

        //endregion
        //region Result Conversion

        // SEBarcodeResult converters

        private fun resultToBundle(result: SEBarcodeResult): Bundle {
            return Bundle().apply { putParcelable("reader_result", result) }
        }

        //endregion
        //region ScanOptions & ScanIntentResult Converters

        fun parseScanOptions(intentParam: Intent): ScanOptions {
            // A missing "formats" extra gives an empty list, which is still passed to
            // setDesiredBarcodeFormats.
            val formats = intentParam.getStringArrayListExtra("formats") ?: arrayListOf()
            val manualEntryFields = intentParam.getParcelableArrayListExtra<ManualEntryField>("manual_entry_fields")
            val helpData = intentParam.getParcelableExtra<ReaderHelpData?>("help_data")

            // Translations
            val translationTitle = intentParam.getStringExtra("sebarcode_title")
            val translationManualEntryButton = intentParam.getStringExtra("sebarcode_manualentry_button")
            val translationManualEntryTitle = intentParam.getStringExtra("sebarcode_manualentry_title")
            val translationManualEntrySubmit = intentParam.getStringExtra("sebarcode_manualentry_submit")

            Logger.info(
                "sebarcode",
                "ScanOptions => (size=${formats.size}) format=$formats",
                SEBarcodeModule.getInstance()
            )

            // Prepare Scanner Options
            val scanOptions = ScanOptions().apply {
                setCaptureActivity(SEBarcodeReaderActivity::class.java)
                setBeepEnabled(true)
                setDesiredBarcodeFormats(formats)
                setOrientationLocked(true)
                addExtra(Intents.Scan.SCAN_TYPE, Intents.Scan.MIXED_SCAN)

                // Manual Entry
                if (manualEntryFields != null) {
                    // The three arrays are parallel: index i in hint, type and mandatory all
                    // describe the same ManualEntryField, in config order.
                    addExtra("manual_entry_fields_hint", manualEntryFields.map { it.hint }.toTypedArray())
                    addExtra("manual_entry_fields_type", manualEntryFields.map { it.type }.toIntArray())
                    addExtra("manual_entry_fields_mandatory", manualEntryFields.map { it.mandatory }.toBooleanArray())
                }

                // Help
                helpData?.title?.let { addExtra("help_title", it) }
                helpData?.description?.let { addExtra("help_description", it) }
                helpData?.image?.let { addExtra("help_image", it) }

                // Translations
                translationTitle?.let { addExtra("sebarcode_title", it) }
                translationManualEntryButton?.let { addExtra("sebarcode_manualentry_button", it) }
                translationManualEntryTitle?.let { addExtra("sebarcode_manualentry_title", it) }
                translationManualEntrySubmit?.let { addExtra("sebarcode_manualentry_submit", it) }
            }

            return scanOptions
        }

        fun scanIntentToBundle(scanIntent: ScanIntentResult): Bundle {
            return when {
                // Non-null contents means a code was decoded; the format name is only logged and
                // is not kept in the result.
                scanIntent.contents != null  -> {
                    Logger.info(
                        "sebarcode",
                        "Scan => format=${scanIntent.formatName} content=${scanIntent.contents}",
                        SEBarcodeModule.getInstance()
                    )
                    resultToBundle(SEBarcodeResult.Scan(code = scanIntent.contents))
                }


                else -> {
                    // With no contents, the capture screen may have returned its own
                    // SEBarcodeResult, such as a manual entry, which wins first. Next the
                    // permission flag is checked, and only then is the scan treated as Aborted.
                    // For example, a permission denial builds RESULT_CANCELED with
                    // MISSING_CAMERA_PERMISSION=true, which has no reader_result and so gives
                    // Failed(CameraPermissionDeniedException).
                    val originalIntent = scanIntent.originalIntent
                    val barcodeResult = originalIntent?.getParcelableExtra<SEBarcodeResult>("reader_result")

                    when {
                        barcodeResult != null -> resultToBundle(barcodeResult)

                        isCameraPermissionMissing(originalIntent) -> {
                            resultToBundle(SEBarcodeResult.Failed(CameraPermissionDeniedException()))
                        }

                        else -> resultToBundle(SEBarcodeResult.Aborted)
                    }
                }
            }
        }

        private fun isCameraPermissionMissing(intent: Intent?): Boolean {
            return intent?.getBooleanExtra("MISSING_CAMERA_PERMISSION", false) ?: false
        }

        //endregion
    }

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The receiver field is not saved in instance state, so it is read from the intent on
        // every creation, including after recreation.
        intent.getParcelableExtra<ResultReceiver>("result_receiver_extra")?.also {
            resultReceiver = it
        }

        // After recreation a scan or permission request is already in flight, and its result comes
        // back through the launchers registered by the new instance; starting again would open a
        // second scan.
        if (savedInstanceState != null) return
        else startScanIfPermitted(this, intent)
    }

    //endregion
    //region Scanner

    private var resultReceiver: ResultReceiver? = null

    /**
     * registerForActivityResult must run before the activity is started; field initialisers meet
     * that rule.
     */
    private val scanLauncher = registerForActivityResult(ScanContract(), ::onScanResult)

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        onCameraPermissionResult(it)
    }

    private fun onCameraPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            launchScanner(this.intent)
        } else {
            // Denial is routed through the same ScanIntentResult path as a finished scan, so
            // scanIntentToBundle alone decides the Failed result.
            val result = ScanIntentResult.parseActivityResult(RESULT_CANCELED, Intent().putExtra("MISSING_CAMERA_PERMISSION", true))
            sendResult(result)
        }
    }

    private fun onScanResult(scanIntent: ScanIntentResult) {
        sendResult(scanIntent)
    }

    private fun startScanIfPermitted(context: Context, scannerLaunchIntent: Intent) {
        // When permission is already granted, the request dialog is skipped and scanning starts at
        // once.
        val status = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        if (status == PackageManager.PERMISSION_GRANTED) {
            launchScanner(scannerLaunchIntent)
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun launchScanner(scannerLaunchIntent: Intent) {
        // Options are rebuilt from the launch intent each time, so any scan started from this
        // activity uses the caller's config.
        val scanOptions = parseScanOptions(scannerLaunchIntent)
        scanLauncher.launch(scanOptions)
    }

    //endregion
    //region Send Result

    private fun sendResult(scanIntent: ScanIntentResult) {
        val bundle = scanIntentToBundle(scanIntent)
        // With no receiver, the result is only logged; the activity still finishes, so the
        // caller's callback never runs.
        resultReceiver?.send(RESULT_OK, bundle) ?: Logger.error(
            "sebarcode",
            "Internal Error: resultReceiver is null, cannot send result to caller",
            SEBarcodeModule.getInstance()
        )

        // Finishing happens on every outcome, so this activity never stays on screen once the
        // scanner returns.
        finish()
    }

    //endregion
}
