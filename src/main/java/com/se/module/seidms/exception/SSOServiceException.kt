/*
 * Carries an integer error category with the message and cause of SSO failures, so callers can
 * branch on the kind of failure. Companion factories build each category and convert a Throwable
 * or an AppAuth AuthorizationException into this type. getTypeName and toString turn the code into
 * a readable label. UnauthorizedHolder keeps one shared general-error instance for the
 * not-authorized case.
 */
package com.se.module.seidms.exception

import net.openid.appauth.AuthorizationException

open class SSOServiceException(
    private val type: Int,
    errorDescription: String?,
    rootCause: Throwable?,
) : SEAuthentModuleException(errorDescription ?: "", rootCause) {

    /**
     * Known codes map to their constant names, and any other code falls back to its number, so a
     * type of 7 yields "7".
     */
    fun getTypeName(): String = when (type) {
        TYPE_GENERAL_ERROR -> "TYPE_GENERAL_ERROR"
        TYPE_AUTODISCOVERY_ERROR -> "TYPE_AUTODISCOVERY_ERROR"
        TYPE_AUTH_ERROR -> "TYPE_AUTH_ERROR"
        TYPE_BROWSER_NOT_FOUND -> "TYPE_BROWSER_NOT_FOUND"
        else -> type.toString()
    }

    override fun toString(): String {
        // Uses the runtime class name, so a subclass prints its own name, e.g.
        // SSOServiceException{type=TYPE_AUTH_ERROR, message=...}.
        return "${this::class.simpleName}{type=" + getTypeName() + ", message=" + message + "}"
    }


    companion object {
        const val TYPE_GENERAL_ERROR: Int = 0
        const val TYPE_AUTODISCOVERY_ERROR: Int = 1
        const val TYPE_AUTH_ERROR: Int = 2
        const val TYPE_BROWSER_NOT_FOUND: Int = 3

        fun createAuthError(message: String?, cause: Throwable?): SSOServiceException {
            return SSOServiceException(TYPE_AUTH_ERROR, message, cause)
        }

        fun createAutodiscoveryError(message: String?, cause: Throwable?): SSOServiceException {
            return SSOServiceException(TYPE_AUTODISCOVERY_ERROR, message, cause)
        }

        /**
         * An existing SSOServiceException is returned unchanged and keeps its type. Anything else
         * becomes a general error that carries the original as cause and reuses its message.
         */
        fun fromThrowable(exception: Throwable): SSOServiceException {
            return if (exception is SSOServiceException) exception
            else SSOServiceException(TYPE_GENERAL_ERROR, exception.message, exception)
        }

        /**
         * The AppAuth exception itself is kept as the cause, so its own type and code stay
         * reachable through getCause.
         */
        fun fromAuthorizationException(authorizationException: AuthorizationException): SSOServiceException {
            return SSOServiceException(
                // The auth library's own type codes differ from these; its OAuth errors are auth errors.
                if (authorizationException.type == AuthorizationException.TYPE_GENERAL_ERROR) TYPE_GENERAL_ERROR else TYPE_AUTH_ERROR,
                authorizationException.errorDescription,
                authorizationException
            )
        }

        fun createGeneralError(message: String?, cause: Throwable?): SSOServiceException {
            return SSOServiceException(TYPE_GENERAL_ERROR, message, cause)
        }

        fun createBrowserNotFoundError(message: String?, cause: Throwable?): SSOServiceException {
            return SSOServiceException(TYPE_BROWSER_NOT_FOUND, message, cause)
        }
    }

    object UnauthorizedHolder {
        @JvmField
        val notAuthorizedException = createGeneralError("User is not authorized, or GET_ACCOUNT permission is not gained", null)

        fun getNotAuthorizedException(): SSOServiceException {
            return notAuthorizedException
        }
    }
}
