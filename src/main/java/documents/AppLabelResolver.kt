package documents

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Resolves the localized app label for a given package, with a fallback.
 */
object AppLabelResolver {
    /**
     * Returns the localized label for [packageName]. Falls back to the literal string
     * `"this application"` if the package is not found.
     */
    fun getAppLabel(context: Context, packageName: String): String {
        val pm = context.packageManager
        val appInfo: ApplicationInfo? = try {
            // Flags 0 requests no extra metadata, only the label is needed.
            pm.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        // The fallback is a fixed, untranslated English string, used when the package is not
        // installed.
        return appInfo?.let { pm.getApplicationLabel(it).toString() } ?: "this application"
    }

    /**
     * Helper that reads `androidPackageName` from [options] and returns its label.
     */
    fun getAppLabelFromOptions(context: Context, options: Bundle): String {
        // A missing key gives an empty package name, which is passed on unchanged.
        val packageName = options.getString("androidPackageName") ?: ""
        return getAppLabel(context, packageName)
    }

    /**
     * Returns the host application's own label.
     */
    fun getOwnAppLabel(context: Context): String {
        val packageName = context.packageName
        return getAppLabel(context, packageName)
    }
}
