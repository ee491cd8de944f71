/*
 * Opens a store URL with whatever activity handles ACTION_VIEW for that URI.
 */
package app.store

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import app.logging.Logger
import app.maintenance.SeMaintenanceModule

object StoreHelper {
    fun openStore(activity: Activity, storeURL: String) {
        try {
            ContextCompat.startActivity(
                activity, Intent(Intent.ACTION_VIEW, Uri.parse(storeURL)), null
            )
        } catch (anfe: ActivityNotFoundException) {
            // When no activity can handle the URI, the failure is only logged under the module
            // tag, so the caller gets no error.
            Logger.log(
                "semaintenanceinformation",
                "StoreHelper: " + anfe.message,
                SeMaintenanceModule.instance
            )
        }
    }
}
