/*
 * Two-step contract: submit starts a flow with the form data, and process is later given that
 * flow's outcome as a Result.
 */
package app.feedback.contract

import android.content.Context
import feedback.model.FeedbackFormData

/**
 * A feedback platform: runs the flow a request asks for, then hands the flow's end result to the
 * callback of that request.
 */
interface FeedbackHandler {
    fun submit(context: Context, data: FeedbackFormData, callback: (Result<Any?>) -> Unit)

    fun process(result: Result<Any>)
}
