package com.se.module.sefeedback.services.medallia

import android.app.Application
import android.content.Context
import android.util.Log
import app.feedback.config.FeedbackConfig
import app.logging.Logger
import com.medallia.digital.mobilesdk.MDExternalError
import com.medallia.digital.mobilesdk.MDFeedbackListener
import com.medallia.digital.mobilesdk.MDFeedbackListenerData
import com.medallia.digital.mobilesdk.MDFormListener
import com.medallia.digital.mobilesdk.MDFormListenerData
import com.medallia.digital.mobilesdk.MDResultCallback
import com.medallia.digital.mobilesdk.MedalliaDigital
import com.se.module.seconstants.feedback.SEFeedbackStatus
import com.se.module.seconstants.feedback.SEStoreReviewStatus
import com.se.module.sefeedback.SEFeedbackModule
import com.se.module.sefeedback.exceptions.SEFeedbackException
import com.se.module.sefeedback.exceptions.SEFeedbackInvalidParameters
import com.se.module.semodulemanager.model.mode.SEModuleMode
import app.feedback.contract.FeedbackHandler
import feedback.medallia.MedalliaSubmitter
import feedback.model.FeedbackFormData
import feedback.model.FeedbackItem
import feedback.model.FeedbackResult
import feedback.medallia.MedalliaFeedbackRequest
import feedback.payload.FeedbackPayload
import feedback.review.StoreReviewStrings

/**
 * Per-form state lives in mutable fields, so each submit overwrites the callback, formId and
 * store flag of the form before it.
 */
class SEMedalliaFeedbackService() : FeedbackHandler {

    private val tag: String = "SEMedalliaService"
    /**
     * Set only by submit; calling process earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callback: (Result<Any?>) -> Unit
    lateinit var context: Context
    lateinit var formId: String
    var storeReviewEnabled: Boolean = false
    /**
     * Payload keys for rating and comment; a payload without a rating becomes a failure result.
     */
    private var ratingKey: String = "mobile_app_nss"
    private var commentKey: String = "mobile_app_comment"

    /**
     * These listeners are registered once, at construction, and serve every form shown later.
     */
    constructor(application: Application, token: String) : this() {
        MedalliaDigital.init(application, token, object : MDResultCallback {
            // init success
            override fun onSuccess() {
            }

            // init fail
            override fun onError(e: MDExternalError?) {
                Log.e(tag, "init Error: $e")
            }
        })

        MedalliaDigital.setFeedbackListener(object : MDFeedbackListener {
            // feedback processed by medallia sdk
            override fun onFeedbackSubmitted(mdFeedbackListenerData: MDFeedbackListenerData) {
                // The result goes to the module's handleResult, not to the submit callback.
                val feedbackPayload = MedalliaSubmitter.parseFeedbackPayload(mdFeedbackListenerData.feedbackPayload)
                processFeedback(feedbackPayload)
            }
        })

        MedalliaDigital.setFormListener(object : MDFormListener {
            // feedback filling was aborted by user
            override fun onFormDismissed(mdFormListenerData: MDFormListenerData) {
                // An abort carries no item; the store status follows the flag of the last form
                // shown.
                val feedbackResult = FeedbackResult(
                    null,
                    SEFeedbackStatus.ABORTED,
                    if (storeReviewEnabled) SEStoreReviewStatus.NOT_REACHED else SEStoreReviewStatus.NOT_REQUIRED,
                )
                // If the module instance is gone, the result is dropped.
                SEFeedbackModule.getInstanceOrNull()?.handleResult(Result.success(feedbackResult))
            }
        })
    }

    override fun process(result: Result<Any>) {
        callback(result)
    }

