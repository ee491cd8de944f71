package feedback.medallia

import com.se.module.seconstants.feedback.SEFeedbackOrigin
import feedback.model.FeedbackFormData

/**
 * A survey form of the survey SDK, with the survey type and the optional app bucket sent as its
 * custom parameters.
 */
class MedalliaFeedbackRequest(
    val origin: SEFeedbackOrigin,
    val storeFlowEnabled: Boolean,
    val formId: String,
    val surveyType: String,
    val appBucket: String?,
) : FeedbackFormData
