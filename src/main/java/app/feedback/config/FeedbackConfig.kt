package app.feedback.config

class FeedbackConfig(
    val version: Int,
    val storeURL: String,
    val rating: Int,
    val texts: SEFeedbackKeys?
) {
    companion object {
        var promptInterval = 7
        /**
         * Half the prompt interval; the default 7 gives 3.5.
         */
        val averageInterval get() = promptInterval.toFloat() / 2.0
    }
}
