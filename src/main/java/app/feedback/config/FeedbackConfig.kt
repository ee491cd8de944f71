package app.feedback.config

class FeedbackConfig(
    val drawableId: Int,
    val storeURL: String,
    val rating: Int,
    val texts: SEFeedbackKeys?
) {
    companion object {
        var storeReviewThreshold = 7
        /**
         * Half the store review threshold, in stars; the default 7 gives 3.5.
         */
        val minStoreRating get() = storeReviewThreshold.toFloat() / 2.0
    }
}
