/*
 * Binding for one licence entry: the LinearLayout root is inflated, then its name, content and
 * link button are found once by id.
 */
package app.licenses.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.se.eeo.R

/** The views of layout third_party_license: one licence of a third party. */
internal class ThirdPartyLicenseBinding private constructor(val root: LinearLayout) {
    val licenseName: TextView = root.findViewById(R.id.license_name)
    val licenseContent: TextView = root.findViewById(R.id.license_content)
    val licenseUrlButton: Button = root.findViewById(R.id.license_url_button)

    companion object {
        // attachToParent must be false: with true, inflate returns the parent, which the cast and
        // lookups then treat as the row.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ThirdPartyLicenseBinding(inflater.inflate(R.layout.third_party_license, parent, attachToParent) as LinearLayout)
    }
}
