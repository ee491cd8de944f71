/*
 * Turns a map of event values into a FeedbackRequest returned as FeedbackFormData, but only while
 * the feedback module's current service is a BugfenderFeedbackHandler; otherwise it returns null.
 */
package app.feedback.events

import app.feedback.bugfender.BugfenderFeedbackHandler
import com.se.module.seconstants.feedback.SEFeedbackOrigin
import com.se.module.sefeedback.SEFeedbackModule
import feedback.model.FeedbackFormData
import feedback.request.FeedbackRequest

class FeedbackEventConverter : FeedbackParamsFactory {

    override fun buildFormData(eventData: Map<String, Any?>): FeedbackFormData? {
        val feedbackModule = SEFeedbackModule.getInstanceOrNull()

        // Null when no module instance exists or its service is not a BugfenderFeedbackHandler.
        return feedbackModule?.let { feedback ->
            if (feedback.service is BugfenderFeedbackHandler) {

                // A hard cast: a missing or wrongly typed origin entry throws instead of returning
                // null.
                val origin = eventData["origin"] as SEFeedbackOrigin
                // Safe casts here: a missing or non-Boolean flag becomes false, and a non-String
                // topic becomes null.
                val storeFlowEnabled = eventData["storeFlowEnabled"] as? Boolean ?: false
                val topic = eventData["topic"] as? String

                FeedbackRequest(origin, storeFlowEnabled, topic)
            } else {
                null
            }
        }
    }
}
