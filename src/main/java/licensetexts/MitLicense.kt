/*
 * Ties the MIT template to licence records: matches decides whether a record is MIT, and an
 * instance renders its text.
 */
package licensetexts

import com.se.eeo.R
import com.se.module.selicensesviewer.models.ThirdPartyLicense

class MitLicense(year: String?, developers: List<String>?) : LicenseText(year, developers) {

    override val template: Int = R.string.selicensesviewer_mit_license

    /**
     * The name must contain MIT as a whole word, so a name such as "SUBMITTED" does not count. The
     * URL test ignores case.
     */
    companion object {
        /** The MIT licence, by its name ("MIT", "The MIT License") or URL. */
        fun matches(license: ThirdPartyLicense): Boolean =
            license.license?.contains(Regex("\\bMIT\\b")) == true ||
                license.licenseUrl?.contains("licenses/MIT", ignoreCase = true) == true
    }
}
