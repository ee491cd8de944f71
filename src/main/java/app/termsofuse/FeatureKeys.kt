/*
 * Holds optional strings for the terms-of-use title and accept button.
 */
package app.termsofuse

data class FeatureKeys(
    val setermsofuseFeatTitleTou: String?,
    val setermsofuseFeatButtonAccept: String?
)
