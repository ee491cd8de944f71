package com.se.module.seconsent.exceptions

/**
 * No consent could be fetched and none is cached for the user.
 */
class SEMissingConsentDataException(message: String, cause: Throwable? = null) :
    SEConsentException(message, cause)
