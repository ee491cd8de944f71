/*
 * Contract for the maintenance screens: planned and effective decommission, forced update and
 * under-maintenance, each started from an activity.
 */
package app.maintenance

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher

/**
 * Opens the maintenance information screens. A given launcher starts the screen so that its
 * result reaches the launcher's caller.
 */
interface MaintenanceInformationService {
    fun showPlannedDecommission(activity: Activity, storeLink: String?, launcher: ActivityResultLauncher<Intent>?)

    fun showEffectiveDecommission(activity: Activity, newAppStoreLink: String)

    /** Returns whether the screen was shown, that is whether [versionCode] is above the current one. */
    fun showForceUpdate(activity: Activity, versionCode: Int, backEnabled: Boolean, launcher: ActivityResultLauncher<Intent>?): Boolean

    /**
     * withBack and withRetry are independent flags, so the screen may offer either action, both or
     * neither.
     */
    fun showUnderMaintenance(activity: Activity, withBack: Boolean, withRetry: Boolean, launcher: ActivityResultLauncher<Intent>?)
}
