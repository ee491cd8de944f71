package com.se.module.sefeedback

import android.content.Context
import com.se.module.sefeedback.exceptions.SEFeedbackException
import com.se.module.seconstants.feedback.SEStoreReviewStatus
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.mode.SEModuleMode
import feedback.model.FeedbackFormData
import feedback.review.StoreReviewStrings

object SEFeedback {

    /**
     * Passes the feedback data to the module's service. If the module is not available or not
     * activated, a failure result is returned via callback.
     */
    fun submitFeedback(
        context: Context,
        data: FeedbackFormData,
        callback: (Result<Any?>) -> Unit
    ) {
        val module = SEFeedbackModule.getInstanceOrNull()
        // A missing instance and any state other than ACTIVATED give the same "Module_deactivated"
        // failure.
        if (module == null || module.activationState != ActivationState.ACTIVATED) {
            callback(Result.failure(
                SEFeedbackException("Module_deactivated")
            ))
            return
        }
        module.service.submit(context, data, callback)
    }

    /**
     * Asks the user for a store review and reports the resulting status via callback.
     *
     * This function verifies that the feedback module is activated before asking.
     * If the module is not available or not activated, a failure result is returned via callback.
     *
     * @param context The context used to ask for the review and to open the store page.
     * @param callback A callback function that returns a `Result<SEStoreReviewStatus>`.
     */
    fun askForStoreReview(
        context: Context,
        callback: (Result<SEStoreReviewStatus>) -> Unit
    ) {
        val module = SEFeedbackModule.getInstanceOrNull()
        if (module == null || module.activationState != ActivationState.ACTIVATED) {
            callback(Result.failure(
                SEFeedbackException("Module_deactivated")
            ))
           return
        }
        // The caller gets the status first; the store page opens only afterwards, inside this
        // callback.
        StoreReviewStrings.showStoreReviewPopup(context) { storeReviewStatus ->
            callback(Result.success(storeReviewStatus))
            if (storeReviewStatus == SEStoreReviewStatus.REDIRECTED) {
                // Demo mode still reports REDIRECTED to the caller but never leaves the app.
                if (module.mode != SEModuleMode.DEMO) {
                    //only open the store in non-demo mode
                    StoreReviewStrings.goToGooglePlayStore(context)
                }
            }
        }
    }
}
