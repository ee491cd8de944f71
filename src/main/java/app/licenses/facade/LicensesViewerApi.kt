package app.licenses.facade

import android.app.Activity
import app.logging.Logger
import com.se.module.selicensesviewer.models.ThirdParty
import com.se.module.semodulemanager.model.ActivationState

/**
 * Every call first requires the module instance to exist and be ACTIVATED. A missing instance
 * counts as not active, and the call is logged instead of reaching the service.
 */
public object LicensesViewerApi {
    /**
     * Retrieves a list of third-party licenses.
     *
     * @return A list of [ThirdParty] licenses or null if the license viewer module is not active.
     */
    public fun getThirdPartyLicenses(): List<ThirdParty>? =
        if (LicensesViewerModule.getInstance()?.activationState == ActivationState.ACTIVATED) {
            LicensesViewerModule.getInstance()!!.seLicensesViewerService.getThirdPartyLicenses()
        } else {
            // The same DEACTIVATED error is logged when no instance was ever created, and in that
            // case a null module is passed.
            Logger.logError(
                "selicensesviewer",
                ActivationState.DEACTIVATED.name,
                LicensesViewerModule.getInstance()
            )
            // Callers must treat null as "module not active", not as "no licenses".
            null
        }

    /**
     * Saves a JSON string of licenses information.
     *
     * @param jsonString The JSON string representing licenses information.
     */
    public fun saveLicensesJson(jsonString: String) {
        // When inactive, the JSON is dropped and nothing but the log records it.
        if (LicensesViewerModule.getInstance()?.activationState == ActivationState.ACTIVATED) {
            LicensesViewerModule.getInstance()!!.seLicensesViewerService.saveLicensesJson(jsonString)
        } else {
            Logger.logError(
                "selicensesviewer",
                ActivationState.DEACTIVATED.name,
                LicensesViewerModule.getInstance()
            )
        }
    }

    /**
     * Updates licenses using a list of third-party licenses.
     *
     * @param licenses A list of [ThirdParty] licenses to update.
     */
    public fun updateLicenses(licenses: List<ThirdParty?>?) {
        if (LicensesViewerModule.getInstance()?.activationState == ActivationState.ACTIVATED) {
            LicensesViewerModule.getInstance()?.seLicensesViewerService?.updateLicenses(licenses)
        } else {
            Logger.logError(
                "selicensesviewer",
                ActivationState.DEACTIVATED.name,
                LicensesViewerModule.getInstance()
            )
        }
    }

    /**
     * Shows licenses in a UI context, typically an activity.
     *
     * @param activity The activity where the licenses should be displayed.
     */
    public fun showLicenses(activity: Activity) {
        // Nothing is shown when inactive, and the activity is left unchanged.
        if (LicensesViewerModule.getInstance()?.activationState == ActivationState.ACTIVATED) {
            LicensesViewerModule.getInstance()!!.seLicensesViewerService.showLicenses(activity)
        } else {
            Logger.logError(
                "selicensesviewer",
                ActivationState.DEACTIVATED.name,
                LicensesViewerModule.getInstance()
            )
        }
    }
}
