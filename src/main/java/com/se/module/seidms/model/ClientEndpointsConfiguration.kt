package com.se.module.seidms.model

import com.se.module.seidms.CookieConsentOption
import com.se.module.seidms.Environments
import com.se.module.seidms.ManageIdentityType
import org.json.JSONException
import org.json.JSONObject

class ClientEndpointsConfiguration(val authority: String,
                                            val authorizationEndpoint: String,
                                            val revokeEndpoint: String,
                                            val tokenEndpoint: String,
                                            val userInfoEndpoint: String,
                                            val isChina: Boolean,
                                            val environment: Int)
{
    companion object {

        private const val FIELD_AUTHORITY = "Authority"
        private const val FIELD_AUTHORIZATION = "AuthorizationEndpoint"
        /**
         * Written by jsonSerialize with the same value as AuthorizationEndpoint; fromJson never
         * reads it.
         */
        private const val FIELD_AUTHORIZATION_FOR_APP = "AuthorizationEndpointForApp"
        private const val FIELD_REVOKE = "RevokeEndpoint"
        private const val FIELD_TOKEN = "TokenEndpoint"
        private const val FIELD_USER_INFO = "UserInfoEndpoint"
        private const val FIELD_IS_CHINA = "IsChina"
        private const val FIELD_ENVIRONMENT = "Environment"


        // Revive persisted object
        @Throws(JSONException::class)
        fun fromJson(jsonString: String?): ClientEndpointsConfiguration {

            // Null and empty input both fail as JSONException, so callers handle a single
            // exception type.
            if (jsonString == null) {
                throw JSONException("Endpoint json is null")
            }

            if (jsonString.isEmpty()) {
                throw JSONException("Endpoint json is empty")
            }

            val json = JSONObject(jsonString)

            val userInfoEndpoint = json.getString(FIELD_USER_INFO)
            val tokenEndpoint = json.getString(FIELD_TOKEN)
            val revokeEndpoint = json.getString(FIELD_REVOKE)
            val authorizationEndpoint = json.getString(FIELD_AUTHORIZATION)
            val authority = json.getString(FIELD_AUTHORITY)
            val isChina = json.getBoolean(FIELD_IS_CHINA)
            // Environment is optional; when the key is absent it reads as ENV_DEV.
            val environment = if (json.has(FIELD_ENVIRONMENT))
                                    json.getInt(FIELD_ENVIRONMENT)
                              else
                                    Environments.ENV_DEV

            return ClientEndpointsConfiguration(
                    authority,
                    authorizationEndpoint,
                    revokeEndpoint,
                    tokenEndpoint,
                    userInfoEndpoint,
                    isChina,
                    environment)
        }
    }


    /**
     * Produce a serialized representation of this object as a JSONObject.
     * @return This object as a JSONObject
     */
    fun jsonSerialize(): JSONObject {
        val json = JSONObject()

        try {
            json.put(FIELD_USER_INFO, userInfoEndpoint)
            json.put(FIELD_TOKEN, tokenEndpoint)
            json.put(FIELD_REVOKE, revokeEndpoint)
            json.put(FIELD_AUTHORIZATION, authorizationEndpoint)
            json.put(FIELD_AUTHORIZATION_FOR_APP, authorizationEndpoint)
            json.put(FIELD_AUTHORITY, authority)
            json.put(FIELD_IS_CHINA, isChina)
            json.put(FIELD_ENVIRONMENT, environment)

        } catch (ex: JSONException) {
            throw IllegalStateException("Unable to serialize authorization request", ex)
        }

        return json
    }


    /**
     * Get the revocation URL for the given access token
     * @param accessToken the access token which is to be revoked
     * @return the full revocation URL
     */
    fun getRevokeTokenEndpoint(accessToken: String): String {
        return revokeEndpoint + "?token=" + accessToken
    }


    /**
     * Get the User Profile completion url based on the current application name
     * @param appName the current application name
     * @return the URL to be used to complete the User Profile
     */
    fun getUserProfileCompletionUrl(appName: String): String
    {
        val path = String.format("identity/profilevalidationwork?%s",
                         addCommonQueryParams(appName))

        return "$authority/$path"
    }


    /**
     * Get the User Profile url based on the current application name
     * @param appName the current application name
     * @return the URL to be used to display the User Profile
     */
    fun getUserProfileUrl(appName: String): String
    {
        val path = String.format("identity/UserProfile?%s",
                         addCommonQueryParams(appName))

        return "$authority/$path"
    }


    /**
     * Get the Logout URL based on the current application name and other parameters.
     * @param redirectUrl the complete URL to redirect to after logout is performed in the identity webpage
     * @param appName the current application name
     * @return The logout url based on the current application name and other parameters
     */
    fun getLogoutUrl(redirectUrl: String, appName: String): String
    {
        // redirectUrl is inserted as given, and the trailing & lets the common parameters follow
        // directly.
        val path = String.format("identity/VFP_IDMS_IDPSloInit?post_logout_redirect_uri=%s&",
                         redirectUrl)

        return "$authority/$path${addCommonQueryParams(appName)}"
    }


    /**
     * Get the manage identity URL based on the current application name for the specified identity type
     * @param appName the current application name
     * @param identityType which identity specifically you are trying to manage
     * @param verifyOnly added as the verifyOnly query parameter when not null
     * @param cancelLink added as the cancelLink query parameter when not null
     * @return the manage identity url to be used in a web view
     */
    fun getManageIdentityUrl(appName: String, identityType: ManageIdentityType, verifyOnly: Boolean?, cancelLink: Boolean?): String
    {
        // Each optional parameter carries its own trailing &, so a null one leaves no gap; e.g.
        // verifyOnly true and cancelLink null give identityType=X&verifyOnly=true&app=...
        val path = String.format("identity/manageidentity?identityType=%s&%s%s%s",
                         identityType.value,
                         verifyOnly?.let { "verifyOnly=$verifyOnly&" } ?: "",
                         cancelLink?.let { "cancelLink=$cancelLink&" } ?: "",
                         addCommonQueryParams(appName))

        return "$authority/$path"
    }


    /**
     * Always placed last in every URL, which is why it has no trailing &. Cookie consent is
     * disabled whatever the app name.
     */
    private fun addCommonQueryParams(appName: String): String
    {
        return "app=$appName&cookieConsent=${CookieConsentOption.DisableCookie.value}"
    }

}
