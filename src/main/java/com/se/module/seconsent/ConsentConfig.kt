/*
 * Serializable holder for the consent API key and three endpoint URLs, built from a base URL and
 * the preference-center and collection-point ids. The token is not stored; every read of authToken
 * asks TokenHelper for it.
 */
package com.se.module.seconsent

import com.se.module.seconsent.helpers.TokenHelper
import java.io.Serializable
import java.net.URL

/**
 * The private no-arg constructor means the lateinit fields are set only through the public
 * constructor.
 */
class ConsentConfig private constructor() : Serializable {
    lateinit var preferenceURL: String
    lateinit var getTokenURL: String
    lateinit var collectionPointsUrl: String
    lateinit var apiKey: String

    constructor(
        apiKey: String,
        baseApiUrl: String,
        preferenceCenterId:String,
        collectionPointId: String
    ) : this() {
        // The round trip through URI normalize collapses dot segments such as /./ and /../. A
        // malformed base makes URL throw, and characters that are illegal in a URI make toURI
        // throw, so construction fails rather than storing a bad URL.
        preferenceURL = URL("$baseApiUrl/v2/reference-data/vendor-api/consent-manager/preferencecenters/$preferenceCenterId")
            .toURI().normalize().toURL().toString()

        getTokenURL = URL("$baseApiUrl/v2/reference-data/vendor-api/consent-manager/collectionpoints/$collectionPointId/token")
            .toURI().normalize().toURL().toString()

        collectionPointsUrl =
            URL("$baseApiUrl/v2/reference-data/vendor-api/consent-manager/consentreceipts")
                .toURI().normalize().toURL().toString()

        this.apiKey = apiKey
    }

    /**
     * A getter-only property has no backing field, so the serialized config carries no token.
     */
    val authToken : String
        get() = TokenHelper.getToken(this)
}
