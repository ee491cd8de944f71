/*
 * Turns each Acceptance into JSON with Gson and keeps it in one private preferences file, one
 * entry per feature. Both calls reach the preferences through the terms of use module's context,
 * so they depend on the module existing. Without it, saving does nothing and reading returns null,
 * as does a key never saved.
 */
package storage

import android.content.Context
import app.termsofuse.Acceptance
import app.termsofuse.TermsOfUseModule
import com.google.gson.Gson

/**
 * Keeps the last acceptance of the general terms of use (feature name null) and of each feature,
 * in the app's preferences, so it outlives the process.
 */
object TermsStorage {

    private const val PREFERENCES = "setermsofuse_acceptances"

    fun saveAcceptance(featureName: String?, acceptance: Acceptance) {
        val context = TermsOfUseModule.getInstance()?.context ?: return
        // apply writes to disk in the background, but a following getAcceptance already sees the
        // value, because SharedPreferences updates its in-memory copy first.
        preferences(context).edit().putString(keyOf(featureName), Gson().toJson(acceptance)).apply()
    }

    fun getAcceptance(featureName: String?): Acceptance? {
        val context = TermsOfUseModule.getInstance()?.context ?: return null
        val json = preferences(context).getString(keyOf(featureName), null) ?: return null
        return Gson().fromJson(json, Acceptance::class.java)
    }

    /**
     * Example: null gives "general" and "alerts" gives "feature_alerts". A feature named general
     * gets "feature_general", so it stays apart from the general terms.
     */
    private fun keyOf(featureName: String?) = if (featureName == null) "general" else "feature_$featureName"

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
