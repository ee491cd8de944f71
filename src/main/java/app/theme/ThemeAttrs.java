/*
 * Resolves theme resources from a view's XML attributes so a context can be rethemed before the
 * view is built. wrapWithThemeOverlay reads the Material theme-overlay id and, if there is one
 * that is not already applied, wraps the context in a ContextThemeWrapper. It then layers on any
 * theme set directly on the view. The two static attribute arrays are shared lookup tables, and
 * their index order matches the getResourceId calls.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.R;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeAttrs {

   /**
    * Index 0 is the platform theme attribute and index 1 is the Material library's theme
    * attribute; resolveThemeResId reads them by those positions.
    */
   public static final int[] themeAttrs;

   static {
      int[] themeIds = new int[2];
      themeAttrs = themeIds;
      themeIds[0] = android.R.attr.theme;
      themeIds[1] = R.attr.theme;
      int[] overlayIds = new int[1];
      materialOverlayAttrs = overlayIds;
      overlayIds[0] = R.attr.materialThemeOverlay;
   }

   public static final int[] materialOverlayAttrs;

   public static int resolveThemeResId(Context context, AttributeSet attrs) {
      // A result of 0 means the attribute is unset. The platform attribute wins when both are
      // present: android 0 with app X gives X, and android Y with app X gives Y.
      TypedArray array = context.obtainStyledAttributes(attrs, ThemeAttrs.themeAttrs);
      int androidThemeResId = array.getResourceId(0, 0);
      int appThemeResId = array.getResourceId(1, 0);
      array.recycle();
      int resId;
      if (androidThemeResId == 0) {
         resId = appThemeResId;
      } else {
         resId = androidThemeResId;
      }

      return resId;
   }

   public static int resolveMaterialOverlayResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      // Unlike the theme lookup, this one honours defStyleAttr and defStyleRes, so an overlay can
      // come from a default style as well as from the XML attributes.
      TypedArray array = context.obtainStyledAttributes(attrs, ThemeAttrs.materialOverlayAttrs, defStyleAttr, defStyleRes);
      int resId = array.getResourceId(0, 0);
      array.recycle();

      return resId;
   }

   // Wraps the context with the material theme overlay unless it is already applied.
   public static Context wrapWithThemeOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      int overlayResId = resolveMaterialOverlayResId(context, attrs, defStyleAttr, defStyleRes);
      boolean shouldWrap = true;
      boolean alreadyApplied;
      // The check compares only the wrapper's theme id with the overlay id, so a context already
      // wrapped with the same overlay is returned as it is rather than wrapped again.
      if (context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == overlayResId) {
         alreadyApplied = true;
      } else {
         alreadyApplied = false;
      }

      if (overlayResId == 0 || alreadyApplied) {
         shouldWrap = false;
      }

      Context result;
      if (shouldWrap) {
         ContextThemeWrapper wrapped = new ContextThemeWrapper(context, overlayResId);
         // The view's own theme is read from the original context and applied with force set to
         // true after the overlay, so its values override the overlay's where both define the same
         // attribute.
         int themeResId = resolveThemeResId(context, attrs);
         if (themeResId != 0) {
            wrapped.getTheme().applyStyle(themeResId, true);
         }

         result = wrapped;
      } else {
         result = context;
      }

      return result;
   }
}
