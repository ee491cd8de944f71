/*
 * Binds the scanning screen: a ConstraintLayout root holding an app bar, a toolbar, a
 * CompoundBarcodeView camera scanner, a flashlight button, an image view and a button that leads
 * to manual entry. inflate creates the layout detached, optionally adds it to a parent, and then
 * calls bind, which requires all six children. The camera view is only referenced here, so
 * starting, pausing and reading scans happen in the code that holds the binding.
 */
package app.binding;

import com.se.eeo.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import app.viewbinding.ViewBinder;

public final class ReaderBinding {

   public final AppBarLayout appBarLayout;

   public final CompoundBarcodeView barcodeView;

   public final ImageButton flashlightButton;

   public final ImageView lifeIsOnImage;

   public final Button manualEntryButton;

   public final ConstraintLayout root;

   public final MaterialToolbar toolbar;

   public ReaderBinding(ConstraintLayout root, AppBarLayout appBarLayout, CompoundBarcodeView barcodeView, ImageButton flashlightButton, ImageView lifeIsOnImage, Button manualEntryButton, MaterialToolbar toolbar) {
      this.root = root;
      this.appBarLayout = appBarLayout;
      this.barcodeView = barcodeView;
      this.flashlightButton = flashlightButton;
      this.lifeIsOnImage = lifeIsOnImage;
      this.manualEntryButton = manualEntryButton;
      this.toolbar = toolbar;
   }

   /**
    * Six lookups run in a fixed order, and id is updated before each one, so the exception reports
    * the first missing child. For example, if everything up to lifeIsOn is found but the
    * manualEntry button is absent, id holds R.id.manualEntry, and that resource name ends up in
    * the NullPointerException message.
    */
   public static ReaderBinding bind(View rootView) {
      int id = R.id.appBarLayout;
      AppBarLayout appBar = (AppBarLayout)ViewBinder.findChildViewById(rootView, id);
      if (appBar != null) {
         id = R.id.barcodeView;
         CompoundBarcodeView scanner = (CompoundBarcodeView)ViewBinder.findChildViewById(rootView, id);
         if (scanner != null) {
            id = R.id.flashlight;
            ImageButton flashlight = (ImageButton)ViewBinder.findChildViewById(rootView, id);
            if (flashlight != null) {
               id = R.id.lifeIsOn;
               ImageView lifeIsOn = (ImageView)ViewBinder.findChildViewById(rootView, id);
               if (lifeIsOn != null) {
                  id = R.id.manualEntry;
                  Button manualEntry = (Button)ViewBinder.findChildViewById(rootView, id);
                  if (manualEntry != null) {
                     id = R.id.toolbar;
                     MaterialToolbar bar = (MaterialToolbar)ViewBinder.findChildViewById(rootView, id);
                     if (bar != null) {
                        // A root that is not a ConstraintLayout throws ClassCastException here,
                        // after every child has already been found.
                        return new ReaderBinding((ConstraintLayout)rootView, appBar, scanner, flashlight, lifeIsOn, manualEntry, bar);
                     }
                  }
               }
            }
         }
      }

      String resourceName = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + resourceName);
   }

   public static ReaderBinding inflate(LayoutInflater inflater) {
      // The null parent means default layout params and no attachment, so the caller must set
      // getRoot() as content or add it somewhere.
      return inflate(inflater, null, false);
   }

   public static ReaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Attaching is never left to the inflater; it is handled by the explicit addView below,
      // which needs a non-null parent whenever attachToParent is true.
      View view = inflater.inflate(R.layout.sebarcode_activity_reader, parent, false);
      if (attachToParent) {
         parent.addView(view);
      }

      return bind(view);
   }

   public ConstraintLayout getRoot() {
      return this.root;
   }
}
