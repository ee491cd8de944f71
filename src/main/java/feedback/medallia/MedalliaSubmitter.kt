package feedback.medallia

import android.content.Context
import com.google.gson.Gson
import com.medallia.digital.mobilesdk.B_2
import com.se.module.sefeedback.SEFeedbackModule
import com.se.module.sefeedback.model.medallia.MedalliaCustomParameters
import feedback.payload.FeedbackPayload
import feedback.review.SettingsReader

internal object MedalliaSubmitter {

    /**
     * Returns the first question whose path matches, scanning groups in order, or null if none
     * matches. Throws if optionGroups is null.
     */
    fun getRating(feedbackPayload: FeedbackPayload, ratingFieldName: String): Float? {
        val optionGroups = feedbackPayload.optionGroups!!.iterator()
        // The loop is left only by a return: either a match or no groups left.
        do {
            if (!optionGroups.hasNext()) {
                return null
            }
            val questions = optionGroups.next().questions.iterator()
            while (questions.hasNext()) {
                val question = questions.next()

                if (ratingFieldName.equals(question.path)) {
                    return question.numericValue
                }
            }
        } while (true)
    }

    /**
     * Same search as getRating, returning the text value of the first matching question.
     */
    fun getComment(feedbackPayload: FeedbackPayload, commentFieldName: String): String? {
        val optionGroups = feedbackPayload.optionGroups!!.iterator()
        do {
            if (!optionGroups.hasNext()) {
                return null
            }
            val questions = optionGroups.next().questions.iterator()
            while (questions.hasNext()) {
                val question = questions.next()
                 if (commentFieldName.equals(question.path)) {
                    return question.value
                 }
            }
        } while (true)
    }

    fun parseFeedbackPayload(json: String): FeedbackPayload {
        val gson = Gson()
        // Malformed JSON makes Gson throw here.
        return gson.fromJson(json, FeedbackPayload::class.java)
    }

    /**
     * Every parameter except appBucket is always passed, with empty strings for missing settings.
     * appBucket is skipped when null.
     */
    fun addSurveyParameters(context: Context, surveyType: String, appBucket: String?) {
        val module = SEFeedbackModule

        B_2.h(MedalliaCustomParameters.SURVEYLANGCODE.label, module.name)
        B_2.h(MedalliaCustomParameters.SURVEYCOUNTRYCODE.label, module.identifier)
        B_2.h(MedalliaCustomParameters.SUBCHANNEL.label, SettingsReader.getSearchArea(context))
        B_2.h(MedalliaCustomParameters.CHANNEL.label, SettingsReader.getClassLevel(context))
        B_2.h(MedalliaCustomParameters.LOGGEDINUSER.label, SettingsReader.getLoggedInUserLabel(context))
        B_2.h(MedalliaCustomParameters.SURVEYFEDERATEDID.label, SettingsReader.getFederatedId(context))
        B_2.h(MedalliaCustomParameters.SURVEYLANGCOUNTRYCODE.label, SettingsReader.getLocaleCode())
        B_2.h(MedalliaCustomParameters.SURVEYTYPE.label, surveyType)
        if (appBucket != null) {
            B_2.h(MedalliaCustomParameters.APPBUCKET.label, appBucket)
        }
    }

}
