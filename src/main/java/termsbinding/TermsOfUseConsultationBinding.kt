/*
 * Inflates the consultation layout without a parent and gathers its toolbar, WebView and date
 * text, so the consultation screen reads them as typed fields.
 */
package termsbinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.se.eeo.R

/**
 * The views of the layout terms_of_use_consultation.
 */
class TermsOfUseConsultationBinding(
    val root: View,
    val toolbar: Toolbar,
    val termsWebView: WebView,
    val dateText: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): TermsOfUseConsultationBinding {
            val root = inflater.inflate(R.layout.terms_of_use_consultation, null, false)
            // Every parameter is non-null, so an id missing from the layout fails here, when the
            // binding is built.
            return TermsOfUseConsultationBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.termsWebView),
                root.findViewById(R.id.dateText)
            )
        }
    }
}
