package app.auth.apigee.model

/**
 * Client of the API gateway (apigeeConfig of initializeWithCredentials): apiKey, apiSecret and
 * baseApiUrl.
 */
data class ApigeeCredentials(val clientId: String, val clientSecret: String, val baseUrl: String)