    override fun submit(
        context: Context,
        data: FeedbackFormData,
        callback: (Result<Any?>) -> Unit,
    ) {
        // check data type is medallia
        // check data formId provided
        when (data) {
            // A wrong type is an invalid-parameters error, but an empty formId is a plain feedback
            // error.
            !is MedalliaFeedbackRequest -> {
                callback(Result.failure(SEFeedbackInvalidParameters("form data is not Medallia type")))
                return
            }

            else -> {
                if (data.formId.isEmpty()) {
                    callback(Result.failure(SEFeedbackException("formId is not provided")))
                    return
                }
            }
        }

        // Stored before the form is shown because the constructor's listeners read
        // storeReviewEnabled and formId when feedback arrives.
        this.callback = callback
        this.context = context
        this.formId = data.formId
        this.storeReviewEnabled = data.storeFlowEnabled

        // survey params
        MedalliaSubmitter.addSurveyParameters(
            context,
            data.surveyType,
            data.appBucket,
        )

        // show form
        MedalliaDigital.showForm(formId, object : MDResultCallback {
            // form shown
            override fun onSuccess() {
            }

            // form could not be shown
            override fun onError(error: MDExternalError) {
                // Uses the callback argument of this call, not the stored field.
                callback(Result.failure(SEFeedbackException("Show Form Error ${error.message}")))
            }
        })
    }

    fun processFeedback(feedbackPayload: FeedbackPayload) {

        // read result
        val comment = MedalliaSubmitter.getComment(
            feedbackPayload,
            commentKey
        )
        // Every branch below overwrites this status.
        val storeReviewStatus =
            StoreReviewStrings.statusFor(
                storeReviewEnabled,
            )

        val rating = MedalliaSubmitter.getRating(
            feedbackPayload,
            ratingKey
        )

        // No item can be built without a rating, so the whole result fails even when a comment
        // exists.
        if (rating == null) {
            SEFeedbackModule.getInstanceOrNull()
                ?.handleResult(Result.failure(SEFeedbackException("Rating is null")))
            return
        }

        val feedbackItem = FeedbackItem(
            FeedbackItem.toRating(rating),
            comment.orEmpty(),
            formId,
        )

        val feedbackResult = FeedbackResult(
            feedbackItem,
            SEFeedbackStatus.COMPLETED,
            storeReviewStatus,
        )

        // step 1. check medallia result
        // when rating value is lower then threshold then return result
        if (storeReviewEnabled && rating < FeedbackConfig.minStoreRating) {
            // Reached when the rating is below FeedbackConfig.minStoreRating; if that is 4, a rating of 3
            // ends here without the store popup.
            feedbackResult.storeReviewStatus = SEStoreReviewStatus.NOT_REACHED
            SEFeedbackModule.getInstanceOrNull()
                ?.handleResult(Result.success(feedbackResult))
        } else if (storeReviewEnabled) {
            // step 2.
            // medallia rating value is grater then threshold then:
            // show google store feedback,
            // and return result (rating, comment)
            Logger.debug(
                "sefeedback",
                "Store popup displayed, url: ${SEFeedbackModule.getInstanceOrNull()?.configuration?.storeURL}",
                SEFeedbackModule.getInstanceOrNull(),
            )
            StoreReviewStrings.showStoreReviewPopup(
                context,
            ) { storeReviewPopupResult ->
                // step 3. If user wants to redirect to google store then redirect; in every case
                //  return (rating, comment)
                val goToGoogleStore = storeReviewPopupResult == SEStoreReviewStatus.REDIRECTED

                // The popup's answer replaces the status set earlier.
                feedbackResult.storeReviewStatus = storeReviewPopupResult

                // In DEMO mode a redirect is reported as REDIRECTED but the store is not opened.
                if (goToGoogleStore && SEFeedbackModule.getInstanceOrNull()?.mode != SEModuleMode.DEMO) {
                    StoreReviewStrings.goToGooglePlayStore(
                        context,
                    )
                }

                SEFeedbackModule.getInstanceOrNull()?.handleResult(Result.success(feedbackResult))
            }
        } else {
            //  else return (rating, comment)
            feedbackResult.storeReviewStatus = SEStoreReviewStatus.NOT_REQUIRED
            // With the store flow off, every rating ends here as NOT_REQUIRED.
            SEFeedbackModule.getInstanceOrNull()
                ?.handleResult(Result.success(feedbackResult))
        }
    }
}
