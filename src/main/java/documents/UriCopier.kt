package documents

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

object UriCopier {

    /**
     * A null uri or a null cursor throws. A copy failure is caught, and null is returned instead
     * of an empty or partly written file.
     */
    fun copyToCache(uri: Uri?, context: Context): Uri? {

        val resolver = context.contentResolver
        val name = resolver.query(uri!!, null, null, null, null)!!.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            cursor.getString(nameIndex)
        }

        // Only the last path segment of the display name is used, so the copy stays in the cache dir
        val file = File(context.cacheDir, File(name).name)

        try {
            context.contentResolver.openInputStream(uri).use { inputStream ->
                FileOutputStream(file).use { outputStream ->
                    val maxLength = 1024 * 1024
                    // This only sizes the buffer, capped at 1 MiB (1048576 bytes); the loop below
                    // copies the whole stream in chunks.
                    val size = minOf(inputStream!!.available(), maxLength)
                    // available() may report 0 although data can still be read
                    val buf = ByteArray(if (size > 0) size else DEFAULT_BUFFER_SIZE)
                    var len: Int
                    while (inputStream.read(buf).also { len = it } != -1) {
                        outputStream.write(buf, 0, len)
                    }
                }
            }
        } catch (ignore: Exception) {
            return null
        }

        return Uri.fromFile(file)

    }

    /**
     * True only for the two Drive storage authorities.
     */
    fun isDriveUri(uri: Uri): Boolean {
        return "com.google.android.apps.docs.storage" == uri.authority ||
                "com.google.android.apps.docs.storage.legacy" == uri.authority
    }

}
