/*
 * Hand-written binding for one consent purpose row: inflate creates the row and the constructor
 * caches its title, description and switch by id.
 */
package app.consent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.se.eeo.R;

/**
 * View binding of one consent purpose row (layout item_consent_purpose).
 */
public final class PurposeBinding {

   public final View root;

   public final TextView title;

   public final TextView description;

   public final SwitchMaterial isChecked;

   private PurposeBinding(View root) {
      this.root = root;
      this.title = root.findViewById(R.id.title);
      this.description = root.findViewById(R.id.description);
      this.isChecked = root.findViewById(R.id.isChecked);
   }

   public static PurposeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // With attachToParent true, inflate returns the parent, not the row, so root and the lookups
      // then cover the whole parent.
      return new PurposeBinding(inflater.inflate(R.layout.item_consent_purpose, parent, attachToParent));
   }
}
