package app.feedback.events

import app.feedback.handler.FeedbackFormHandler
import com.se.module.seconstants.feedback.SEFeedbackOrigin
import com.se.module.sefeedback.FeedbackModule
import feedback.model.FeedbackFormData
import feedback.request.FeedbackRequest

class FeedbackEventConverter : FeedbackParamsFactory {

    override fun create(eventData: Map<String, Any?>): FeedbackFormData? {
        val feedbackModule = FeedbackModule.getInstance()

        // Null when no module instance exists or its service is not a FeedbackFormHandler.
        return feedbackModule?.let { feedback ->
            if (feedback.service is FeedbackFormHandler) {

                // Hard cast: throws if "origin" is missing or of another type.
                val origin = eventData["origin"] as SEFeedbackOrigin
                // Missing or non-Boolean values fall back to false.
                val storeFlowEnabled = eventData["storeFlowEnabled"] as? Boolean ?: false
                val topic = eventData["topic"] as? String

                FeedbackRequest(origin, storeFlowEnabled, topic)
            } else {
                null
            }
        }
    }
}
