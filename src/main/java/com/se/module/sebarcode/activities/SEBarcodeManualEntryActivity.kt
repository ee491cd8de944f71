/*
 * Shows the barcode reader's manual entry fields and returns their values as an
 * SEBarcodeResult.ManualEntry. createIntent packs the fields, help data and translations under the
 * extra keys that onCreate reads back. The adapter reports whether all fields are valid, and that
 * gates the submit button. Submitting sets RESULT_OK with the result under "reader_result" and
 * stops the reader. The screen also closes itself on resume whenever the barcode module instance
 * is null.
 */
package com.se.module.sebarcode.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.se.eeo.R
import app.barcode.SEBarcodeModule
import app.binding.ManualEntryBinding
import app.help.HelpDialog
import app.logging.Logger
import androidx.appcompat.app.AppCompatActivity
import com.se.module.sebarcode.SEBarcodeResult
import com.se.module.sebarcode.model.ManualEntryField
import com.se.module.sebarcode.model.ReaderHelpData
import manualentry.ManualEntryAdapter

class SEBarcodeManualEntryActivity : AppCompatActivity() {

    private lateinit var binding: ManualEntryBinding
    private lateinit var manualEntries: ArrayList<ManualEntryField>
    private lateinit var adapter: ManualEntryAdapter
    private var helpData: ReaderHelpData? = null

    /**
     * Values are taken from the adapter at tap time, so they reflect the latest edits. The reader
     * is stopped before finish.
     */
    private fun handleSubmit(view: View){
        val resultIntent = Intent().putExtra(
            "reader_result", SEBarcodeResult.ManualEntry(adapter.getValueList())
        )
        setResult(Activity.RESULT_OK, resultIntent)
        SEBarcodeModule.getInstance()?.stopReader()
        finish()
    }

    private fun applyTranslations() {
        // The translations extra is optional; a missing map or key yields an empty string below.
        val translations =
            intent.getSerializableExtra("translations") as? HashMap<String, String>

        val title = translations?.get("sebarcode_manualentry_title") ?: ""
        val submitText = translations?.get("sebarcode_manualentry_submit") ?: ""

        // An empty or missing title falls back to the bundled resource string. An empty submit
        // text keeps the layout's own label.
        supportActionBar?.setTitle(title.ifEmpty { getString(R.string.sebarcode_manualentry_title) })

        if (submitText.isNotEmpty()) {
            binding.submitButton.text = submitText
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ManualEntryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The toolbar is installed before applyTranslations, since supportActionBar is null until
        // then.
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        manualEntries = intent.getParcelableArrayListExtra<ManualEntryField>("manual_entry_fields") ?: arrayListOf()
        // An empty field list is only logged, and the screen still opens with nothing to fill in.
        if (manualEntries.isEmpty()) {
            Logger.error("sebarcode", "Internal Error: manualEntries has 0 element", SEBarcodeModule.getInstance())
        }
        helpData = intent.getParcelableExtra("help_data")
        applyTranslations()

        adapter = ManualEntryAdapter(manualEntries) { isAllValid ->
            binding.submitButton.isEnabled = isAllValid
        }
        binding.recyclerView.adapter = adapter
        // Seeds the button state from the initial field values; the callback above keeps it in
        // step afterwards.
        binding.submitButton.isEnabled = adapter.isAllValid()

        binding.submitButton.setOnClickListener { handleSubmit(it) }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.sebarcode_reader_menu, menu)
        val helpItem = menu?.findItem(R.id.btn_help)
        // The help button shows only when help data was supplied.
        helpItem?.isVisible = helpData != null
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up navigation behaves like back and finishes without setResult, so the caller gets
            // the default cancelled result.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.btn_help -> {
                HelpDialog.show(this, helpData)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        if (SEBarcodeModule.getInstance() == null) {
            finish()
        }
    }

    companion object {
        fun createIntent(
            context: Context,
            manualEntryFields: ArrayList<ManualEntryField>?,
            helpData: ReaderHelpData?,
            translations: HashMap<String, String>?
        ): Intent {
            // These keys must match the ones read in onCreate; null arguments are stored as null
            // extras.
            return Intent(context, SEBarcodeManualEntryActivity::class.java).apply {
                putExtra("help_data", helpData)
                putExtra("manual_entry_fields", manualEntryFields)
                putExtra("translations", translations)
            }
        }
    }
}
