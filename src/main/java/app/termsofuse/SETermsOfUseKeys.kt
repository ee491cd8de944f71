/*
 * Groups the optional terms-of-use texts: labels with English, updated and privacy-notice
 * variants, two links, the title and accept button; any may be null.
 */
package app.termsofuse

data class SETermsOfUseKeys(
    val setermsofuseLabelTou: String?,
    val setermsofuseLabelTouPn: String?,
    val setermsofuseLabelTouEnglish: String?,
    val setermsofuseLabelTouEnglishPn: String?,
    val setermsofuseLabelTouUpdated: String?,
    val setermsofuseLabelTouUpdatedEnglish: String?,
    val setermsofuseLinkTou: String?,
    val setermsofuseLinkPn: String?,
    val setermsofuseTitleTou: String?,
    val setermsofuseButtonAccept: String?
)
