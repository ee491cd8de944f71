/*
 * Turns a client secret and an authentication type name into an AppAuth ClientAuthentication,
 * which the token refresh request uses.
 */
package com.se.module.seidms.accountmanager

import androidx.annotation.StringDef
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.ClientSecretBasic
import net.openid.appauth.ClientSecretPost
import net.openid.appauth.NoClientAuthentication

object SSOClientAuthentication {
    const val CLIENT_SECRET_BASIC = "client_secret_basic"

    const val CLIENT_SECRET_POST = "client_secret_post"

    /**
     * Creates ClientAuthentication.
     *
     * @param clientSecret               Client secret.
     * @param clientAuthenticationType   Client Authentication Type: ["client_secret_basic"] or ["client_secret_post"]
     *
     * @return [ClientAuthentication] which should be used as client authentication.
     */
    fun getClientAuthentication(clientSecret: String?, @ClientAuthenticationType clientAuthenticationType: String?): ClientAuthentication {
        // A null or empty secret gives no client authentication, whatever type is requested.
        if (clientSecret.isNullOrEmpty()) {
            return NoClientAuthentication.INSTANCE
        }

        // Matching is exact and case-sensitive, so "CLIENT_SECRET_BASIC" or null falls to else and
        // no credentials are sent even when a secret exists.
        return when (clientAuthenticationType) {
            CLIENT_SECRET_BASIC -> ClientSecretBasic(clientSecret)
            CLIENT_SECRET_POST -> ClientSecretPost(clientSecret)
            else -> NoClientAuthentication.INSTANCE
        }
    }

    /**
     * With source retention, lint checks that string arguments match the two constants, and the
     * annotation is not kept at runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(
        CLIENT_SECRET_BASIC,
        CLIENT_SECRET_POST
    )
    annotation class ClientAuthenticationType
}
