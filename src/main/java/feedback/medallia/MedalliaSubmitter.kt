/*
 * Reads answers out of a feedback payload parsed from JSON and passes survey context to the
 * Medallia SDK as custom parameters. parseFeedbackPayload turns a JSON string into a
 * FeedbackPayload with Gson. getRating and getComment then walk that payload's option groups for a
 * question whose path equals a given field name. addSurveyParameters gathers language and country
 * from the module and stored user values from SettingsReader, then sets each one on
 * MedalliaDigital.
 */
package feedback.medallia

import android.content.Context
import com.google.gson.Gson
import com.medallia.digital.mobilesdk.MedalliaDigital
import com.se.module.sefeedback.SEFeedbackModule
import com.se.module.sefeedback.model.medallia.MedalliaCustomParameters
import feedback.payload.FeedbackPayload
import feedback.review.SettingsReader

internal object MedalliaSubmitter {

    fun getRating(feedbackPayload: FeedbackPayload, ratingFieldName: String): Float? {
        // The option groups are asserted non-null, so a payload without them throws here instead
        // of returning null. Groups and questions are searched in order and the first path match
        // wins; null comes back only once every group is exhausted.
        val optionGroups = feedbackPayload.optionGroups!!.iterator()
        do {
            if (!optionGroups.hasNext()) {
                return null
            }
            val questions = optionGroups.next().questions.iterator()
            while (questions.hasNext()) {
                val question = questions.next()

                // Calling equals on the non-null field name means a question with a null path
                // simply fails to match.
                if (ratingFieldName.equals(question.path)) {
                    // The matched question's numeric value is returned as it is, so a match can
                    // still yield null.
                    return question.numericValue
                }
            }
        } while (true)
    }

    fun getComment(feedbackPayload: FeedbackPayload, commentFieldName: String): String? {
        val optionGroups = feedbackPayload.optionGroups!!.iterator()
        do {
            if (!optionGroups.hasNext()) {
                return null
            }
            val questions = optionGroups.next().questions.iterator()
            while (questions.hasNext()) {
                val question = questions.next()
                 // Same search as getRating, but the matched question's text value is returned
                 // instead of its numeric one.
                 if (commentFieldName.equals(question.path)) {
                    return question.value
                 }
            }
        } while (true)
    }

    fun parseFeedbackPayload(json: String): FeedbackPayload {
        // A fresh Gson instance is built on each call; nothing is cached between parses.
        val gson = Gson()
        return gson.fromJson(json, FeedbackPayload::class.java)
    }

    fun addSurveyParameters(context: Context, surveyType: String, appBucket: String?) {
        val module = SEFeedbackModule

        MedalliaDigital.setCustomParameter(MedalliaCustomParameters.SURVEYLANGCODE.label, module.language)
        MedalliaDigital.setCustomParameter(MedalliaCustomParameters.SURVEYCOUNTRYCODE.label, module.country)
        MedalliaDigital.setCustomParameter(MedalliaCustomParameters.SUBCHANNEL.label, SettingsReader.getSearchArea(context))
        MedalliaDigital.setCustomParameter(MedalliaCustomParameters.CHANNEL.label, SettingsReader.getClassLevel(context))
        MedalliaDigital.setCustomParameter(MedalliaCustomParameters.LOGGEDINUSER.label, SettingsReader.getLoggedInUserLabel(context))
        MedalliaDigital.setCustomParameter(MedalliaCustomParameters.SURVEYFEDERATEDID.label, SettingsReader.getFederatedId(context))
        MedalliaDigital.setCustomParameter(MedalliaCustomParameters.SURVEYLANGCOUNTRYCODE.label, SettingsReader.getLocaleCode())
        MedalliaDigital.setCustomParameter(MedalliaCustomParameters.SURVEYTYPE.label, surveyType)
        // APPBUCKET is only set when a bucket is given; with null this call leaves that parameter
        // untouched.
        if (appBucket != null) {
            MedalliaDigital.setCustomParameter(MedalliaCustomParameters.APPBUCKET.label, appBucket)
        }
    }

}
