/*
 * Binds one manual-entry field, where a TextInputLayout root wraps a single TextInputEditText.
 * There is no one-argument inflate, so callers always supply a parent, as a list adapter would
 * when creating item views.
 */
package app.binding;

import com.se.eeo.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.viewbinding.ViewBinder;

public final class ManualEntryItemBinding {

   public final TextInputEditText editText;

   public final TextInputLayout inputLayout;

   public final TextInputLayout root;

   public ManualEntryItemBinding(TextInputLayout root, TextInputEditText editText, TextInputLayout inputLayout) {
      this.root = root;
      this.editText = editText;
      this.inputLayout = inputLayout;
   }

   /**
    * Only the edit text is looked up. A missing one throws with its resource name, and a root that
    * is not a TextInputLayout fails at the cast.
    */
   public static ManualEntryItemBinding bind(View rootView) {
      int id = R.id.manualEntryEditText;
      TextInputEditText input = (TextInputEditText)ViewBinder.findChildViewById(rootView, id);
      if (input == null) {
         String resourceName = rootView.getResources().getResourceName(id);
         throw new NullPointerException("Missing required view with ID: " + resourceName);
      } else {
         // The root is passed twice, so root and inputLayout are one object, and changes made
         // through either field affect the same view.
         return new ManualEntryItemBinding((TextInputLayout)rootView, input, (TextInputLayout)rootView);
      }
   }

   public static ManualEntryItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      View view = inflater.inflate(R.layout.sebarcode_item_manual_entry, parent, false);
      if (attachToParent) {
         parent.addView(view);
      }

      return bind(view);
   }

   public TextInputLayout getRoot() {
      return this.root;
   }
}
