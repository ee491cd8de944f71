package app.auth.apigee.model

import com.google.gson.annotations.SerializedName

/**
 * Answer of the gateway's /token endpoint.
 */
data class ApigeeTokenResponse(@SerializedName("access_token") val accessToken: String?)
