/*
 * Copies a bundled asset into the app's files directory under its base name. It then wraps the
 * copy in a content URI from the module's FileProvider authority and starts a chooser for the
 * given action, granting read access. I/O failures are logged through the module logger instead of
 * thrown.
 */
package termshelpers

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.logging.Logger
import app.termsofuse.TermsOfUseModule
import java.io.File
import java.io.IOException

/**
 * Shares a terms of use document: the asset is copied into the app's files and handed to the
 * chosen app through the module's file provider.
 */
object TermsShareHelper {

    fun share(assetName: String, intentAction: String, context: Context) {
        try {
            // Only the last path segment is kept: "terms/en/tou.pdf" becomes filesDir/tou.pdf.
            // Assets with the same base name overwrite each other's copy.
            val file = File(context.filesDir, File(assetName).name)
            context.assets.open(assetName).use { input -> file.outputStream().use { input.copyTo(it) } }
            val uri = FileProvider.getUriForFile(context, context.packageName + ".setermsofuse.provider", file)
            val intent = Intent(intentAction).apply {
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                putExtra(Intent.EXTRA_STREAM, uri)
                // The MIME type comes from the provider, which derives it from the file's
                // extension.
                setDataAndType(uri, context.contentResolver.getType(uri))
            }
            context.startActivity(Intent.createChooser(intent, null))
        } catch (e: IOException) {
            Logger.error("setermsofuse", "Share failed $e", TermsOfUseModule.getInstance())
        }
    }
}
