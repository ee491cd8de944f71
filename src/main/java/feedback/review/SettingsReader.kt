/*
 * Reads user and settings values for survey parameters. Stored values come from SecurePrefs, and
 * each stored lookup falls back to an empty string when the key is absent or the store returns
 * null.
 */
package feedback.review

import android.content.Context
import app.securestore.SecurePrefs
import com.se.module.sefeedback.SEFeedbackModule

internal object SettingsReader {

    fun getSearchArea(context: Context): String {
        return SecurePrefs.getString(context, "settings_preferences", "searea_focus", "") ?: ""
    }

    fun getClassLevel(context: Context): String {
        return SecurePrefs.getString(context, "ciam_userprofile_preferences", "classLevel1", "") ?: ""
    }

    fun getFederatedId(context: Context): String {
        return SecurePrefs.getString(context, "ciam_userprofile_preferences", "federatedId", "") ?: ""
    }

    fun getLocaleCode(): String {
        val module = SEFeedbackModule
        // Joins the module's language and country with a hyphen; for example, en and US give
        // en-US.
        return module.language + "-" + module.country
    }

    fun getLoggedInUserLabel(context: Context): String {
        // Derived only from the federated ID: an empty or missing ID counts as not logged in.
        return if (getFederatedId(context).isEmpty()) "No" else "Yes"
    }

}
