package app.sdkcheck

import android.os.Build
import android.os.ext.SdkExtensions
import java.util.Locale

object SdkVersion {
    private object ExtensionVersions {
        fun queryVersion(extension: Int) = SdkExtensions.getExtensionVersion(extension)
    }

    val extensionVersion30: Int
    val extensionVersion31: Int
    val extensionVersion33: Int

    val extensionVersionAdServices: Int

    /** Compare two Android Version Codenames, current codename and codename to check
     * Returns true if buildCodename has the same or a later alphabetical order
     */
    private fun isCodenameAtLeast(codename: String, buildCodename: String): Boolean {
        if ("REL" == buildCodename) {
            // A release build is never at least a pre-release codename.
            return false
        } else {
            // Locale.ROOT keeps case folding independent of the device locale. Example: build
            // codename "T" against "S" compares ≥ 0, giving true.
            return buildCodename.uppercase(Locale.ROOT).compareTo(codename.uppercase(Locale.ROOT)) >= 0
        }
    }

    /**
     * Returns true if device Api level is at least 31 (S),
     * or equivalently, if the Android Version Codename is at least S
     * Always returns true if Api Level is actually 31 or above
     */
    val isAtLeastS: Boolean
        get() =Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isCodenameAtLeast("S", Build.VERSION.CODENAME))

    init {
        // SdkExtensions exists only from API 30, so older devices report 0 for every extension
        // level.
        extensionVersion30 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ExtensionVersions.queryVersion(Build.VERSION_CODES.R) else 0
        extensionVersion31 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ExtensionVersions.queryVersion(Build.VERSION_CODES.S) else 0
        extensionVersion33 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ExtensionVersions.queryVersion(Build.VERSION_CODES.TIRAMISU) else 0

        extensionVersionAdServices =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ExtensionVersions.queryVersion(SdkExtensions.AD_SERVICES) else 0
    }
}
