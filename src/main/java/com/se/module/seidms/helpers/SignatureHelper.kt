/*
 * Decides whether another app may use this module by comparing package signatures, backed by a
 * shared-preferences cache of accepted certificate digests. getApplicationSignature turns a
 * package's signing certificates into SHA digests, encoded as uppercase hex by bytesToHex.
 * addSignaturesToCache and removeSignaturesFromCache edit the set stored under KEY_SIGN_CACHE.
 * checkSignatures accepts a package when PackageManager finds a signature match with this app, or
 * when any of the package's digests is in that set.
 */
package com.se.module.seidms.helpers

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.edit
import com.se.module.seidms.accountmanager.Authenticator
import java.security.MessageDigest

object SignatureHelper {
    private const val TAG = "SignatureHelper"

    /**
     * Merges the given digests into a copy of the stored set and writes it back. A null list
     * leaves the cache untouched, and duplicates collapse because the store is a set.
     */
    fun addSignaturesToCache(context: Context, signatures: MutableList<String>?) {
        val sharedPrefs = Authenticator.getSharedPreferences(context)
        val storedAgreements = sharedPrefs.getStringSet("KEY_SIGN_CACHE", HashSet())
        if (signatures != null) {
            val cachedAgreements = HashSet<String>()
            cachedAgreements.addAll(storedAgreements!!)
            cachedAgreements.addAll(signatures)
            sharedPrefs.edit {
                putStringSet("KEY_SIGN_CACHE", cachedAgreements)
            }
        }
    }

    fun bytesToHex(bytes: ByteArray): String {
        val hexArray = charArrayOf(
            '0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'A', 'B', 'C', 'D', 'E', 'F'
        )
        // Two characters per byte, so a 20-byte SHA-1 digest gives 40 characters.
        val hexChars = CharArray(bytes.size * 2)
        for (j in bytes.indices) {
            // Masking with 0xFF makes the signed byte non-negative: byte -81 becomes 175, whose
            // high nibble 10 and low nibble 15 give "AF".
            val v: Int = bytes[j].toInt() and 0xFF
            hexChars[j * 2] = hexArray[v ushr 4]
            hexChars[j * 2 + 1] = hexArray[v and 0x0F]
        }
        return String(hexChars)
    }

    fun checkSignatures(context: Context, options: Bundle): Boolean {
        val pm = context.packageManager
        val androidPackageName = options.getString("androidPackageName") ?: ""

        // A non-negative result from PackageManager.checkSignatures accepts the package at once.
        // Negative codes, such as a mismatch or an unknown package, fall through to the digest
        // cache.
        return if (pm.checkSignatures(context.packageName, androidPackageName) >= 0) {
            true
        } else {
            val signatures = getApplicationSignature(androidPackageName, context)
            val sharedPrefs = Authenticator.getSharedPreferences(context)
            val cachedAgreements = sharedPrefs.getStringSet("KEY_SIGN_CACHE", HashSet())

            if (cachedAgreements != null) {
                SEIDMSLog.verbose("[SignatureHelper] cachedAgreements: $cachedAgreements")

                // True when at least one of the package's digests was cached earlier. An empty
                // digest list, as after a lookup failure, gives false.
                signatures.any { cachedAgreements.contains(it) }
            } else {
                false
            }
        }
    }

    /**
     * Each certificate is hashed with the SHA (SHA-1) algorithm and hex-encoded. Any exception,
     * such as an unknown package, is logged and yields an empty list.
     */
    fun getApplicationSignature(packageName: String, context: Context): List<String> {
        return try {
            val signatures: MutableList<String> = mutableListOf()

            // API 28 and later read SigningInfo: all current signers when there are several,
            // otherwise the single signer's certificate history, which includes earlier rotated
            // certificates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                // Notes: deprecated GET_SIGNATURES
                val packageInfo =
                    context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)

                if (packageInfo.signingInfo.hasMultipleSigners()) {
                    packageInfo.signingInfo.apkContentsSigners.forEach {
                        val md = MessageDigest.getInstance("SHA")
                        md.update(it.toByteArray())
                        val digest = md.digest()
                        signatures.add(bytesToHex(digest))
                    }
                } else {
                    // APK is signed with only one certificate (only one certificate in array APK_Signature)
                    packageInfo.signingInfo.signingCertificateHistory.forEach {
                        val md = MessageDigest.getInstance("SHA")
                        md.update(it.toByteArray())
                        val digest = md.digest()

                        signatures.add(bytesToHex(digest))
                    }
                }

            } else {
                // PackageManager.GET_SIGNATURES is correct here as we are supporting API < 28
                @Suppress("deprecation")
                val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

                packageInfo.signatures.forEach {
                    val md = MessageDigest.getInstance("SHA")
                    md.update(it.toByteArray())
                    val digest = md.digest()

                    signatures.add(bytesToHex(digest))
                }
            }

            signatures
        } catch (e: Exception) {
            SEIDMSLog.error("[SignatureHelper] getApplicationSignature error for packageName=$packageName: $e")

            emptyList()
        }
    }

    /**
     * Removes the given digests from a copy of the stored set; a null list writes nothing.
     */
    fun removeSignaturesFromCache(context: Context, signatures: MutableList<String>?) {
        val sharedPrefs = Authenticator.getSharedPreferences(context)
        // A copy: the set getStringSet returns must not be changed, and putting it back unchanged
        // would write nothing.
        val cachedAgreements = sharedPrefs.getStringSet("KEY_SIGN_CACHE", HashSet())?.let { HashSet(it) }

        if (signatures != null) {
            cachedAgreements!!.removeAll(signatures)
            sharedPrefs.edit {
                putStringSet("KEY_SIGN_CACHE", cachedAgreements)
            }
        }
    }
}
