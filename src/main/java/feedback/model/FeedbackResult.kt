/*
 * Bundles the outcome of a feedback flow: the optional feedback item, its feedback status and the
 * store-review status, which updateStoreReview can lower.
 */
package feedback.model

import com.se.module.seconstants.feedback.SEFeedbackStatus
import com.se.module.seconstants.feedback.SEStoreReviewStatus

data class FeedbackResult(
    var feedbackItem: FeedbackItem?,
    var feedbackStatus: SEFeedbackStatus,
    var storeReviewStatus: SEStoreReviewStatus,
) {
    override fun toString(): String {
        return "SEFeedbackResult(feedbackItem=$feedbackItem, feedbackStatus=$feedbackStatus, storeReviewStatus=$storeReviewStatus)"
    }

    /**
     * This can only move the status to NOT_REQUIRED. When a review is required, the current status
     * is kept unchanged.
     */
    fun updateStoreReview(storeReviewRequired: Boolean) {
        if (!storeReviewRequired) {
            storeReviewStatus = SEStoreReviewStatus.NOT_REQUIRED
        }
    }
}
