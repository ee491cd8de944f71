/*
 * Reports screen changes and user actions of the maintenance-information flow to Analytics,
 * passing SeMaintenanceModule.instance with each call. Every action helper builds a Bundle whose
 * "type" string names the action and hands it to trackAction. trackAction logs all actions under
 * one event name, so "type" alone tells them apart. Screens are reported by the fixed text of a
 * ScreenName entry.
 */
package com.se.module.semaintenanceinformation.helpers

import android.app.Activity
import android.os.Bundle
import app.analytics.Analytics
import app.maintenance.SeMaintenanceModule

object AnalyticsHelper {

    internal fun trackScreen(activity: Activity, screenName: ScreenName) {
        Analytics.logScreenChange(activity, screenName.value, SeMaintenanceModule.instance)
    }

    internal fun trackAction(bundle: Bundle) {
        Analytics.logEvent("semaintenanceinformation", "semaintenanceinformation_action", bundle,
            SeMaintenanceModule.instance
        )
    }

    internal fun trackDecommission(isForced: Boolean) {
        val bundle = Bundle()
        bundle.putString("type", "Decommission")
        // The flag is sent as the text True or False rather than as a Boolean.
        bundle.putString("forced", if (isForced) "True" else "False")
        trackAction(bundle)
    }

    internal fun trackUpdateNow(isForced: Boolean) {
        val bundle = Bundle()
        bundle.putString("type", "Update Now")
        bundle.putString("forced", if (isForced) "True" else "False")
        trackAction(bundle)
    }


    /**
     * Unlike the other two actions, this bundle carries no forced key.
     */
    internal fun trackMaintenanceProceed() {
        val bundle = Bundle()
        bundle.putString("type", "Maintenance proceed")
        trackAction(bundle)
    }

    /**
     * Screen names reported to analytics
     * @property value String
     */
    enum class ScreenName(val value: String) {
        Update("SEMaintenanceInformation Update"),
        ForceUpdate("SEMaintenanceInformation Force Update"),
        Decommission("SEMaintenanceInformation Decommission"),
        ForceDecommission("SEMaintenanceInformation Force Decommission"),
        Maintenance("SEMaintenanceInformation Maintenance"),
        FullMaintenance("SEMaintenanceInformation Full Maintenance")
    }
}
