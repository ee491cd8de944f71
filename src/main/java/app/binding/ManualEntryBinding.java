/*
 * Binds the manual-entry screen: a ConstraintLayout root holding an app bar, a toolbar, a scroll
 * view, a RecyclerView and a submit button. The layout is inflated detached and optionally added
 * to a parent. bind then resolves all five children by id and either returns a holder with every
 * one set or throws, naming the first id that was not found.
 */
package app.binding;

import com.se.eeo.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

import app.viewbinding.ViewBinder;

public final class ManualEntryBinding {

   public final AppBarLayout appBarLayout;

   public final ConstraintLayout root;

   public final RecyclerView recyclerView;

   public final NestedScrollView scrollView;

   public final Button submitButton;

   public final MaterialToolbar toolbar;

   public ManualEntryBinding(ConstraintLayout root, AppBarLayout appBarLayout, RecyclerView recyclerView, NestedScrollView scrollView, Button submitButton, MaterialToolbar toolbar) {
      this.root = root;
      this.appBarLayout = appBarLayout;
      this.recyclerView = recyclerView;
      this.scrollView = scrollView;
      this.submitButton = submitButton;
      this.toolbar = toolbar;
   }

   /**
    * The five lookups run in order, each nested inside the previous success, and id always holds
    * the id last tried. For example, if the app bar, recycler and scroll view are found but submit
    * is not, the message names R.id.submit and the toolbar is never searched. The root must be a
    * ConstraintLayout for the cast to succeed.
    */
   public static ManualEntryBinding bind(View rootView) {
      int id = R.id.appBarLayout;
      AppBarLayout appBar = (AppBarLayout)ViewBinder.findChildViewById(rootView, id);
      if (appBar != null) {
         id = R.id.manualEntryRecyclerView;
         RecyclerView recycler = (RecyclerView)ViewBinder.findChildViewById(rootView, id);
         if (recycler != null) {
            id = R.id.manualEntryScrollView;
            NestedScrollView scroll = (NestedScrollView)ViewBinder.findChildViewById(rootView, id);
            if (scroll != null) {
               id = R.id.submit;
               Button submit = (Button)ViewBinder.findChildViewById(rootView, id);
               if (submit != null) {
                  id = R.id.toolbar;
                  MaterialToolbar bar = (MaterialToolbar)ViewBinder.findChildViewById(rootView, id);
                  if (bar != null) {
                     return new ManualEntryBinding((ConstraintLayout)rootView, appBar, recycler, scroll, submit, bar);
                  }
               }
            }
         }
      }

      String resourceName = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: " + resourceName);
   }

   public static ManualEntryBinding inflate(LayoutInflater inflater) {
      // With a null parent the inflated view gets no parent layout params and is attached nowhere,
      // so the caller must place getRoot() itself, for example as an activity's content view.
      return inflate(inflater, null, false);
   }

   public static ManualEntryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // The third argument is always false. Attaching is done separately below, so the returned
      // binding is built from the inflated layout's own root rather than from the parent.
      View view = inflater.inflate(R.layout.sebarcode_activity_manual_entry, parent, false);
      if (attachToParent) {
         parent.addView(view);
      }

      return bind(view);
   }

   public ConstraintLayout getRoot() {
      return this.root;
   }
}
