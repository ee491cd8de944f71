/*
 * Holds a client's id, redirect URL, application name, optional secret and authentication type,
 * and converts them to and from JSON. jsonSerialize writes each property under a fixed key and
 * fromJson reads those same keys back, so the two must change together. Subclasses can add keys by
 * overriding jsonSerialize, but fromJson always builds a plain BaseCredential.
 */
package com.se.module.seidms.model

import org.json.JSONException
import org.json.JSONObject

// Encapsulate the client id, redirect url and client secret used by the library and applications

open class BaseCredential (
        val clientId: String,
        val redirectUrl: String,
        val applicationName: String,
        val clientSecret: String?,
        val clientAuthenticationType: String = "client_secret_post")
{
    //region public methods

    /**
     * Produce a serialized representation of this object as a JSONObject.
     * @return This object as a JSONObject
     */
    open fun jsonSerialize(): JSONObject {
        val json = JSONObject()

        try {
            json.put(FIELD_CLIENT_ID, clientId)
            json.put(FIELD_REDIRECT_URL, redirectUrl)
            json.put(FIELD_APPLICATION_NAME, applicationName)
            // With org.json, putting a null value removes the key, so a missing secret leaves no
            // ClientSecret entry at all.
            json.put(FIELD_CLIENT_SECRET, clientSecret)
            json.put(FIELD_CLIENT_AUTHENTICATION, clientAuthenticationType)
        } catch (ex: JSONException) {
            // Turns the checked JSONException into an unchecked error, so callers of jsonSerialize
            // need not handle it.
            throw IllegalStateException("Unable to serialize client credential", ex)
        }

        return json
    }

    override fun toString(): String {
        return jsonSerialize().toString()
    }

    //endregion

    //region factory companion

    companion object {

        private const val FIELD_CLIENT_ID = "ClientId"

        private const val FIELD_REDIRECT_URL = "RedirectUrl"

        private const val FIELD_APPLICATION_NAME = "ApplicationName"

        private const val FIELD_CLIENT_SECRET = "ClientSecret"

        private const val FIELD_CLIENT_AUTHENTICATION = "ClientAuthenticationType"


        // Revive persisted object
        @Throws(JSONException::class)
        fun fromJson(jsonString: String): BaseCredential
        {
            val json = JSONObject(jsonString)

            val clientId = json.getString(FIELD_CLIENT_ID)
            val redirectUrl = json.getString(FIELD_REDIRECT_URL)
            val applicationName = json.getString(FIELD_APPLICATION_NAME)
            // The key is absent when the secret was null at serialization, so has() lets the null
            // come back instead of an exception.
            val clientSecret = if (json.has(FIELD_CLIENT_SECRET)) json.getString(FIELD_CLIENT_SECRET) else null
            // getString throws when the key is missing, so JSON without this key fails here rather
            // than falling back to the constructor's default.
            val clientAuthenticationType = json.getString(FIELD_CLIENT_AUTHENTICATION)

            return BaseCredential(
                    clientId,
                    redirectUrl,
                    applicationName,
                    clientSecret,
                    clientAuthenticationType)
        }
    }

    //endregion

}
