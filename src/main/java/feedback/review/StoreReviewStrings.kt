/*
 * Shows a three-button dialog asking the user to review the app in the store and reports the
 * choice through a callback. It can also open the configured store URL. The texts live in mutable
 * companion fields shared by every caller. loadStrings fills them from string resources and then
 * overrides them with any non-empty configured texts, so the popup calls it before building the
 * dialog.
 */
package feedback.review

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import app.logging.Logger
import com.se.module.seconstants.feedback.SEStoreReviewStatus
import com.se.eeo.R
import com.se.module.sefeedback.SEFeedbackModule
import androidx.core.content.ContextCompat

internal abstract class StoreReviewStrings {

    companion object StoreReviewPopup {
        fun showStoreReviewPopup(context: Context, callback: (SEStoreReviewStatus) -> Unit) {
            // The shared texts are reloaded on every popup, so configuration changes since the
            // last one take effect.
            loadStrings(context)
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(text)

            // Each button dismisses the dialog before reporting its status. Go maps to REDIRECTED,
            // the neutral button to POSTPONED and the negative one to DECLINED.
            builder.setPositiveButton(
                goText,
                DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    callback.invoke(SEStoreReviewStatus.REDIRECTED)
                })
            builder.setNeutralButton(
                postponeText,
                DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    callback.invoke(SEStoreReviewStatus.POSTPONED)
                })
            builder.setNegativeButton(
                declineText,
                DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                    callback.invoke(SEStoreReviewStatus.DECLINED)
                })
            // Back presses and outside touches cannot close the dialog, so a status comes only
            // from a button or from the catch below.
            builder.setCancelable(false)
            try {
                // The dialog must be shown before getButton is called, because AlertDialog creates
                // its buttons only on show.
                val alertDialog = builder.show()
                val positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                val negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                val neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                val color = ContextCompat.getColor(context, R.color.seui_text_primary)
                positiveButton.setTextColor(ContextCompat.getColor(context, R.color.seui_primary_active))
                neutralButton.setTextColor(color)
                negativeButton.setTextColor(color)
            } catch (e: Exception) {
                Logger.log(
                    "sefeedback", "createStoreReviewPopup error: $e", SEFeedbackModule.getInstanceOrNull()
                )
                // Any failure while showing or styling is logged and reported as POSTPONED, so the
                // caller still gets a status.
                callback.invoke(SEStoreReviewStatus.POSTPONED)
            }
        }

        /**
         * Gives the starting status: NOT_REACHED when a review is required, otherwise
         * NOT_REQUIRED.
         */
        fun statusFor(storeReviewRequired: Boolean): SEStoreReviewStatus {
            return if (storeReviewRequired) SEStoreReviewStatus.NOT_REACHED else SEStoreReviewStatus.NOT_REQUIRED
        }

        fun goToGooglePlayStore(context: Context) {
            try {
                // A missing module instance throws here; the catch logs it and no store page
                // opens.
                val module = SEFeedbackModule.getInstanceOrNull()!!
                ContextCompat.startActivity(
                    context,
                    Intent(Intent.ACTION_VIEW, Uri.parse(module.configuration.storeURL)),
                    null
                )
            } catch (e: Exception) {
                Logger.log(
                    "sefeedback", "goToGooglePlayStore error: $e", SEFeedbackModule.getInstanceOrNull()
                )
            }
        }

        /**
         * Shared popup texts, overwritten by loadStrings; they stay empty until the first load.
         */
        var title: String = ""

        var text: String = ""

        var goText: String = ""

        var postponeText: String = ""

        var declineText: String = ""

        fun loadStrings(context: Context) {
            val module = SEFeedbackModule.getInstanceOrNull()
            // texts is null when no module instance or no configured texts exist, which leaves the
            // resource strings in place.
            val texts = module?.configuration?.texts

            title = context.getString(R.string.sefeedback_store_title)
            text = context.getString(R.string.sefeedback_store_text)

            goText = context.getString(R.string.sefeedback_store_go)
            postponeText = context.getString(R.string.sefeedback_store_postpone)
            declineText = context.getString(R.string.sefeedback_store_decline)

            if (texts != null) {
                // overwrite if set
                if (texts.sefeedbackStoreTitle.isNotEmpty()) {
                    title = texts.sefeedbackStoreTitle
                }
                if (texts.sefeedbackStoreText.isNotEmpty()) {
                    text = texts.sefeedbackStoreText
                }
                if (texts.sefeedbackStoreGo.isNotEmpty()) {
                    goText = texts.sefeedbackStoreGo
                }
                if (texts.sefeedbackStorePostpone.isNotEmpty()) {
                    postponeText = texts.sefeedbackStorePostpone
                }
                if (texts.sefeedbackStoreDecline.isNotEmpty()) {
                    declineText = texts.sefeedbackStoreDecline
                }
            }

        }
    }
}
