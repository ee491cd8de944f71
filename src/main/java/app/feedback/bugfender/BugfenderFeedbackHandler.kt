/*
 * Sends user feedback to Bugfender. Activation initializes the SDK with the application token, and
 * deactivation calls the same initialization with an empty token. submit accepts only a
 * FeedbackRequest, keeps the caller's callback, and opens AskForFeedbackActivity; process later
 * passes the outcome to that stored callback. Calls must therefore go submit first and process
 * after, and only the latest caller's callback is held. While the feedback module is in DEMO mode,
 * no Bugfender call is made.
 */
package app.feedback.bugfender

import android.content.Context
import androidx.core.content.ContextCompat
import app.feedback.contract.FeedbackHandler
import app.feedback.contract.FeedbackSink
import com.bugfender.sdk.Bugfender
import com.se.module.sefeedback.SEFeedbackModule
import com.se.module.sefeedback.activities.AskForFeedbackActivity
import com.se.module.sefeedback.exceptions.SEFeedbackInvalidParameters
import com.se.module.semodulemanager.model.mode.SEModuleMode
import feedback.model.FeedbackFormData
import feedback.model.FeedbackItem
import feedback.request.FeedbackRequest

internal class BugfenderFeedbackHandler(
    private val applicationToken: String,
    private val autoFetchAndroidId: Boolean
) : FeedbackHandler, FeedbackSink {

    /**
     * This is set by submit. process before any submit throws, and a later submit
     * replaces the earlier caller's callback.
     */
    private lateinit var callback: (Result<Any?>) -> Unit

    override fun onDeactivated(context: Context) {
        initBugfender(context, "")
    }
    override fun onActivated(context: Context) {
        initBugfender(context, applicationToken)
    }

    override fun submit(
        context: Context,
        data: FeedbackFormData,
        callback :(Result<Any?>)->Unit
    ) {
        // Data of the wrong type fails at once through the given callback and leaves the stored
        // callback unchanged.
        if(data !is FeedbackRequest){
            callback(
                Result.failure(
                    SEFeedbackInvalidParameters(
                            "form data is not Bugfender type"
                    )
                )
            )
            return
        }
        // This is stored before launching so a result arriving through process reaches
        // this caller.
        this.callback = callback
        // The activity starts with no options Bundle.
        ContextCompat.startActivity(context, AskForFeedbackActivity.createIntent(context, data), null)
    }

    override fun process(result: Result<Any>) {
        callback(result)
    }

    fun initBugfender(
        context: Context,
        applicationToken: String
    ) {
        val module = SEFeedbackModule.getInstanceOrNull()
        // If no module instance exists, mode is null, which is not DEMO, so Bugfender is still
        // initialized.
        if (module?.mode != SEModuleMode.DEMO)
            Bugfender.init(
                context,
                applicationToken,
                false,
                autoFetchAndroidId
        )
    }

    fun logFeedbackItem(feedbackItem: FeedbackItem) {
        val module = SEFeedbackModule.getInstanceOrNull()
        if (module?.mode != SEModuleMode.DEMO)
            // The topic line joins the rating and the topic, so rating 4 with topic "Login"
            // becomes "[4] Login".
            Bugfender.sendUserFeedback(
                formatter.formatTopic(
                    feedbackItem.rating,
                    feedbackItem.topic
                ),
                feedbackItem.comment
        )
    }

    private object TopicFormatter {
        fun formatTopic(rating: Int, topic: String) : String =
            String.format(
                "[%s] %s",
                rating.toString(),
                topic
            )
    }

    companion object {
        private val formatter = TopicFormatter
    }
}
