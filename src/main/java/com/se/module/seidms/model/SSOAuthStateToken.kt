package com.se.module.seidms.model

import android.content.Intent
import android.os.Bundle
import com.se.module.seidms.exception.SSOServiceException
import java.io.Serializable
import kotlin.Result

/**
 * Token data given after successfully authenticating
 * @property accessToken (mandatory) the OIDC access token received from the identity server.
 * @property idToken (optional) the id token, if one was issued.
 * @property refreshToken (optional) the refresh token, if one was issued.
 */
@Suppress("unused")
data class SSOAuthStateToken(
        /**
         * the OIDC access token received from the identity server.
         * - Mandatory
         */
        val accessToken: String,

        /**
         * the id token, if one was issued.
         * - Optional
         */
        val idToken: String?,

        /**
         * the refresh token, if one was issued.
         * - Optional
         */
        val refreshToken: String?) : Serializable
{
    //region factory companion

    companion object {

        /**
         * Transforms the given serializable bundle into a SSOAuthStateToken
         *
         * @param bundle This must contain a Serializable Result with key "ARG_AUTH_STATE"
         * @return the wrapped SSOAuthStateToken, or the corresponding exception
         */
        @Suppress("unused")
        fun fromBundle(bundle: Bundle): Result<SSOAuthStateToken> {
            return try {
                // A missing key and a value that is not a Result both lead to the failure below.
                // Because of type erasure, the cast checks only the Result wrapper, not the
                // SSOAuthStateToken inside.
                val serializable = bundle.getSerializable("ARG_AUTH_STATE")

                (serializable as? Result<SSOAuthStateToken>) ?: run {
                    Result.failure(SSOServiceException.createGeneralError("Bundle contains null SSOAuthStateToken result", null))
                }
            }
            catch (ex: Exception) {
                // Any exception from the lookup becomes a failed Result, so this method never
                // throws.
                Result.failure(SSOServiceException.fromThrowable(ex))
            }
        }


        /**
         * Transforms the given Intent into a SSOAuthStateToken
         *
         * @param intent This must contain a Serializable Result with key "ARG_AUTH_STATE"
         * @return the wrapped SSOAuthStateToken, or the corresponding exception
         */
        fun fromIntent(intent: Intent?): Result<SSOAuthStateToken> {

            // Same rules as fromBundle; a null intent is also reported as a failed Result rather
            // than thrown.
            return intent?.let {

                try {
                    val serializableExtra = it.getSerializableExtra("ARG_AUTH_STATE")

                    (serializableExtra as? Result<SSOAuthStateToken>) ?: run {
                        Result.failure(SSOServiceException.createGeneralError("Intent contains null SSOAuthStateToken result", null))
                    }

                }
                catch (ex: Exception) {
                    Result.failure(SSOServiceException.fromThrowable(ex))
                }

            } ?: run {
                Result.failure(SSOServiceException.createGeneralError("Intent is null", null))
            }
        }
    }

    //endregion
}
