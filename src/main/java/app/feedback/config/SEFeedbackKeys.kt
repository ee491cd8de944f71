/*
 * Groups eleven mutable String properties, each with a default, that carry the texts for a
 * feedback page and a store prompt; as a data class it gets value equality and copy.
 */
package app.feedback.config

data class SEFeedbackKeys(
    var sefeedbackPageTitle: String = "",
    var sefeedbackTopic: String = "",
    var sefeedbackPostpone: String = "",
    var sefeedbackCongrats: String = "",
    var sefeedbackComment: String = "",
    var sefeedbackSubmit: String = "",
    var sefeedbackStoreTitle: String = "",
    var sefeedbackStoreText: String = "",
    var sefeedbackStoreGo: String = "",
    var sefeedbackStorePostpone: String = "",
    var sefeedbackStoreDecline: String = "",
)
