/*
 * Mutable settings for a terms-of-use screen: background image resource and scale type,
 * application name, display flags, and optional text keys.
 */
package app.termsofuse

import android.widget.ImageView

data class SETermsOfUseConfiguration(
    var backgroundImage: Int,
    var applicationName: String,
    var isEcoStruxure: Boolean,
    var hasPrivacyNotice: Boolean,
    var termsOfUseKeys: SETermsOfUseKeys?,
    var displayAcceptanceCheckbox: Boolean,
    var backgroundImageScaleType: ImageView.ScaleType?
)
