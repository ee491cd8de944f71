/*
 * Static id lookup for view bindings that never matches the root itself.
 */
package app.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lookup used by the hand-written view bindings: a view with the given id below the root, not the
 * root itself.
 */
public final class ViewBinder {

   private ViewBinder() {
   }

   public static View findChildViewById(View rootView, int id) {
      if (!(rootView instanceof ViewGroup)) {
         return null;
      }
      ViewGroup group = (ViewGroup)rootView;
      // Each direct child is searched in order and the first hit wins; a non-ViewGroup root or no
      // hit gives null.
      for (int i = 0; i < group.getChildCount(); i++) {
         View view = group.getChildAt(i).findViewById(id);
         if (view != null) {
            return view;
         }
      }
      return null;
   }
}
