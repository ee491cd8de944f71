/*
 * Runs a barcode scanning screen on a CaptureManager bound to a DecoratedBarcodeView, configured
 * from launch intent extras: manual entry field arrays, help text, titles and translations.
 * onCreate builds the field list and help data, starts decoding, and wires up the manual entry and
 * flashlight buttons. The lifecycle overrides pass pause, resume, destroy and permission results
 * to the capture manager, so capture must be created in onCreate before any of them run. A manual
 * entry result comes back through resultLauncher and is handed to this activity's caller. Torch
 * callbacks keep torchOn and the flashlight button's look in step.
 */
package com.se.module.sebarcode.activities

import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.analytics.Analytics
import com.se.eeo.R
import app.barcode.SEBarcodeModule
import app.binding.ReaderBinding
import app.help.HelpDialog
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.se.module.sebarcode.SEBarcodeResult
import com.se.module.sebarcode.model.ManualEntryField
import com.se.module.sebarcode.model.ReaderHelpData

internal class SEBarcodeReaderActivity : AppCompatActivity(),
    DecoratedBarcodeView.TorchListener {

    /**
     * Set only by the torch callbacks, not by clicks, so toggleTorch picks its direction from the
     * last state the view reported.
     */
    private var torchOn: Boolean = false

    /**
     * Non-null only when a non-empty help title was passed. It decides whether the help menu item
     * shows, and it is forwarded to the manual entry screen.
     */
    private var helpData: ReaderHelpData? = null

    // Capture manager
    private lateinit var capture: CaptureManager

    // Binding
    private lateinit var binding: ReaderBinding

    /**
     * Return listener
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data?.getParcelableExtra<SEBarcodeResult>("reader_result") != null) {
                // Forwards the manual entry result unchanged and closes the scanner. A cancelled
                // result, or one without a SEBarcodeResult under "reader_result", leaves the
                // scanner open.
                setResult(result.resultCode, result.data)
                finish()
            }
        }

    /**
     * On create activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Night mode
        delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_YES
        // The night mode is set before super.onCreate so the forced dark theme applies from the
        // first inflation.
        super.onCreate(savedInstanceState)
        binding = ReaderBinding.inflate(layoutInflater)
        val view = binding.root

        // Set content view
        setContentView(view)

        // Set tool bar
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Get manual entry list if any
        val hintsList = intent.getStringArrayExtra("manual_entry_fields_hint")
        // The types and mandatory arrays are read at the hint indices. A missing array gives each
        // field TYPE_CLASS_TEXT or false.
        val typesList = intent.getIntArrayExtra("manual_entry_fields_type")
        val mandatoryList =
            intent.getBooleanArrayExtra("manual_entry_fields_mandatory")
        var manualEntryFields: ArrayList<ManualEntryField>? = null
        // For example, two hints with no types extra and mandatory [true, false] give (hint0,
        // TYPE_CLASS_TEXT, true) and (hint1, TYPE_CLASS_TEXT, false).
        if (hintsList != null) {
            manualEntryFields = ArrayList(hintsList.size)
            for (i in hintsList.indices) {
                manualEntryFields.add(
                    ManualEntryField(
                        hintsList[i],
                        typesList?.get(i) ?: InputType.TYPE_CLASS_TEXT,
                        mandatoryList?.get(i) ?: false
                    )
                )
            }
        }

        // Set help data if any
        val helpTitle = intent.getStringExtra("help_title")
        val helpDescription = intent.getStringExtra("help_description")
        // Defaults to 0 when the extra is absent.
        val helpImage = intent.getIntExtra("help_image", 0)
        // A missing or empty title means no help data at all, even if a description or image was
        // passed.
        if (helpTitle?.isNotEmpty() == true) helpData =
            ReaderHelpData(helpTitle, helpDescription, helpImage)

        // Setup titles
        setupTitles()

        // Create capture manager
        capture = CaptureManager(this, binding.barcodeView)
        // Reads the scanner options from the same intent and restores any saved state. The missing
        // camera permission dialog is then turned off, and decode starts listening for a barcode.
        capture.initializeFromIntent(intent, savedInstanceState)
        capture.setShowMissingCameraPermissionDialog(false)
        capture.decode()

        // Set visibility
        binding.manualEntryButton.visibility =
            if (hintsList != null && hintsList.isNotEmpty()) View.VISIBLE else View.GONE

        // If required for manual entry
        if (hintsList != null && hintsList.isNotEmpty()) {
            // The listener is attached only when there is at least one hint; otherwise the button
            // stays hidden.
            binding.manualEntryButton.setOnClickListener {
                // Start manual activity then pass list (if any) to activity intent
                val manualEntryIntent = SEBarcodeManualEntryActivity.createIntent(
                    context = this,
                    manualEntryFields = manualEntryFields?.let { manualEntryFields -> ArrayList(manualEntryFields) },
                    helpData = helpData,
                    translations =
                    HashMap<String, String>().apply {
                        // Only translation extras that are present are put in the map; absent keys
                        // are left out.
                        intent.getStringExtra("sebarcode_manualentry_title")
                            ?.let { value -> put("sebarcode_manualentry_title", value) }
                        intent.getStringExtra("sebarcode_manualentry_submit")
                            ?.let { value -> put("sebarcode_manualentry_submit", value) }
                    }
                )
                // The event is logged on every click, before the manual entry screen is launched.
                Analytics.logEvent(
                    "sebarcode",
                    "SEBARCODE_MANUAL_ENTRY_DISPLAYED",
                    Bundle(),
                    SEBarcodeModule.getInstance()
                )
                resultLauncher.launch(manualEntryIntent)
            }
        }

        // If device has flashlight
        if (hasFlash()) {
            // Add torch listener
            binding.barcodeView.setTorchListener(this)
            // Open/close flashlight
            binding.flashlightButton.setOnClickListener {
                toggleTorch()
            }
        } else {
            // Hide button
            binding.flashlightButton.visibility = View.GONE
        }
    }

    /**
     * Create options menu
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Get inflater
        menuInflater.inflate(R.menu.sebarcode_reader_menu, menu)
        // If help data not null
        menu?.findItem(R.id.btn_help)?.isVisible = helpData != null
        // Return super inflater
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * On destroy activity
     */
    override fun onDestroy() {
        super.onDestroy()
        // Lets the capture manager release its resources after the activity's own teardown.
        capture.onDestroy()
    }

    /**
     * Options menu click
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The Up button stops the reader on the module instance, if one exists, before
                // leaving the screen.
                SEBarcodeModule.getInstance()?.stopReader()
                onBackPressed()
                true
            }
            // Help button click
            R.id.btn_help -> {
                // Pause capture
                capture.onPause()
                // Show help dialog
                HelpDialog.show(this, helpData) {
                    capture.onResume()
                }
                // Return
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * On pause app
     */
    override fun onPause() {
        super.onPause()
        // Pauses scanning whenever the activity leaves the foreground, including while the manual
        // entry screen is open.
        capture.onPause()
    }

    /**
     * Handle permissions
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded so the capture manager can react to the camera
        // permission.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * On resume activity
     */
    override fun onResume() {
        super.onResume()
        capture.onResume()
        // If the module instance is gone, the screen closes right after capture resumes.
        if (SEBarcodeModule.getInstance() == null) finish()
    }

    /**
     * When torch is off
     */
    override fun onTorchOff() {
        torchOn = false
        // The dark round button with the flash-off icon marks the torch as off.
        binding.flashlightButton.setBackgroundResource(R.drawable.sebarcode_button_black_round)
        binding.flashlightButton.setImageResource(R.drawable.sebarcode_ic_flash_off_black_24dp)
    }

    /**
     * When torch is on
     */
    override fun onTorchOn() {
        torchOn = true
        binding.flashlightButton.setBackgroundResource(R.drawable.sebarcode_button_white_round)
        binding.flashlightButton.setImageResource(R.drawable.sebarcode_ic_flash_on_black_24dp)
    }

    /**
     * If has flash
     */
    private fun hasFlash(): Boolean {
        // Without a flash feature the flashlight button is hidden and no torch listener is set.
        return applicationContext.packageManager
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    /**
     * Toggle flashlight
     */
    private fun toggleTorch() {
        // Only asks the view to change the torch. torchOn and the icon update when the view
        // reports the change through onTorchOn or onTorchOff.
        if (torchOn) {
            binding.barcodeView.setTorchOff()
        } else {
            binding.barcodeView.setTorchOn()
        }
    }

    /**
     * Setup titles
     */
    private fun setupTitles() {
        // Get manual entry title
        val title = intent.getStringExtra("sebarcode_manualentry_button") ?: ""
        // Set titles
        supportActionBar?.title =
            intent.getStringExtra("sebarcode_title")?.ifEmpty { getString(R.string.sebarcode_title) }
                ?: run { getString(R.string.sebarcode_title) }
        // A missing or empty button text keeps the layout's label. The toolbar title likewise
        // falls back to R.string.sebarcode_title when its extra is missing or empty.
        if (title.isNotEmpty()) binding.manualEntryButton.text = title
    }
}
