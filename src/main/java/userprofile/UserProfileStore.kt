/*
 * Persists identity data through SecurePrefs under two preference names: the profile store
 * receives JSON attributes, cookie settings and SSO tokens, and the settings store keeps five
 * values copied from particular attributes. Attributes arrive through parseIdToken or
 * saveAttributes, which flattens nested JSON, writes each leaf and, for string leaves, calls
 * mirrorToSettings to copy federatedId, classLevel2, classLevel1, email and mobilePhone into the
 * settings keys. clearSettings removes exactly those five settings keys. Every profile write
 * passes "seidms" and true as its last two arguments.
 */
package userprofile

import android.content.Context
import com.se.module.seidms.helpers.IdTokenHelper
import com.se.module.seidms.model.ClientEndpointsConfiguration
import com.se.module.seidms.model.SSOAuthStateToken
import documents.UrlHostParser
import org.json.JSONObject
import app.securestore.SecurePrefs

object UserProfileStore {

    private const val CIAM_USERPROFILE_PREFERENCES = "ciam_userprofile_preferences"
    /**
     * Holds only the values written by mirrorToSettings; clearSettings removes the same five keys
     * by name.
     */
    private const val SETTINGS_PREFERENCES = "settings_preferences"

    /**
     * Profile data is handled before the mirrored settings keys.
     */
    fun clearAll(context: Context) {
        clearUserProfile(context)
        clearSettings(context)
    }

    fun clearUserProfile(context: Context) {
        SecurePrefs.migrate(context, CIAM_USERPROFILE_PREFERENCES, "seidms")
    }

    fun clearSettings(context: Context) {
        SecurePrefs.clearLocked(context, SETTINGS_PREFERENCES, "seuser_id", "seidms")
        SecurePrefs.clearLocked(context, SETTINGS_PREFERENCES, "searea_focus", "seidms")
        SecurePrefs.clearLocked(context, SETTINGS_PREFERENCES, "sebusiness_type", "seidms")
        SecurePrefs.clearLocked(context, SETTINGS_PREFERENCES, "seemail", "seidms")
        SecurePrefs.clearLocked(context, SETTINGS_PREFERENCES, "sephonenumber", "seidms")
    }

    /**
     * Walks a JSON attributes payload recursively, persisting each leaf in the
     * userprofile preferences. Returns a flat map of the stored leaves.
     */
    fun saveAttributes(context: Context, json: JSONObject): Map<String, Any?> {
        // Leaves from every recursion level are merged into this one map with putAll, so a deeper
        // key with the same bare name overwrites an earlier entry, and its preference write
        // happens later too; which one wins depends on the order keys() yields.
        val result = mutableMapOf<String, Any?>()
        for (key in json.keys()) {
            when (val value = json[key]) {
                is JSONObject -> result.putAll(saveAttributes(context, value))
                is String -> {
                    SecurePrefs.putString(
                        context,
                        CIAM_USERPROFILE_PREFERENCES,
                        key,
                        value,
                        "seidms",
                        true
                    )
                    // Only string leaves and the fallback branch are mirrored; Boolean and numeric
                    // leaves reach the profile store alone.
                    mirrorToSettings(context, key, value)
                    result[key] = value
                }

                is Boolean -> {
                    SecurePrefs.putBoolean(
                        context,
                        CIAM_USERPROFILE_PREFERENCES,
                        key,
                        value,
                        "seidms",
                        true
                    )
                    result[key] = value
                }

                is Int -> {
                    // Int, Long and Float leaves use the matching typed put, and the returned map
                    // keeps the same boxed value.
                    SecurePrefs.putInt(
                        context,
                        CIAM_USERPROFILE_PREFERENCES,
                        key,
                        value,
                        "seidms",
                        true
                    )
                    result[key] = value
                }

                is Long -> {
                    SecurePrefs.putLong(
                        context,
                        CIAM_USERPROFILE_PREFERENCES,
                        key,
                        value,
                        "seidms",
                        true
                    )
                    result[key] = value
                }

                is Float -> {
                    SecurePrefs.putFloat(
                        context,
                        CIAM_USERPROFILE_PREFERENCES,
                        key,
                        value,
                        "seidms",
                        true
                    )
                    result[key] = value
                }

                is Double -> {
                    // The preference holds the nearest Float while the returned map keeps the
                    // original Double, so digits past about seven significant ones exist only in
                    // the map.
                    SecurePrefs.putFloat(
                        context,
                        CIAM_USERPROFILE_PREFERENCES,
                        key,
                        value.toFloat(),
                        "seidms",
                        true
                    )
                    result[key] = value
                }

                else -> {
                    // JSONObject.NULL and other non-primitive types are
                    // stored as their string representation. JSONObject.NULL becomes null.
                    val stringValue = if (value == JSONObject.NULL) null else value.toString()
                    // A JSONArray leaf lands here and is not walked: its toString text, such as
                    // "[1,2]", is stored and mirrored as one string.
                    SecurePrefs.putString(
                        context,
                        CIAM_USERPROFILE_PREFERENCES,
                        key,
                        stringValue,
                        "seidms",
                        true
                    )
                    mirrorToSettings(context, key, stringValue)
                    result[key] = stringValue
                }
            }
        }
        // Keys are bare leaf names; a nested object contributes no entry of its own, only its
        // leaves.
        return result
    }

