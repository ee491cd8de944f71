package app.consent.ext

import X2.ConsentManager

/**
 * Extension function to retrieve the [ConsentManager] instance from a [ConsentManagerHost].
 *
 * @return The singleton [ConsentManager] instance.
 */
fun ConsentManagerHost.getConsentManager(): ConsentManager = ConsentManager.getInstance()
