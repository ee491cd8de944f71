package app.maintenance

import android.app.Activity
import androidx.activity.result.b_2
import app.logging.Logger
import com.se.module.semodulemanager.model.ActivationState

/**
 * The SeMaintenanceFacade forwards calls to the maintenance information service,
 * e.g. to guide the user to a different app store or to check for an update.
 * Calls are only forwarded while the module is activated; otherwise an error is logged.
 */
object SeMaintenanceFacade
{
    // True only when an instance exists and its state is ACTIVATED; a null instance counts as not
    // activated.
    fun isActivated(): Boolean
    {
        if (SeMaintenanceModule.instance?.activationState == ActivationState.ACTIVATED)
            return true
        return false
    }

    fun openAppStore(activity: Activity, newAppStoreLink: String)
    {
        // Every call below checks activation first. The safe calls still cover the instance being
        // cleared by destroy between the check and the forward.
        if (isActivated())
            SeMaintenanceModule.instance?.seMaintenanceInformationService?.openAppStore(activity, newAppStoreLink)
        else
            Logger.logError("semaintenanceinformation", ActivationState.DEACTIVATED.name, SeMaintenanceModule.instance)
    }

    fun showMaintenanceScreen(activity: Activity, showProceedButton: Boolean, showUpdateButton: Boolean, launcher: b_2?)
    {
        if (isActivated())
            SeMaintenanceModule.instance?.seMaintenanceInformationService?.showMaintenanceScreen(activity, showProceedButton, showUpdateButton, launcher)
        else
            Logger.logError("semaintenanceinformation", ActivationState.DEACTIVATED.name, SeMaintenanceModule.instance)
    }

    fun showDialog(activity: Activity, message: String?, launcher: b_2?)
    {
        if (isActivated())
            SeMaintenanceModule.instance?.seMaintenanceInformationService?.showDialog(activity, message, launcher)
        else
            Logger.logError("semaintenanceinformation", ActivationState.DEACTIVATED.name, SeMaintenanceModule.instance)
    }

    // Returns false both when the module is not activated and when no instance is left to forward
    // to, so false does not by itself mean "no update".
    fun checkUpdate(activity: Activity, currentAppVersionCode: Int, forceUpdate: Boolean, launcher: b_2?): Boolean
    {
        if (isActivated())
            return SeMaintenanceModule.instance?.seMaintenanceInformationService?.checkUpdate(activity, currentAppVersionCode, forceUpdate, launcher) ?: false
        else
            Logger.logError("semaintenanceinformation", ActivationState.DEACTIVATED.name, SeMaintenanceModule.instance)
        return false
    }
}
