/*
 * Gson model of survey answers: groups of questions, each with a path and a numeric or text value.
 */
package feedback.payload

/**
 * The answers of a survey form, as the survey SDK hands them over (JSON read with Gson): each
 * question names its path and holds a numeric or a text value.
 */
class FeedbackPayload(
    val optionGroups: List<OptionGroup>?,
) {
    class OptionGroup(val questions: List<Question>)

    /**
     * Every field may be null, since Gson leaves absent keys null.
     */
    class Question(val path: String?, val numericValue: Float?, val value: String?)
}
