/*
 * Holds the show-consent flag and purposes, which ConsentData.toConsentStatus fills with purposes
 * localized to the current language.
 */
package com.se.module.seconsent.models

data class ConsentStatus(
    val isNeedToShowConsent: Boolean,
    val purposes: ArrayList<Purpose>,
)
