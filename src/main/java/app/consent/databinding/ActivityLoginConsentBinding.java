/*
 * Hand-written view binding for the login consent screen: inflate creates the layout detached from
 * any parent, and the constructor looks up each child view once by id into final fields.
 */
package app.consent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.se.eeo.R;

/**
 * View binding of the login consent screen (layout activity_login_consent).
 */
public final class ActivityLoginConsentBinding {

   public final View root;

   public final Toolbar toolbar;

   public final RecyclerView recyclerView;

   public final Button continueButton;

   public final TextView privacyText;

   private ActivityLoginConsentBinding(View root) {
      this.root = root;
      this.toolbar = root.findViewById(R.id.toolbar);
      this.recyclerView = root.findViewById(R.id.recyclerView);
      this.continueButton = root.findViewById(R.id.continueButton);
      this.privacyText = root.findViewById(R.id.privacyText);
   }

   public static ActivityLoginConsentBinding inflate(LayoutInflater inflater) {
      // With a null parent the root's layout_ attributes are not applied, and the caller must
      // attach root itself, for example with setContentView.
      return new ActivityLoginConsentBinding(inflater.inflate(R.layout.activity_login_consent, null, false));
   }
}
