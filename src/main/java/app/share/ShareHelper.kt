/*
 * Shares a bundled asset by copying it into app-private storage and offering it to other apps
 * through a FileProvider URI. share runs prepareFile, copyAsset and createShareIntent in that
 * order and then opens a chooser. An IOException from any of these steps is logged rather than
 * thrown.
 */
package app.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.logging.Logger
import privacynotice.PrivacyNoticeModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object ShareHelper {
    fun copyAsset(assetName: String, file: File, context: Context) {
        val buffer = ByteArray(1024)
        // Both streams are closed when the copy ends, whether it succeeds or throws.
        context.assets.open(assetName).use { streamIn: InputStream ->
            FileOutputStream(file).use { output: OutputStream ->
                var count = streamIn.read(buffer)
                // Copies the asset in 1024-byte chunks until read returns -1 at the end of the
                // stream.
                while (count > 0) {
                    output.write(buffer, 0, count)
                    count = streamIn.read(buffer)
                }
            }
        }
    }

    fun prepareFile(filename: String, context: Context): File {
        val path = File(context.filesDir, "")
        // Only the last path segment is kept, so "docs/notice.pdf" becomes notice.pdf directly
        // under filesDir.
        var file = File(path, filename.split("/").last())
        // A leftover file is replaced, and a failure to delete or create it raises an IOException,
        // which share catches.
        if (file.exists() && !file.delete()) throw IOException()
        if (!file.createNewFile()) throw IOException()
        return file
    }

    fun createShareIntent(file: File, intentAction: String, context: Context): Intent {
        // The authority is the package name plus ".seprivacynotice.provider", and it has to match
        // a FileProvider that the app declares for this file's directory.
        val uri: Uri =
            FileProvider
                .getUriForFile(
                    context,
                    context.applicationContext.packageName + ".seprivacynotice" + ".provider",
                    file
                )
        return Intent(intentAction).apply {
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            putExtra(Intent.EXTRA_STREAM, uri)
            setDataAndType(uri, context.contentResolver.getType(uri))
        }
    }

    fun share(assetName: String, intentAction: String, context: Context) {
        try {
            val file = prepareFile(assetName, context)
            copyAsset(assetName, file, context)
            context.startActivity(
                Intent.createChooser(
                    createShareIntent(file, intentAction, context),
                    null
                )
            )
        } catch (e: IOException) {
            Logger.error("ShareHelper", "Share Failed $e", PrivacyNoticeModule.getInstanceOrNull())
        }
    }
}
