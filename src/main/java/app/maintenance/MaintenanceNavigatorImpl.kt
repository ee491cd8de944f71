/*
 * Shows the maintenance screens by asking each screen activity for its intent and starting it. The
 * planned-decommission, force-update and under-maintenance paths use the given result launcher
 * when one is passed, so the caller can get a result back, and otherwise call startActivity on the
 * activity.
 */
package app.maintenance

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.se.module.semaintenanceinformation.activities.EffectiveDecommissionActivity
import com.se.module.semaintenanceinformation.activities.ForceUpdateActivity
import com.se.module.semaintenanceinformation.activities.PlannedDecommissionActivity
import com.se.module.semaintenanceinformation.activities.UnderMaintenanceActivity

class MaintenanceNavigatorImpl: MaintenanceInformationService {
    override fun showPlannedDecommission(activity: Activity, storeLink: String?, launcher: ActivityResultLauncher<Intent>?) {
        val intent = PlannedDecommissionActivity.getIntent(
            activity,
            storeLink
        )
        if (launcher != null) launcher.launch(intent) else activity.startActivity(intent)
    }

    override fun showEffectiveDecommission(activity: Activity, newAppStoreLink: String) {
        val intent = EffectiveDecommissionActivity.getIntent(activity, newAppStoreLink)
        // With no launcher, this screen never reports a result back to the caller.
        activity.startActivity(intent)
    }

    override fun showForceUpdate(activity: Activity, versionCode: Int, backEnabled: Boolean, launcher: ActivityResultLauncher<Intent>?): Boolean {
        // The screen opens only when the installed version is older than versionCode, and the
        // return value tells the caller whether it opened.
        val isBelow = isVersionBelow(versionCode)
        if (isBelow) {
            val intent = ForceUpdateActivity.getIntent(
                activity,
                backEnabled
            )
            if (launcher != null) launcher.launch(intent) else activity.startActivity(intent)
        }

        return isBelow
    }

    override fun showUnderMaintenance(activity: Activity, withBack: Boolean, withRetry: Boolean, launcher: ActivityResultLauncher<Intent>?) {
        val intent = UnderMaintenanceActivity.getIntent(
            activity,
            withBack,
            withRetry
        )
        if (launcher != null) launcher.launch(intent) else activity.startActivity(intent)
    }

    fun isVersionBelow(versionCode: Int): Boolean {
        val maintenance: SeMaintenanceModule? = SeMaintenanceModule.instance
        // With no module instance nothing counts as outdated, so showForceUpdate shows nothing and
        // returns false.
        if (maintenance == null) {
            return false
        }

        // The check is strict: with current 41, versionCode 42 gives true and 41 gives false.
        return maintenance.config.currentAppVersionCode < versionCode
    }
}
