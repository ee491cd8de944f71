/*
 * Holds the third-party list in memory for the licences viewer. saveLicensesJson parses a JSON
 * array with Gson, and updateLicenses replaces the list directly; both drop null entries.
 * getThirdPartyLicenses returns whichever list was set last. showLicenses only starts the list
 * screen.
 */
package com.se.module.selicensesviewer.services

import android.app.Activity
import android.content.Intent
import app.licenses.LicensesViewer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.se.module.selicensesviewer.activities.SELicensesListActivity
import com.se.module.selicensesviewer.models.ThirdParty

/**
 * Keeps the third parties in memory. The Android list is the JSON array of the Gradle licence
 * report (open_source_licenses.json); entries without a project name are dropped.
 */
class GradleLicensesViewerService : LicensesViewer {

    /**
     * Null until saveLicensesJson or updateLicenses runs, so getThirdPartyLicenses returns null
     * before then.
     */
    private var thirdParties: List<ThirdParty>? = null

    override fun getThirdPartyLicenses(): List<ThirdParty>? = thirdParties

    override fun saveLicensesJson(jsonString: String) {
        // The TypeToken keeps the generic element type at run time, so Gson builds ThirdParty
        // objects rather than maps.
        val type = object : TypeToken<ArrayList<ThirdParty?>>() {}.type
        thirdParties = Gson().fromJson<ArrayList<ThirdParty?>>(jsonString, type)
            .filterNotNull()
            .filter { (it.name as String?) != null }
    }

    override fun updateLicenses(licenses: List<ThirdParty?>?) {
        // A null list stays null rather than becoming empty; unlike saveLicensesJson, entries
        // without a name are kept.
        thirdParties = licenses?.filterNotNull()
    }

    override fun showLicenses(activity: Activity) {
        activity.startActivity(Intent(activity, SELicensesListActivity::class.java))
    }
}
