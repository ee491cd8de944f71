package app.help

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.analytics.Analytics
import app.barcode.SEBarcodeModule
import app.binding.HelpDialogBinding
import com.se.module.sebarcode.model.ReaderHelpData

object HelpDialog {

    /**
     * Logs the display event before building the dialog. With null helpData the title is set to
     * null and the description and image are left untouched.
     */
    fun show(activity: Activity, helpData: ReaderHelpData?, afterHelpClosed: (() -> Unit)? = null) {
        Analytics.analyticsLogEventStandardNoParams("sebarcode", "SEBARCODE_HELP_DISPLAYED", Bundle(), SEBarcodeModule.getInstance())

        val alertDialogBuilder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val binding = HelpDialogBinding.inflate(inflater)
        val dialog = alertDialogBuilder.setView(binding.root).create()
        binding.titleText.text = helpData?.title

        helpData?.description?.let {
            binding.helpDescription.visibility = View.VISIBLE
            binding.helpDescription.text = it
        }

        // The image value is converted with toInt() and used directly as a drawable resource id.
        helpData?.image?.toInt()?.let {
            binding.helpImage.visibility = View.VISIBLE
            binding.helpImage.setImageResource(it)
        }

        // afterHelpClosed runs only from this button, not when the dialog is dismissed any other
        // way.
        binding.closeButton.setOnClickListener {
            dialog.dismiss()
            afterHelpClosed?.invoke()
        }
        dialog.show()

    }

}
