/*
 * Shows a modal help dialog for a barcode reader screen, logging a display event and then filling
 * the title, optional description and optional image from the help data. The close button
 * dismisses the dialog and then runs the optional callback.
 */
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

    fun show(activity: Activity, helpData: ReaderHelpData?, afterHelpClosed: (() -> Unit)? = null) {
        // The event is logged on every call, before any view is built.
        Analytics.logEvent("sebarcode", "SEBARCODE_HELP_DISPLAYED", Bundle(), SEBarcodeModule.getInstance())

        val alertDialogBuilder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val binding = HelpDialogBinding.inflate(inflater)
        val dialog = alertDialogBuilder.setView(binding.root).create()
        // With null helpData the title is set to null, and the description and image blocks are
        // skipped, so those views keep their layout visibility.
        binding.titleText.text = helpData?.title

        helpData?.description?.let {
            binding.descriptionText.visibility = View.VISIBLE
            binding.descriptionText.text = it
        }

        // The image value is used directly as a drawable resource id; 0 means no image.
        helpData?.image?.takeIf { it != 0 }?.let {
            binding.imageView.visibility = View.VISIBLE
            binding.imageView.setImageResource(it)
        }

        binding.closeButton.setOnClickListener {
            // Dismissal happens before the callback, and the callback runs only from this button,
            // not when the dialog is dismissed any other way.
            dialog.dismiss()
            afterHelpClosed?.invoke()
        }
        dialog.show()

    }

}
