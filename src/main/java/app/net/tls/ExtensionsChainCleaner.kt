/*
 * Cleans a server certificate chain by handing it to Android's X509TrustManagerExtensions, which
 * verifies it for the hostname and returns the chain it trusts. A CertificateException is rethrown
 * as SSLPeerUnverifiedException with the original as its cause. The factory returns null when the
 * extensions cannot wrap the trust manager.
 */
package app.net.tls

import android.net.http.X509TrustManagerExtensions
import app.net.cleaner.CertificateChainCleaner
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

internal class ExtensionsChainCleaner(
    val trustManager: X509TrustManager,
    val extensions: X509TrustManagerExtensions
) :
    CertificateChainCleaner() {
    override fun cleanChain(chain: List<Certificate>, hostname: String): List<Certificate> {
        @Suppress("UNCHECKED_CAST")
        val certificates = (chain as List<X509Certificate>).toTypedArray()
        try {
            // "RSA" is always passed as the auth type, whatever the chain's key type.
            return extensions.checkServerTrusted(certificates, "RSA", hostname)
        } catch (ce: CertificateException) {
            val sslPeerUnverifiedException = SSLPeerUnverifiedException(ce.message)
            sslPeerUnverifiedException.initCause(ce)
            throw sslPeerUnverifiedException
        }
    }

    /**
     * Two cleaners are equal only when they wrap the very same trust manager instance, and
     * hashCode uses that instance's identity hash to match.
     */
    override fun equals(other: Any?): Boolean =
        other is ExtensionsChainCleaner && other.trustManager === trustManager

    override fun hashCode(): Int = System.identityHashCode(trustManager)

    companion object Factory {
        fun create(trustManager: X509TrustManager): ExtensionsChainCleaner? = try {
            // The constructor throws IllegalArgumentException for trust manager types it cannot
            // support, which becomes a null result.
            val extensions = X509TrustManagerExtensions(trustManager)
            ExtensionsChainCleaner(trustManager, extensions)
        } catch (iae: IllegalArgumentException) {
            null
        }
    }
}
