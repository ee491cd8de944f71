/*
 * Decides whether a third party's licenses can be displayed, and produces the text to show for
 * each one. KnownLicenses ties each supported license to its matcher and to the LicenseText class
 * that renders it from a year and a list of developers. Both public functions accept a license
 * that either has its own text or matches a known license.
 */
package com.se.module.selicensesviewer.helpers

import android.content.Context
import com.se.module.selicensesviewer.models.ThirdPartyLicense
import licensetexts.ApacheLicense
import licensetexts.LicenseText
import licensetexts.MitLicense

object KnownLicensesHelper {

    enum class KnownLicenses {
        APACHE,
        MIT;

        fun matches(detail: ThirdPartyLicense): Boolean {
            return when (this) {
                APACHE ->
                    ApacheLicense.matches(detail)

                MIT ->
                    MitLicense.matches(detail)
            }
        }

        fun createLicense(year: String?, developers: List<String>?): LicenseText {
            return when (this) {
                APACHE ->
                    ApacheLicense(year, developers)

                MIT ->
                    MitLicense(year, developers)
            }
        }
    }

    /**
     * Returns false at the first license that has no text and matches no known license. An empty
     * list returns true.
     */
    fun areAllLicensesKnown(licensesDetails: ArrayList<ThirdPartyLicense>): Boolean {
        licensesDetails.forEach { detail ->
            fun ThirdPartyLicense.matches() = KnownLicenses.values()
                    .any { it.matches(detail) }

            if (!detail.matches() && detail.text.isNullOrEmpty())
                return false
        }

        return true
    }

    fun resolveLicenseText(context: Context, thirdPartyLicense: ThirdPartyLicense, year: String?, developers: List<String>?): String? {
        // Text supplied with the license wins over any known template.
        if (!thirdPartyLicense.text.isNullOrEmpty()) {
            return thirdPartyLicense.text
        }

        // Entries are tried in declaration order, so APACHE wins over MIT if a license matched
        // both.
        KnownLicenses.values().forEach {
            if (it.matches(thirdPartyLicense)) {
                return it.createLicense(year, developers).render(context)
            }
        }

        // No known license matched
        return null
    }
}
