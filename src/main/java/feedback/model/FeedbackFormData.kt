package feedback.model

/**
 * What a feedback service is asked to run: a request of the platform it was initialized for.
 */
interface FeedbackFormData
