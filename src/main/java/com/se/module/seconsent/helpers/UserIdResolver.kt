package com.se.module.seconsent.helpers

import android.content.Context
import com.se.module.seconsent.exceptions.SEInvalidIdentityTypeException
import com.se.module.seconsent.exceptions.SEMissingUserIDException
import com.se.module.seconstants.userprofile.IdentityTypeValue
import app.consent.service.ConsentModule
import app.logging.Logger
import app.securestore.SecurePrefs

/**
 * Resolves the user ID from multiple fallback sources (explicit param, contact info, guest user ID).
 */
internal object UserIdResolver {

    /**
     * Resolves the user identifier for consent operations by trying multiple sources in order:
     * 1. Explicitly provided [sourceUserId]
     * 2. Contact info from the settings preferences (email or phone based on identity type)
     * 3. Guest user ID
     *
     * @throws SEMissingUserIDException if no user ID source yields a non-empty value.
     */
    @Throws(SEInvalidIdentityTypeException::class, SEMissingUserIDException::class)
    fun resolve(sourceUserId: String?, context: Context): String {
        var userID: String? = sourceUserId
        // An empty source id is treated like null. resolveContactInfo may throw here before the
        // guest id is ever tried.
        userID = userID.takeIf { !it.isNullOrEmpty() } ?: resolveContactInfo(context)
        // The guest id is consulted only when contact info is null or empty.
        userID = userID.takeIf { !it.isNullOrEmpty() } ?: getSettingsValue(context, "seguest_userid")
        if (userID.isNullOrEmpty()) throw SEMissingUserIDException()

        Logger.log("UserIDManagementHelper", userID, ConsentModule.getInstanceOrNull())
        return userID
    }

    /**
     * Reads the raw identity type string from CIAM preferences.
     *
     * @return the identity type string, or null if not set.
     */
    fun getIdentityType(context: Context): String? {
        return SecurePrefs.getString(
            context,
            "ciam_userprofile_preferences",
            "identityType",
            null,
        )
    }

    /**
     * Retrieves a string value from the SDK settings preferences.
     *
     * @param key the settings key to look up.
     * @return the stored value, or null.
     */
    fun getSettingsValue(context: Context, key: String): String? {
        return SecurePrefs.getString(
            context,
            "settings_preferences",
            key,
            null,
        )
    }

    /**
     * Retrieves the contact info (email or phone) based on the stored identity type.
     *
     * @throws SEInvalidIdentityTypeException when the identity type value is unrecognised.
     */
    @Throws(SEInvalidIdentityTypeException::class)
    private fun resolveContactInfo(context: Context): String? {
        val value = getIdentityType(context)
        val identityType = IdentityTypeValue.findByName(value)
        return if (identityType == null) {
            // A stored but unrecognised identity type throws instead of falling back. Only a
            // missing or empty type reaches the email lookup.
            if (!value.isNullOrEmpty()) throw SEInvalidIdentityTypeException(value)
            // With no identity type stored, email is still tried, and an empty email becomes null.
            getSettingsValue(context, "seemail")?.takeIf { it.isNotEmpty() }
        } else {
            when (identityType) {
                // DUAL resolves to email. An empty result is left for resolve's final check.
                IdentityTypeValue.EMAIL, IdentityTypeValue.DUAL -> getSettingsValue(context, "seemail")
                IdentityTypeValue.MOBILE -> getSettingsValue(context, "sephonenumber")
            }
        }
    }
}
