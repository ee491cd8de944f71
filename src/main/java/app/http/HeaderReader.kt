package app.http

import okhttp3.Headers
import okio.BufferedSource

/** Reads HTTP header lines from a source until an empty line. */
internal class HeaderReader(private val source: BufferedSource) {
    /** Bytes remaining until the header size limit is reached. */
    private var bytesRemaining: Long = (256 * 1024).toLong()

    fun readHeaders(): Headers {
        val headers = Headers.Builder()

        while (true) {
            val line = readLine()
            // An empty line ends the header block.
            if (line.isEmpty()) break
            headers.addLenient(line)
        }

        return headers.build()
    }

    fun readLine(): String {
        val line = source.readUtf8LineStrict(bytesRemaining)
        // Each line's length is subtracted from the 262144-byte budget. For example, a
        // 100-character line leaves 262044.
        bytesRemaining -= line.length.toLong()
        return line
    }

    companion object
}
