/*
 * Reads claims from the payload of a JWT ID token. decodeIDToken Base64url-decodes the second
 * dot-separated segment into a JSONObject. The public getters then read fields from its
 * custom_attributes object, so a token without that object or without a requested field makes them
 * throw JSONException.
 */
package com.se.module.seidms.helpers

import android.util.Base64
import org.json.JSONException
import org.json.JSONObject

object IdTokenHelper {
    private const val CUSTOM_ATTRIBUTES_KEY = "custom_attributes"

    @Throws(JSONException::class)
    private fun decodeIDToken(idToken: String?): JSONObject {
        val idTokenJsonString = if (idToken != null) {
            // For a token "h.p.s", split[1] is "p", the payload; a token with no dot has no second
            // element, and indexing it throws.
            val split = idToken.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()
            String(Base64.decode(split[1], Base64.URL_SAFE))
        } else ""
        return JSONObject(idTokenJsonString)
    }

    fun decodeCustomAttributesFromIDToken(idToken: String): JSONObject {
        return decodeIDToken(idToken).getJSONObject(CUSTOM_ATTRIBUTES_KEY)
    }

    @Throws(JSONException::class)
    fun getDisplayName(idToken: String): String {
        val customAttributes = decodeCustomAttributesFromIDToken(idToken)

        return customAttributes.getString("email")
    }

    @Throws(JSONException::class)
    fun getFederatedId(idToken: String): String? {
        var federatedId: String? = null
        val jsonToken = decodeIDToken(idToken)

        val customAttributes = jsonToken.getJSONObject(CUSTOM_ATTRIBUTES_KEY)

        // Checked in order: federatedId, then FederatedId inside custom_attributes, then
        // FederatedId at the top level of the payload. The first match wins, and no match gives
        // null.
        when {
            customAttributes.has("federatedId") -> {
                federatedId = customAttributes.getString("federatedId")
            }

            customAttributes.has("FederatedId") -> {
                federatedId = customAttributes.getString("FederatedId")
            }

            jsonToken.has("FederatedId") -> {
                federatedId = jsonToken.getString("FederatedId")
            }
        }

        return federatedId
    }

    @Throws(JSONException::class)
    fun getFirstNameFrom(idToken: String): String {
        val customAttributes = decodeCustomAttributesFromIDToken(idToken)

        return customAttributes.getString("firstName")
    }

    @Throws(JSONException::class)
    fun getFullName(idToken: String): String {
        val customAttributes = decodeCustomAttributesFromIDToken(idToken)

        // Joins the two names with one space, so firstName "A" and lastName "B" give "A B".
        return customAttributes.getString("firstName") + " " + customAttributes.getString("lastName")
    }
}
