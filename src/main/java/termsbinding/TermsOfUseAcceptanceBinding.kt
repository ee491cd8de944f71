/*
 * Inflates the acceptance layout without a parent and looks up each of its child views by id once.
 * They go to the constructor, so the acceptance screen uses typed fields instead of repeated
 * lookups.
 */
package termsbinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.se.eeo.R

/**
 * The views of the layout terms_of_use_acceptance.
 */
class TermsOfUseAcceptanceBinding(
    val root: View,
    val acceptButton: Button,
    val acceptanceCheckbox: CheckBox,
    val logo: ImageView,
    val appName: TextView,
    val ecoStruxureLogo: ImageView,
    val legalText: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): TermsOfUseAcceptanceBinding {
            // With a null parent, the layout_ attributes of the XML root are not applied until the
            // view is placed in a container.
            val root = inflater.inflate(R.layout.terms_of_use_acceptance, null, false)
            // The results go into non-null parameters. If an id is missing from the layout,
            // Kotlin's parameter check throws when the constructor is called.
            return TermsOfUseAcceptanceBinding(
                root,
                root.findViewById(R.id.acceptButton),
                root.findViewById(R.id.acceptanceCheckbox),
                root.findViewById(R.id.logo),
                root.findViewById(R.id.appName),
                root.findViewById(R.id.ecoStruxureLogo),
                root.findViewById(R.id.legalText)
            )
        }
    }
}
