package app.auth.apigee.model

import com.google.gson.annotations.SerializedName

/**
 * Error body of the gateway's /token endpoint.
 */
data class ApigeeErrorResponse(
    @SerializedName("error") val error: String?,
    @SerializedName("error_description") val errorDescription: String?
)
