package com.se.module.seconsent.exceptions

import com.se.module.exception.SEModuleException

/**
 * Error of the consent module; the message is prefixed with the module name.
 */
open class SEConsentException(message: String, cause: Throwable? = null) :
    SEModuleException(message, "seconsent", cause)
