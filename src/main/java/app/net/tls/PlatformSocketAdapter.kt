/*
 * Sets ALPN protocols and session tickets on SSL sockets through android.net.ssl.SSLSockets, which
 * exists only on Android API 29 and later. Callers obtain an instance through create, which
 * returns null when unavailable, write the offered protocols before the handshake and read the
 * negotiated one afterwards.
 */
package app.net.tls

import android.net.ssl.SSLSockets
import android.os.Build
import app.net.platform.Platform
import java.io.IOException
import javax.net.ssl.SSLSocket

internal class PlatformSocketAdapter() : SocketAdapter{
    override val isSupported: Boolean
        get() = isAvailable()

    override fun isSupportedSocket(sslSocket: SSLSocket): Boolean =
        SSLSockets.isSupportedSocket(sslSocket)

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        val protocol = sslSocket.applicationProtocol
        // A null or empty protocol means none was selected
        return if (protocol == null || protocol == "") null else protocol
    }

    override fun setProtocols(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        try {
            // Session tickets are switched on each time protocols are set.
            SSLSockets.setUseSessionTickets(sslSocket, true)
            // Parameters are read, changed and assigned back, since edits to the fetched object
            // only take effect once set on the socket.
            val sslParameters = sslSocket.sslParameters
            sslParameters.applicationProtocols =
                Platform.encodeProtocols(protocols).toTypedArray()
            sslSocket.sslParameters = sslParameters
        } catch (iae: IllegalArgumentException) {
            // Rethrow as an IOException
            throw IOException("Android internal error", iae)
        }
    }

    companion object Factory {
        fun create(): SocketAdapter? = if (isAvailable()) {
            PlatformSocketAdapter()
        } else {
            null
        }

        /**
         * SSLSockets exists only from API level 29 (Q), so older devices get no adapter.
         */
        fun isAvailable(): Boolean =
            Platform.isAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }
}
