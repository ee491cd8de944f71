/*
 * Lifecycle hooks; each call receives a Context for the platform's setup or teardown.
 */
package app.feedback.contract

import android.content.Context

/**
 * A feedback platform told when the module is activated or deactivated.
 */
interface FeedbackSink {
    fun onActivated(context: Context)

    fun onDeactivated(context: Context)
}
