/*
 * Implementations find a notice path for each country code, with an optional default, and show
 * that notice on a screen.
 */
package privacynotice

import android.content.Context

/**
 * Privacy notices by country code: the module's lookups and its notice screen go through it.
 */
interface PrivacyNoticeService {
    fun setDefaultNotice(file: String)

    fun showNotice(context: Context, countryCode: String, title: String?)

    fun getNoticePath(countryCode: String): String

    fun getDefaultNoticePath(): String?
}
