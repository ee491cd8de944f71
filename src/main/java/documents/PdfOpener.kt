/*
 * Shows PDF bytes in an external viewer: openPdf writes them to a fixed file in filesDir, exposes
 * that file as a FileProvider content URI, and starts an ACTION_VIEW intent after granting every
 * matching viewer access to the URI. blobScript separately builds a javascript: URL that fetches a
 * blob URL, converts it to a base64 data URL and passes it to
 * ProfileJSHandler.getBase64FromBlobData.
 */
package documents

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.FileProvider
import com.se.eeo.R
import com.se.module.seidms.helpers.SEIDMSLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object PdfOpener {

    /**
     * Reached only through a main-looper Handler post, so it runs on the UI thread whichever
     * thread openPdf runs on.
     */
    private fun showUnableToOpenToast(context: Context) {
        Toast.makeText(
            context,
            context.resources.getString(R.string.seidms_unable_open_document),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Writes the bytes into a file and returns a content uri for it, or Uri.EMPTY on failure.
     * @param bytes ByteArray
     * @param fileName String
     * @return uri
     */
    fun writeBytesToUri(bytes: ByteArray, fileName: String, context: Context): Uri {
        // Uri.EMPTY is the failure signal, and openPdf compares against it; any exception below
        // leaves this value in place.
        var uri: Uri = Uri.EMPTY
        try {
            val file = createFileInFiles(fileName, context)
            FileOutputStream(file).use { streamWriter -> streamWriter.write(bytes) }
            // FileProvider throws IllegalArgumentException for a file outside the provider's
            // configured paths, and that is caught below like a write error.
            uri = FileProvider.getUriForFile(
                context,
                "${context.applicationContext.packageName}.seidms.provider",
                file
            )
        } catch (ex: Exception) {
            // An exception with a null message is dropped without logging.
            ex.message?.let { SEIDMSLog.error(it) }
        }
        return uri
    }

    /**
     * @param filename String
     * @return file
     */
    @Throws(IOException::class)
    fun createFileInFiles(filename: String, context: Context): File {
        val root = File(context.filesDir, "")
        // Keeps only the last path segment, so "docs/x/codes.pdf" becomes "codes.pdf" directly
        // under filesDir.
        val file = File(root, filename.split("/").last())
        // An existing file is deleted first because createNewFile returns false for a file that is
        // already there; either failure becomes an IOException with no message.
        if (file.exists()) {
            if (!file.delete()) {
                throw IOException()
            }
        }
        if (!file.createNewFile()) {
            throw IOException()
        }
        return file
    }

    /**
     * @param blobUrl String
     * @return blob script
     */
    fun blobScript(blobUrl: String): String {
        var script = ""
        if (blobUrl.startsWith("blob")) {
            // Backslashes are escaped before single quotes so the URL fits in a single-quoted JS
            // string; doing quotes first would double the backslash added before each quote, so
            // blob:a'b must become blob:a\'b.
            script = "javascript: " +
                    "var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '${blobUrl.replace("\\", "\\\\").replace("'", "\\'")}', true);" +
                    "xhr.setRequestHeader('Content-type','application/pdf');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobPdf = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobPdf);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            ProfileJSHandler.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};xhr.send();"
        } else {
            SEIDMSLog.debug("Url is not a blob url. Skipping action")
        }

        return script
    }

    fun openPdf(context: Context, byteArray: ByteArray) {
        try {
            // The fixed file name means each call replaces the previous PDF.
            val uriPdfPath = writeBytesToUri(byteArray, "cIam_recovery_codes.pdf", context)
            if (uriPdfPath != Uri.EMPTY) {
                context.startActivity(createViewIntent(uriPdfPath, "application/pdf", context))
            } else {
                SEIDMSLog.error("Unable to open the document. Uri is empty")
                Handler(Looper.getMainLooper()).post {
                    showUnableToOpenToast(context)
                }
            }
        } catch (exception: Exception) {
            // Also catches startActivity failures, such as ActivityNotFoundException when no
            // installed app can view PDFs.
            SEIDMSLog.error("Unable to open the document. Error : ${exception.message}")
            Handler(Looper.getMainLooper()).post {
                showUnableToOpenToast(context)
            }
        }
    }

    fun createViewIntent(uri: Uri, type: String, context: Context): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, type)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        val resInfoList: List<ResolveInfo> = context.packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        // Each package that can handle the intent gets read and write access explicitly, on top of
        // the read flag carried by the intent.
        for (resolveInfo in resInfoList) {
            val packageName = resolveInfo.activityInfo.packageName
            context.grantUriPermission(
                packageName,
                uri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        return intent
    }

}
