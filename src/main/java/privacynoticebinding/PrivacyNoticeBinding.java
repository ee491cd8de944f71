/*
 * Holds typed references to the privacy notice layout's root, toolbar and WebView. Both inflate
 * overloads end in bind, which looks the two children up by id once, so callers read fields
 * instead of repeating lookups.
 */
package privacynoticebinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.se.eeo.R;

/**
 * View binding of the layout privacy_notice: a toolbar over the notice's WebView.
 */
public final class PrivacyNoticeBinding {

   private final LinearLayout rootView;

   public final Toolbar toolbar;

   public final WebView webView;

   private PrivacyNoticeBinding(LinearLayout rootView, Toolbar toolbar, WebView webView) {
      this.rootView = rootView;
      this.toolbar = toolbar;
      this.webView = webView;
   }

   public LinearLayout getRoot() {
      return this.rootView;
   }

   public static PrivacyNoticeBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static PrivacyNoticeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // The view is always inflated unattached and then added by hand when attachToParent is set;
      // in that case parent must be non-null.
      View view = inflater.inflate(R.layout.privacy_notice, parent, false);
      if (attachToParent) {
         parent.addView(view);
      }
      return bind(view);
   }

   public static PrivacyNoticeBinding bind(View rootView) {
      // The root is cast to LinearLayout, so bind needs a root of that type. An id absent from the
      // view leaves its field null.
      return new PrivacyNoticeBinding((LinearLayout)rootView,
         (Toolbar)rootView.findViewById(R.id.toolbar), (WebView)rootView.findViewById(R.id.webView));
   }
}
