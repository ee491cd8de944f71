/*
 * Holds every view of the feedback screen. inflate builds the layout without a parent, and the
 * constructor resolves each control by id once, so the screen works through the public final
 * fields. The root element must be a LinearLayout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.se.eeo.R;

/**
 * The views of the feedback screen (layout sefeedback_feedback).
 */
public final class FeedbackBinding {

   public final LinearLayout root;

   public final Toolbar toolbar;

   public final ImageView iconImage;

   public final RatingBar ratingBar;

   public final TextView topicText;

   public final TextView congratsText;

   /**
    * Material text-field wrapper; the EditText inside it is looked up separately as commentInput.
    */
   public final TextInputLayout commentLayout;

   public final EditText commentInput;

   public final Button submitButton;

   public final Button postponeButton;

   private FeedbackBinding(View rootView) {
      // The cast throws ClassCastException if the layout's root is anything other than a
      // LinearLayout.
      this.root = (LinearLayout) rootView;
      // Each lookup returns null for an id that is not in the layout, leaving that field null.
      this.toolbar = rootView.findViewById(R.id.toolbar);
      this.iconImage = rootView.findViewById(R.id.iconImage);
      this.ratingBar = rootView.findViewById(R.id.ratingBar);
      this.topicText = rootView.findViewById(R.id.topicText);
      this.congratsText = rootView.findViewById(R.id.congratsText);
      this.commentLayout = rootView.findViewById(R.id.commentLayout);
      this.commentInput = rootView.findViewById(R.id.commentInput);
      this.submitButton = rootView.findViewById(R.id.submitButton);
      this.postponeButton = rootView.findViewById(R.id.postponeButton);
   }

   public static FeedbackBinding inflate(LayoutInflater inflater) {
      // Inflated without a parent and not attached, so the caller places the root itself.
      return new FeedbackBinding(inflater.inflate(R.layout.sefeedback_feedback, null, false));
   }
}
