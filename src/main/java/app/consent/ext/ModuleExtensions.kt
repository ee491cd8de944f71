package app.consent.ext

import app.consent.service.ConsentModule

/**
 * Extension function to retrieve the consent module instance from its companion.
 *
 * @return The singleton [ConsentModule] instance.
 */
fun ConsentModule.Companion.getConsentManager(): ConsentModule = ConsentModule.requireInstance()
