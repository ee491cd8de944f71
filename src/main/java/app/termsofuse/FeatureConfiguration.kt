/*
 * Wraps the optional feature text keys for the terms-of-use feature.
 */
package app.termsofuse

data class FeatureConfiguration(
    val featureKeys: FeatureKeys?
)
