package com.se.module.seidms.model

import com.se.module.seidms.Environments
import com.se.module.seidms.helpers.SEIDMSLog
import org.json.JSONException
import org.json.JSONObject

/*
    Encapsulate the client id and redirect url used by the library and applications

    @param clientId the client Id
    @param redirectUrl the url to which your client will be redirected by the Identity server in the web page it displays
    @param autodiscoveryUrl the specific autodiscovery url for your target environment
    @param redirectUrlProfile the redirect url profile

*/

@Suppress("unused")
class ClientCredential(
        clientId: String,
        redirectUrl: String,
        val redirectUrlProfile: String,
        autodiscoveryUrl: String? = null,
        applicationName: String,
        clientSecret: String?,
        val environment: Int,
        clientAuthenticationType: String? = null)
    : BaseCredential(clientId, redirectUrl, applicationName, clientSecret, clientAuthenticationType ?: "client_secret_post")
{
    /**
     * Raw constructor value, possibly null or empty; read it through autodiscoveryUrl, which
     * substitutes the environment default.
     */
    private val mAutodiscoveryUrl: String? = autodiscoveryUrl

    companion object {

        private const val TAG = "ClientCredential"

        const val AUTO_DISCOVERY_DEV = "https://identity-sit.example/identity/services/apexrest/oidcsilent/autodiscovery"

        const val AUTO_DISCOVERY_PREPROD = "https://secureidentity-preprod.example/identity/services/apexrest/oidcsilent/autodiscovery"

        const val AUTO_DISCOVERY_PROD = "https://secure-identity.example/identity/services/apexrest/oidcsilent/autodiscovery"

        const val AUTO_DISCOVERY_UAT = "https://secureidentity-uat.example/identity/services/apexrest/oidcsilent/autodiscovery"

        private const val FIELD_REDIRECT_URL_PROFILE = "RedirectUrlProfile"

        private const val FIELD_AUTODISCOVERY_URL = "AutodiscoveryUrl"

        private const val FIELD_ENVIRONMENT = "Environment"

        // Revive persisted object
        @Throws(JSONException::class)
        fun fromJson(jsonString: String): ClientCredential {

            // Base fields come from the same JSON string, which is parsed a second time for the
            // fields this class adds.
            val baseCredential = BaseCredential.fromJson(jsonString)
            val json = JSONObject(jsonString)

            // Required: jsonSerialize always writes the resolved URL, so a revived credential
            // keeps that URL even if the environment mapping later changes.
            val autodiscoveryUrl = json.getString(FIELD_AUTODISCOVERY_URL)
            // Optional; a missing profile becomes an empty string, not null.
            val redirectUrlProfile = json.optString(FIELD_REDIRECT_URL_PROFILE)
            val environment = json.getInt(FIELD_ENVIRONMENT)

            return ClientCredential(
                    baseCredential.clientId,
                    baseCredential.redirectUrl,
                    redirectUrlProfile,
                    autodiscoveryUrl,
                    baseCredential.applicationName,
                    baseCredential.clientSecret,
                    environment,
                    baseCredential.clientAuthenticationType)
        }
    }



    /**
     * The autodiscovery URL used by the library for the specified environment
     * Normally this is determined from the environment, but a non-empty autodiscovery url given to the constructor takes precedence
     * @return the autodiscovery url for the specified environment
     */
    val autodiscoveryUrl: String
        get()
        {
            var autodiscoveryUrl : String? = mAutodiscoveryUrl

            if (autodiscoveryUrl.isNullOrEmpty())
            {
                // For example, ENV_PROD gives the prod URL; ENV_DEV and any unlisted value fall
                // back to the dev URL.
                autodiscoveryUrl = when (environment) {
                    Environments.ENV_UAT -> AUTO_DISCOVERY_UAT
                    Environments.ENV_PREPROD -> AUTO_DISCOVERY_PREPROD
                    Environments.ENV_PROD -> AUTO_DISCOVERY_PROD
                    else -> AUTO_DISCOVERY_DEV
                }
            }

            return autodiscoveryUrl
        }

    //region public methods

    // log the passed in ClientCredential parameters
    init {
        // Must stay below mAutodiscoveryUrl: initializers run in declaration order, and the log
        // reads the getter, which would otherwise see null and report the environment default.
        logVerboseInformation()
    }

    /**
     * Produce a serialized representation of this object as a JSONObject
     * @return This object as a JSONObject
     */
    override fun jsonSerialize(): JSONObject {
        val json = super.jsonSerialize()

        try {
            json.put(FIELD_AUTODISCOVERY_URL, autodiscoveryUrl)
            json.put(FIELD_REDIRECT_URL_PROFILE, redirectUrlProfile)
            json.put(FIELD_ENVIRONMENT, environment)
        } catch (ex: JSONException) {
            throw IllegalStateException("Unable to serialize client credential", ex)
        }

        return json
    }


    private fun logVerboseInformation()
    {
        // The secret itself is never logged: it prints as *** when present and as null otherwise.
        SEIDMSLog.debug("""[ClientCredential] clientId=${clientId}
            redirectUri=${redirectUrl}
            redirectUriProfile=${redirectUrlProfile}
            autodiscoveryUrl=${autodiscoveryUrl}
            applicationName=${applicationName}
            environment=${environment}
            clientSecret=${if (clientSecret != null) "***" else null}
            clientAuthenticationType=${clientAuthenticationType}
            """.trimIndent())
    }


    //endregion

}
