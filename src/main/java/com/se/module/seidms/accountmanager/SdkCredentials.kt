/*
 * Builds the shared SDK client's credentials from an environment index and a region flag.
 */
package com.se.module.seidms.accountmanager

import com.se.module.seidms.model.BaseCredential

/**
 * The client that the sign-in SDK of every app on the device shares, one per environment and
 * region. After a login its session is saved in the account too, so that a sibling app can run SSO
 * from it. Settings of the identity provider, with plain values.
 */
object SdkCredentials {
    private val CLIENT_IDS = arrayOf("seidms-sdk-dev", "seidms-sdk-uat", "seidms-sdk-preprod", "seidms-sdk")
    private const val REDIRECT_URL = "com.se.eeo:/seidms-sdk"
    private const val APPLICATION_NAME = "seidms-sdk"

    fun getClientCredentials(environment: Int, isChina: Boolean): BaseCredential {
        // getOrElse falls back to the first id for any index outside 0..3, negatives included;
        // e.g. environment 3 with isChina gives "seidms-sdk-cn", environment 9 gives
        // "seidms-sdk-dev".
        val clientId = CLIENT_IDS.getOrElse(environment) { CLIENT_IDS[0] }
        return BaseCredential(if (isChina) "$clientId-cn" else clientId, REDIRECT_URL, APPLICATION_NAME, null)
    }
}
