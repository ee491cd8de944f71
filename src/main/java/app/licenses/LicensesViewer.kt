/*
 * Service contract: the third-party list is replaced from raw JSON or a parsed list, read back,
 * and shown from an activity.
 */
package app.licenses

import android.app.Activity
import com.se.module.selicensesviewer.models.ThirdParty

/**
 * The service behind LicensesViewerApi: it keeps the list of third parties and shows it.
 */
public interface LicensesViewer {
    public fun getThirdPartyLicenses(): List<ThirdParty>?

    public fun saveLicensesJson(jsonString: String)

    public fun updateLicenses(licenses: List<ThirdParty?>?)

    public fun showLicenses(activity: Activity)
}
