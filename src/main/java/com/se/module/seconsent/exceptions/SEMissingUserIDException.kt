/*
 * Signals a missing user ID, with a fixed message and an optional cause.
 */
package com.se.module.seconsent.exceptions

class SEMissingUserIDException(throwable: Throwable? = null) :
    SEConsentException("Operation canceled. UserID is missing.", throwable)
