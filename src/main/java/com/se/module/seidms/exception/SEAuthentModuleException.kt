package com.se.module.seidms.exception

/**
 * Error of the sign-in module; the plugin reports it to the page with its class name.
 */
open class SEAuthentModuleException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * The stored session can no longer be used: the user must sign in again. The plugin reports it as
 * type "LOGOUT_REQUIRED".
 */
class SELogoutRequiredException(message: String, cause: Throwable? = null) : SEAuthentModuleException(message, cause)

/**
 * The user left the login flow before it ended.
 */
class LoginCanceledException : SEAuthentModuleException("Login canceled")

/**
 * The API gateway refused a request.
 */
class ApigeeRequestException(message: String, cause: Throwable?) : SEAuthentModuleException(message, cause)
