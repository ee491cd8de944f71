/*
 * Apache 2.0 licence text: a string template and a test that recognizes the licence by its name or
 * URL.
 */
package licensetexts

import com.se.eeo.R
import com.se.module.selicensesviewer.models.ThirdPartyLicense

class ApacheLicense(year: String?, developers: List<String>?) : LicenseText(year, developers) {

    override val template: Int = R.string.selicensesviewer_apache_license

    /**
     * The name test ignores case and needs "apache" followed somewhere later by a 2, so
     * "Apache-2.0" matches and "Apache 1.1" does not. A null name or URL counts as no match.
     */
    companion object {
        /** Apache License 2.0, by its name ("Apache-2.0", "The Apache Software License, Version 2.0") or URL. */
        fun matches(license: ThirdPartyLicense): Boolean =
            license.license?.contains(Regex("(?i)apache.*2")) == true ||
                license.licenseUrl?.contains("apache.org/licenses/LICENSE-2.0", ignoreCase = true) == true
    }
}
