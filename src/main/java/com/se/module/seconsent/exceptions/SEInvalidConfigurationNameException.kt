package com.se.module.seconsent.exceptions

/**
 * The configuration name is not one of the configurations given at initialization.
 */
class SEInvalidConfigurationNameException(message: String) : SEConsentException(message)
