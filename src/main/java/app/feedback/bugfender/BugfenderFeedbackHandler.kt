package app.feedback.bugfender

import android.content.Context
import app.activity.ActivityLauncher
import app.feedback.contract.FeedbackHandler
import app.feedback.contract.FeedbackSink
import app.feedback.request.FeedbackRequest
import com.bugfender.sdk.a_2
import com.se.module.sefeedback.SEFeedbackModule
import com.se.module.sefeedback.activities.AskForFeedbackActivity
import com.se.module.sefeedback.exceptions.SEFeedbackInvalidParameters
import com.se.module.semodulemanager.model.mode.SEModuleMode
import feedback.model.FeedbackFormData
import feedback.model.FeedbackItem

internal class BugfenderFeedbackHandler(
    private val applicationToken: String,
    private val debugEnabled: Boolean
) : FeedbackHandler, FeedbackSink {

    /**
     * This is set by sendFeedback. onFeedbackResult before any send throws, and a later send
     * replaces the earlier caller's callback.
     */
    private lateinit var callback: (Result<Any?>) -> Unit

    override fun initialize(context: Context) {
        initBugfender(context, "")
    }
    override fun initializeWithToken(context: Context) {
        initBugfender(context, applicationToken)
    }

    override fun sendFeedback(
        context: Context,
        data: FeedbackFormData,
        callback :(Result<Any?>)->Unit
    ) {
        // Only FeedbackRequest can be launched; other form data fails the callback at once and
        // starts nothing.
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
        // This is stored before launching so a result arriving through onFeedbackResult reaches
        // this caller.
        this.callback = callback
        ActivityLauncher.launch(context, AskForFeedbackActivity.createIntent(context, data), null)
    }

    override fun onFeedbackResult(result: Any?) {
        callback(Result.success(result))
    }

    fun initBugfender(
        context: Context,
        applicationToken: String
    ) {
        val module = SEFeedbackModule.getInstance()
        // This is skipped only in DEMO mode; a null module instance still initializes.
        if (module?.getMode() != SEModuleMode.DEMO)
            a_2.i(
                context,
                applicationToken,
                false,
                debugEnabled
        )
    }

    fun logFeedbackItem(feedbackItem: FeedbackItem) {
        val module = SEFeedbackModule.getInstance()
        // The DEMO rule from initBugfender applies here too, including when the module is null.
        if (module?.getMode() != SEModuleMode.DEMO)
            a_2.m(
                formatter.formatTopic(
                    feedbackItem.rating,
                    feedbackItem.topic
                ),
                feedbackItem.comment
        )
    }

    private object TopicFormatter {
        /**
         * For example, rating 4 and topic "Battery" give "[4] Battery".
         */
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
