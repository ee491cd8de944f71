/*
 * Holds typed references to the help dialog's views: a LinearLayout root with a close button, a
 * title, a description text and an image. inflate builds the layout without attaching it, adds it
 * to the parent only when asked, and then hands it to bind. bind looks up each child by id and
 * builds the holder only when all four are found. Every field is final, so a binding stays tied to
 * the view tree it was made from.
 */
package app.binding;

import com.se.eeo.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.viewbinding.ViewBinder;

public final class HelpDialogBinding {

   public final ImageButton closeButton;

   public final TextView descriptionText;

   public final ImageView imageView;

   public final LinearLayout root;

   public final TextView titleText;

   public HelpDialogBinding(LinearLayout root, ImageButton closeButton, TextView descriptionText, ImageView imageView, TextView titleText) {
      this.root = root;
      this.closeButton = closeButton;
      this.descriptionText = descriptionText;
      this.imageView = imageView;
      this.titleText = titleText;
   }

   /**
    * The children are checked in a fixed order, and id is set before each lookup, so the exception
    * names the first one missing. For example, if the close button is found but the description is
    * not, id still holds help_description. The root view must itself be a LinearLayout, or the
    * cast fails.
    */
   public static HelpDialogBinding bind(View rootView) {
      int id = R.id.btn_close;
      ImageButton close = (ImageButton)ViewBinder.findChildViewById(rootView, id);
      if (close != null) {
         id = R.id.help_description;
         TextView description = (TextView)ViewBinder.findChildViewById(rootView, id);
         if (description != null) {
            id = R.id.help_image;
            ImageView image = (ImageView)ViewBinder.findChildViewById(rootView, id);
            if (image != null) {
               id = R.id.help_title;
               TextView title = (TextView)ViewBinder.findChildViewById(rootView, id);
               if (title != null) {
                  return new HelpDialogBinding((LinearLayout)rootView, close, description, image, title);
               }
            }
         }
      }

      String resourceName = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + resourceName);
   }

   public static HelpDialogBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static HelpDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Inflating with parent but with attach set to false lets the parent supply layout params
      // while this method keeps control of attaching. A true attachToParent needs a non-null
      // parent.
      View view = inflater.inflate(R.layout.sebarcode_dialog_help, parent, false);
      if (attachToParent) {
         parent.addView(view);
      }

      return bind(view);
   }

   public LinearLayout getRoot() {
      return this.root;
   }
}
