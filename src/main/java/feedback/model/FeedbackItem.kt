/*
 * Holds one feedback answer (rating, comment, topic) and converts a raw float rating into the
 * integer scale used for it.
 */
package feedback.model

import kotlin.math.roundToInt

data class FeedbackItem(
    var rating: Int,
    var comment: String,
    var topic: String,
) {

    override fun toString(): String {
        return "SEFeedbackItem(rating=$rating, comment=$comment, topic=$topic)"
    }

    companion object FeedbackItemFactory {
        /**
         * Values up to 5 are doubled before rounding, so 3.5 gives 7 and 4.2 gives 8. Larger
         * values are only rounded, so 7.4 gives 7.
         */
        fun toRating(value: Float): Int {
            return when {
                value <= 5 -> (2 * value).roundToInt()
                else -> value.roundToInt()
            }
        }
    }

}
