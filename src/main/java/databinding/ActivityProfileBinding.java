/*
 * Binding of the profile screen: inflate builds the layout without a parent and looks up the
 * progress bar and web view once, so callers reuse the fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.se.eeo.R;

/**
 * View binding of layout activity_profile, as the build's view binding would generate it.
 */
public final class ActivityProfileBinding {
    private final FrameLayout rootView;

    public final ProgressBar progressBar;

    public final WebView webView;

    private ActivityProfileBinding(FrameLayout rootView, ProgressBar progressBar, WebView webView) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityProfileBinding inflate(LayoutInflater inflater) {
        // The cast requires the layout's root to be a FrameLayout; any other root type throws
        // ClassCastException here.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.activity_profile, null, false);
        // findViewById returns null for an id that is not in the layout, so these fields can be
        // null.
        return new ActivityProfileBinding(root, root.findViewById(R.id.progressBar), root.findViewById(R.id.webView));
    }
}
