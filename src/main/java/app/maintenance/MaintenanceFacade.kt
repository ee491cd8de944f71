/*
 * Routes maintenance screens and the update check to the single module instance, gated on that
 * module's activation state. Each forwarding method first calls isActivated, then reaches the
 * service through instance?.seMaintenanceInformationService. When the module is not activated, the
 * method logs an error tagged with the DEACTIVATED name and shows nothing. The module must
 * therefore have been created and activated before any call has an effect.
 */
package app.maintenance

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import app.logging.Logger
import com.se.module.semodulemanager.model.ActivationState

/**
 * The MaintenanceFacade forwards calls to the maintenance information service,
 * e.g. to guide the user to a different app store or to check for an update.
 * Calls are only forwarded while the module is activated; otherwise an error is logged.
 */
object MaintenanceFacade
{
    // True only when an instance exists and its state is ACTIVATED; a null instance makes the safe
    // call yield null, which fails the comparison and gives false.
    fun isActivated(): Boolean
    {
        if (SeMaintenanceModule.instance?.activationState == ActivationState.ACTIVATED)
            return true
        return false
    }

    fun showEffectiveDecommission(activity: Activity, newAppStoreLink: String)
    {
        if (isActivated())
            SeMaintenanceModule.instance?.seMaintenanceInformationService?.showEffectiveDecommission(activity, newAppStoreLink)
        else
            Logger.logError("semaintenanceinformation", ActivationState.DEACTIVATED.name, SeMaintenanceModule.instance)
    }

    fun showMaintenanceScreen(activity: Activity, withBack: Boolean, withRetry: Boolean, launcher: ActivityResultLauncher<Intent>?)
    {
        if (isActivated())
            SeMaintenanceModule.instance?.seMaintenanceInformationService?.showUnderMaintenance(activity, withBack, withRetry, launcher)
        else
            Logger.logError("semaintenanceinformation", ActivationState.DEACTIVATED.name, SeMaintenanceModule.instance)
    }

    fun showPlannedDecommission(activity: Activity, storeLink: String?, launcher: ActivityResultLauncher<Intent>?)
    {
        if (isActivated())
            SeMaintenanceModule.instance?.seMaintenanceInformationService?.showPlannedDecommission(activity, storeLink, launcher)
        else
            Logger.logError("semaintenanceinformation", ActivationState.DEACTIVATED.name, SeMaintenanceModule.instance)
    }

    fun checkUpdate(activity: Activity, versionCode: Int, backEnabled: Boolean, launcher: ActivityResultLauncher<Intent>?): Boolean
    {
        if (isActivated())
            // Returns the service's answer; if the instance is null by the time of the call, the
            // Elvis operator makes the result false.
            return SeMaintenanceModule.instance?.seMaintenanceInformationService?.showForceUpdate(activity, versionCode, backEnabled, launcher) ?: false
        else
            Logger.logError("semaintenanceinformation", ActivationState.DEACTIVATED.name, SeMaintenanceModule.instance)
        // Reached only after the deactivated error is logged, so a module that is not activated
        // always reports false.
        return false
    }
}
