/*
 * Binding of the consent settings screen: inflate builds the layout without a parent, and the
 * constructor resolves the toolbar, purposes list and privacy text once.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.se.eeo.R;

/**
 * View binding of the consent settings screen (layout activity_settings_consent).
 */
public final class ActivitySettingsConsentBinding {

   public final View root;

   public final Toolbar toolbar;

   public final RecyclerView purposesRecyclerView;

   public final TextView privacyTextView;

   /**
    * Lookups happen once; an id that is not in the layout leaves its field null rather than
    * throwing.
    */
   private ActivitySettingsConsentBinding(View root) {
      this.root = root;
      this.toolbar = root.findViewById(R.id.toolbar);
      this.purposesRecyclerView = root.findViewById(R.id.purposesRecyclerView);
      this.privacyTextView = root.findViewById(R.id.privacyTextView);
   }

   public static ActivitySettingsConsentBinding inflate(LayoutInflater inflater) {
      // The root is kept as a plain View, so any root element type works.
      return new ActivitySettingsConsentBinding(inflater.inflate(R.layout.activity_settings_consent, null, false));
   }
}
