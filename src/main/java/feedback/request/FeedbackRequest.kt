package feedback.request

import com.se.module.seconstants.feedback.SEFeedbackOrigin
import feedback.model.FeedbackFormData

/**
 * A feedback flow on the app's own screen: the origin decides whether it can be postponed, the
 * topic is shown above the stars.
 */
class FeedbackRequest(
    val origin: SEFeedbackOrigin,
    val storeFlowEnabled: Boolean,
    val topic: String?,
) : FeedbackFormData
