/*
 * Binding of the terms acceptance screen: inflate builds the layout and resolves the toolbar, web
 * view and accept button once. The public constructor also lets a binding be built from existing
 * views.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.se.eeo.R

/**
 * The views of the layout terms_accept.
 */
class TermsAcceptBinding(
    val root: View,
    val toolbar: Toolbar,
    val termsWebView: WebView,
    val acceptButton: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): TermsAcceptBinding {
            // Inflated without a parent; the root stays a plain View, so no root type is required.
            val root = inflater.inflate(R.layout.terms_accept, null, false)
            return TermsAcceptBinding(
                root,
                root.findViewById(R.id.toolbar),
                root.findViewById(R.id.termsWebView),
                root.findViewById(R.id.acceptButton)
            )
        }
    }
}