    /**
     * Copies the known profile attributes into the settings preferences.
     */
    fun mirrorToSettings(context: Context, ciamKey: String, value: String?) {
        when (ciamKey) {
            "federatedId" -> SecurePrefs.putString(context, SETTINGS_PREFERENCES, "seuser_id", value)
            "classLevel2" -> SecurePrefs.putString(context, SETTINGS_PREFERENCES, "searea_focus", value)
            "classLevel1" -> SecurePrefs.putString(context, SETTINGS_PREFERENCES, "sebusiness_type", value)
            "email" -> SecurePrefs.putString(context, SETTINGS_PREFERENCES, "seemail", value?.lowercase())
            "mobilePhone" -> SecurePrefs.putString(context, SETTINGS_PREFERENCES, "sephonenumber", value?.lowercase())
        }
    }

    /**
     * Persists the cookie configuration. `cookieDomain` is derived from the
     * authorization endpoint host.
     */
    fun saveCookieConfig(
        context: Context,
        endpointsConfiguration: ClientEndpointsConfiguration,
        path: String,
        cookieVersion: Int,
        cookieSecure: Boolean
    ) {
        SecurePrefs.putString(
            context,
            CIAM_USERPROFILE_PREFERENCES,
            "ciamCookieDomain",
            UrlHostParser.extractHost(endpointsConfiguration.authorizationEndpoint),
            "seidms",
            true
        )
        SecurePrefs.putString(
            context,
            CIAM_USERPROFILE_PREFERENCES,
            "ciamCookiePath",
            path,
            "seidms",
            true
        )
        SecurePrefs.putBoolean(
            context,
            CIAM_USERPROFILE_PREFERENCES,
            "ciamCookieSecure",
            cookieSecure,
            "seidms",
            true
        )
        SecurePrefs.putInt(
            context,
            CIAM_USERPROFILE_PREFERENCES,
            "ciamCookieVersion",
            cookieVersion,
            "seidms",
            true
        )
        // The cookie name depends only on isChina and is written last, after domain, path, secure
        // flag and version.
        val cookieName = if (endpointsConfiguration.isChina) "iPlanetDirectoryPro" else "sid"
        SecurePrefs.putString(
            context,
            CIAM_USERPROFILE_PREFERENCES,
            "ciamCookieName",
            cookieName,
            "seidms",
            true
        )
    }

    /**
     * Decodes custom attributes from the id token and writes the decoded
     * key/value pairs into `ciam_userprofile_preferences`. Returns the
     * stored attributes.
     */
    fun parseIdToken(idToken: String, context: Context): Map<String, Any?> {
        // Token claims take the same flatten, store and mirror path as any other JSON, so an email
        // claim also updates the settings copy.
        val decoded = IdTokenHelper.decodeCustomAttributesFromIDToken(idToken)
        return saveAttributes(context, decoded)
    }

    /**
     * Persists the SSO token fields.
     */
    fun saveTokens(context: Context, ssoAuthStateToken: SSOAuthStateToken) {
        // The three tokens are stored under keys of the same names, bypassing saveAttributes, so
        // none of them is mirrored into the settings store.
        SecurePrefs.putString(
            context,
            CIAM_USERPROFILE_PREFERENCES,
            "idToken",
            ssoAuthStateToken.idToken,
            "seidms",
            true
        )
        SecurePrefs.putString(
            context,
            CIAM_USERPROFILE_PREFERENCES,
            "accessToken",
            ssoAuthStateToken.accessToken,
            "seidms",
            true
        )
        SecurePrefs.putString(
            context,
            CIAM_USERPROFILE_PREFERENCES,
            "refreshToken",
            ssoAuthStateToken.refreshToken,
            "seidms",
            true
        )
    }
}
