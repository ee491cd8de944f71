/*
 * Single-method mapping contract; values in the event data map may be null.
 */
package app.feedback.events

import feedback.model.FeedbackFormData

/**
 * Turns the data of a bus request into the request of the module's platform, or null when that
 * platform has no flow for it.
 */
interface FeedbackParamsFactory {
    fun buildFormData(eventData: Map<String, Any?>): FeedbackFormData?
}
