package com.se.module.seconsent.exceptions

/**
 * The stored identity type is not one of the known identity types.
 */
class SEInvalidIdentityTypeException(identityType: String) :
    SEConsentException("Invalid identity type: $identityType")
