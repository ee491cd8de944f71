/*
 * Same pattern as TermsAcceptBinding without the accept button: inflate builds terms_raw and
 * resolves its toolbar and web view once.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import com.se.eeo.R

/**
 * The views of the layout terms_raw.
 */
class TermsRawBinding(
    val root: View,
    val toolbar: Toolbar,
    val termsWebView: WebView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): TermsRawBinding {
            val root = inflater.inflate(R.layout.terms_raw, null, false)
            // Both views are looked up in the detached root, not in an activity.
            return TermsRawBinding(root, root.findViewById(R.id.toolbar), root.findViewById(R.id.termsWebView))
        }
    }
}
