package app.http

import M6.d_2
import okhttp3.s_2

/** Reads HTTP header lines from a source until an empty line. */
internal class HeaderReader(private val source: d_2) {
    /** Bytes remaining until the header size limit is reached. */
    private var bytesRemaining: Long = (256 * 1024).toLong()

    fun readHeaders(): s_2 {
        val headers = s_2.a_2()

        while (true) {
            val line = readLine()
            // An empty line ends the header block.
            if (line.isEmpty()) break
            headers.b(line)
        }

        return headers.d()
    }

    fun readLine(): String {
        val line = source.p0(bytesRemaining)
        // Each line's length is subtracted from the 262144-byte budget. For example, a
        // 100-character line leaves 262044.
        bytesRemaining -= line.length.toLong()
        return line
    }

    companion object
}
