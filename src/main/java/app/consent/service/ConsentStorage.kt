package app.consent.service

import app.securestore.SecurePrefs
import android.content.Context
import com.google.gson.Gson
import com.se.module.seconsent.models.ConsentData
import com.se.module.semodulemanager.bus.SEBus
import app.bus.BusMessage

/**
 * Manages storage and retrieval of consent-related data including purposes and the first-login flag.
 *
 * This class handles persisting consent data to shared preferences and provides
 * methods to retrieve stored consent information.
 *
 * @property context Android application context used for accessing shared preferences
 */
class ConsentStorage(private val context: Context) {

    /**
     * Retrieves the stored list of purposes associated with the user's consent.
     *
     * @return [ConsentData] object containing the stored purposes, or `null` if no data exists.
     */
    fun getPurposeList(): ConsentData? {
        // Returns null when nothing has been saved under this key; otherwise the stored JSON is
        // parsed back into ConsentData.
        val jsonData = SecurePrefs.getString(context, PREFS_NAME, KEY_PURPOSE_LIST, null)
        return jsonData?.let { Gson().fromJson(it, ConsentData::class.java) }
    }

    /**
     * Checks if this is the first time the user is logging in to grant consent.
     *
     * @return `true` if this is the first login, `false` otherwise.
     */
    fun isFirstLoggedIn(): Boolean {
        // Defaults to true when the key is absent, so a fresh install or a call to
        // clearPreferences counts as a first login again.
        return SecurePrefs.getBoolean(context, PREFS_NAME, KEY_IS_FIRST_LOGGED_IN_CONSENT, true)
    }

    /**
     * Clears all saved preferences associated with consent data.
     *
     * Removes all entries from both the consent preferences and the stored consent preferences.
     */
    fun clearPreferences() {
        // Both stores are wiped because stored consent is kept under the legacy name while the
        // purpose list and first-login flag are kept under PREFS_NAME.
        SecurePrefs.migrate(context, PREFS_NAME)
        SecurePrefs.migrate(context, PREFS_NAME_LEGACY)
    }

    /**
     * Saves the user's purpose list to storage.
     *
     * @param userPurposes The user's consent purposes and preferences.
     */
    fun savePurposeList(userPurposes: ConsentData) {
        SecurePrefs.putString(context, PREFS_NAME, KEY_PURPOSE_LIST, Gson().toJson(userPurposes))
    }

    /**
     * Saves the selected stored consent details to shared preferences and publishes an update message.
     *
     * @param sePurposes The list of stored purposes.
     */
    fun saveStoredConsent(sePurposes: List<*>) {
        // The JSON string is serialized once, then both written and published, so subscribers
        // receive exactly the value that was saved.
        val json = Gson().toJson(sePurposes)
        SecurePrefs.putString(context, PREFS_NAME_LEGACY, KEY_STORED_CONSENT, json)
        // Publish via SEBus for module communication
        SEBus.sendMessage(
            BusMessage(
                "seconsent.storedconsents.changed",
                mutableMapOf<String, Any?>(KEY_STORED_CONSENT to json),
            ),
        )
    }

    /**
     * Sets the flag for the first login consent state in the shared preferences.
     *
     * @param isFirstLoggedIn `true` if the user is logging in for the first time, `false` otherwise.
     */
    fun setFirstLoggedIn(isFirstLoggedIn: Boolean) {
        SecurePrefs.putBoolean(context, PREFS_NAME, KEY_IS_FIRST_LOGGED_IN_CONSENT, isFirstLoggedIn)
    }

    /**
     * KEY_STORED_CONSENT lives in PREFS_NAME_LEGACY; the other keys live in PREFS_NAME.
     */
    companion object {
        private const val PREFS_NAME = "consent_prefs"
        private const val PREFS_NAME_LEGACY = "seconsent_preferences"
        private const val KEY_PURPOSE_LIST = "PURPOSE_LIST"
        private const val KEY_IS_FIRST_LOGGED_IN_CONSENT = "IS_FIRST_LOGGED_IN_CONSENT"
        private const val KEY_STORED_CONSENT = "stored_consent"
    }
}
