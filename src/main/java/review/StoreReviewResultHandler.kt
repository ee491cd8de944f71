/*
 * Stateless: each result is checked on its own, and at most one debug line is written, tagged for
 * the feedback module.
 */
package review

import app.logging.Logger
import com.se.module.sefeedback.SEFeedbackModule
import feedback.model.FeedbackResult

/**
 * Told the end result of each feedback flow; it logs the store-review outcome.
 */
object StoreReviewResultHandler {
    fun handle(result: Result<Any>) {
        // A failed result, or a success whose value is not a FeedbackResult, returns without
        // logging.
        val feedbackResult = result.getOrNull() as? FeedbackResult ?: return
        Logger.debug("sefeedback", "Store review: ${feedbackResult.storeReviewStatus}", SEFeedbackModule.getInstanceOrNull())
    }
}
