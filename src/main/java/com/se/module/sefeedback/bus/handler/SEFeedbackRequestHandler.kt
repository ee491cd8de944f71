/*
 * Answers a feedback bus request through the callback with a map. The map is either a result map
 * (feedback status, store-review status, rating, comment, topic) or a single "seError" entry
 * holding an exception. handleMessage checks the message type, the module context and three
 * required parameters in turn, and each failure returns early. It then asks the module's
 * busDelegate for form data. If there is none, it reports a postponed result. Otherwise it passes
 * the form to SEFeedback.submitFeedback and maps that result.
 */
package com.se.module.sefeedback.bus.handler

import app.bus.BusMessage
import app.bus.RequestHandler
import com.se.module.seconstants.feedback.SEFeedbackOrigin
import com.se.module.seconstants.feedback.SEFeedbackStatus
import com.se.module.seconstants.feedback.SEStoreReviewStatus
import com.se.module.sefeedback.SEFeedback
import com.se.module.sefeedback.SEFeedbackModule
import com.se.module.sefeedback.exceptions.SEFeedbackException
import com.se.module.sefeedback.exceptions.SEFeedbackInvalidParameters
import feedback.model.FeedbackResult

class SEFeedbackRequestHandler : RequestHandler {
    /**
     * Failures are handed to callback as map values and are not thrown to the caller.
     */
    override fun handleMessage(message: Any?, callback: (Any?) -> Unit) {
        if (message !is BusMessage) {
            callback.invoke(
                buildExceptionMap(
                    message = "Invalid message type. Expected non-null SEBusMessage"
                )
            )
            return
        }

        val module = SEFeedbackModule.getInstanceOrNull()
        val context = module?.context

        if (module == null || context == null) {
            callback.invoke(buildExceptionMap(message = "Module context not found"))
            return
        }

        // The safe casts turn values of the wrong type into null, so a non-String feedbackId is
        // reported as missing, the same as an absent one.
        val feedbackId = (message.data)["feedbackId"] as? String
        val featureName = (message.data)["featureName"] as? String
        val origin = (message.data)["origin"] as? SEFeedbackOrigin

        // Checked in this order, so only the first missing parameter is reported; an empty string
        // counts as missing.
        if (feedbackId.isNullOrEmpty()) {
            callback.invoke(buildInvalidParametersMap("feedbackId parameter is missing"))
            return
        }

        if (featureName.isNullOrEmpty()) {
            callback.invoke(buildInvalidParametersMap("featureName parameter is missing"))
            return
        }

        if (origin == null) {
            callback.invoke(buildInvalidParametersMap("origin parameter is missing"))
            return
        }

        try {
            val formData = module.busDelegate.buildFormData(message.data)
            // Null form data is reported as a POSTPONED result, not as an error.
            if (formData == null) {
                // Only a Boolean true gives NOT_REACHED; an absent, false or non-Boolean value
                // (such as the string "true") gives NOT_REQUIRED.
                val storeReviewEnabled = (message.data)["storeFlowEnabled"]
                val storeReviewStatus: SEStoreReviewStatus =
                    if (storeReviewEnabled as? Boolean == true) SEStoreReviewStatus.NOT_REACHED else SEStoreReviewStatus.NOT_REQUIRED
                callback.invoke(
                    buildResultMap(
                        FeedbackResult(
                            storeReviewStatus = storeReviewStatus,
                            feedbackStatus = SEFeedbackStatus.POSTPONED,
                            feedbackItem = null,
                        )
                    )
                )
                return
            }
            // A failure is wrapped with its exception as the cause. A success that is not a
            // FeedbackResult becomes a result map of five nulls.
            SEFeedback.submitFeedback(
                context = context,
                data = formData,
            ) { result ->
                if (result.isFailure) {
                    callback.invoke(
                        buildExceptionMap(
                            message = "Feedback flow error",
                            cause = result.exceptionOrNull()
                        )
                    )
                } else {
                    callback.invoke(buildResultMap(feedbackResult = result.getOrNull() as? FeedbackResult))
                }
            }
        } catch (e: Exception) {
            // Catches only exceptions thrown while this block runs.
            callback.invoke(buildExceptionMap(message = "An exception occurred", e))
        }
    }

    /**
     * Always holds the same five keys; a null result or item leaves those keys mapped to null.
     */
    private fun buildResultMap(feedbackResult: FeedbackResult?): Map<String, Any?> {
        return mapOf(
            "feedbackStatus" to feedbackResult?.feedbackStatus,
            "storeReviewStatus" to feedbackResult?.storeReviewStatus,
            "rating" to feedbackResult?.feedbackItem?.rating,
            "comment" to feedbackResult?.feedbackItem?.comment,
            "topic" to feedbackResult?.feedbackItem?.topic,
        )
    }

    /**
     * Error maps carry only the seError key, which result maps never contain.
     */
    private fun buildExceptionMap(
        message: String,
        cause: Throwable? = null
    ): Map<String, Any?> =
        mapOf("seError" to SEFeedbackException(message, cause))

    /**
     * The invalid-parameters subclass still matches checks for SEFeedbackException.
     */
    private fun buildInvalidParametersMap(message: String): Map<String, Any?> =
        mapOf("seError" to SEFeedbackInvalidParameters(message))
}
