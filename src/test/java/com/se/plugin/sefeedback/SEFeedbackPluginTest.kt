/*
 * Drives the feedback plugin end to end through a Host that dispatches plugin actions and
 * simulates screens. The tests check what the module records in its reporting SDK, which store
 * intents it fires and the JSON each flow answers. Every test begins with start(), which destroys
 * any leftover module before initializing and activating it, so one test's configuration never
 * leaks into the next. A flow is started with cordova and returns a Pending. A null await means
 * the flow is still on its screen, so the test taps through it before reading the final answer
 * with result.
 */
package com.se.plugin.sefeedback

import android.content.Intent
import com.bugfender.sdk.Bugfender
import com.medallia.digital.mobilesdk.MDLogLevel
import com.medallia.digital.mobilesdk.MedalliaDigital
import com.se.eeo.host.Host
import com.se.module.sefeedback.SEFeedbackModule
import com.se.module.sefeedback.activities.AskForFeedbackActivity
import com.se.module.semodulemanager.model.ActivationState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SEFeedbackPluginTest {

    /**
     * The store address is passed as androidStoreUrl. It is then expected back both in the module
     * configuration and as the data of the view intent that "Rate now" fires.
     */
    private val store = "https://play.google.com/store/apps/details?id=com.se.eeo"

    /** A started app whose feedback module is initialized for [platform] and activated in [mode]. */
    private fun start(platform: String = "BUGFENDER", mode: String = "STANDARD", threshold: Int = 7): Host {
        val host = Host.start()
        // The module outlives Host.start as a singleton, so it is destroyed first; initialize then
        // builds a fresh one with this test's platform, mode and threshold.
        SEFeedbackModule.getInstanceOrNull()?.destroyModule()
        // The threshold is compared with ratings on the doubled scale the tests show: 4 stars are
        // reported as 8, so with the default 7 the store is offered, and with 9 it is not.
        val config = JSONObject().put("applicationToken", "token-$platform").put("platformName", platform)
            .put("androidStoreUrl", store).put("defaultStarNumber", 6).put("picture", "sefeedback_app_icon.png")
            .put("storeReviewThreshold", threshold)
        // Both calls must succeed, in this order. Activate takes the mode name, and
        // askForStoreReview fails once the module is deactivated.
        assertTrue(host.call("SEFeedbackPlugin", "initialize", config)!!.ok)
        assertTrue(host.call("SEFeedbackPlugin", "activate", mode)!!.ok)
        return host
    }

    /**
     * The options travel as one JSON object, the single element of the argument array. Pair values
     * may be strings or booleans.
     */
    private fun Host.flow(vararg args: Pair<String, Any?>) =
        cordova("SEFeedbackPlugin", "runFeedbackFlow", JSONArray().put(JSONObject(mapOf(*args))))

    /** The answer of a finished flow, as JSON. */
    private fun Host.result(pending: Host.Pending): JSONObject {
        // The !! fails the test when await returns null, meaning the flow was still open.
        val answer = await(pending)!!
        assertTrue(answer.toString(), answer.ok)
        // The message is the JSON text of the flow result, holding feedbackStatus,
        // storeReviewStatus and feedbackItem.
        return JSONObject(answer.message!!)
    }

    /**
     * The rating and the comment are filled in before Submit, which sends them together.
     */
    private fun Host.rateAndSubmit(stars: Float, comment: String) {
        rate(stars)
        type("Comment", comment)
        click("Submit")
    }

    @Test
    fun initializeConfiguresEachPlatformAndTheModuleAnswersItsActions() {
        val host = start()
        // The token built from the platform name reaches that SDK's init record.
        assertTrue(Bugfender.records().last() == "init token-BUGFENDER")
        // getMode answers the mode as a JSON string, hence the escaped quotes.
        assertEquals("\"STANDARD\"", host.call("SEFeedbackPlugin", "getMode")!!.message)
        assertTrue(host.call("SEFeedbackPlugin", "setMode", "DEMO")!!.ok)
        assertEquals("\"DEMO\"", host.call("SEFeedbackPlugin", "getMode")!!.message)
        // The update changes only defaultStarNumber, which becomes the rating of 8. The store URL
        // set by initialize is kept.
        val update = JSONObject().put("defaultStarNumber", 8)
        assertTrue(host.call("SEFeedbackPlugin", "updateConfiguration", update)!!.ok)
        val module = SEFeedbackModule.getInstanceOrNull()!!
        assertEquals(8, module.configuration.rating)
        assertEquals(store, module.configuration.storeURL)
        assertTrue(host.call("SEFeedbackPlugin", "deactivate", "user")!!.ok)
        assertEquals(ActivationState.DEACTIVATED, module.activationState)
        assertTrue(host.call("SEFeedbackPlugin", "destroy")!!.ok)
        // After destroy there is no module, so even getMode answers ERROR.
        assertEquals("ERROR", host.call("SEFeedbackPlugin", "getMode")!!.status)

        start("MEDALLIA")
        // An unknown level name comes back as the message of an IllegalArgumentException, quoted
        // as a JSON string.
        assertTrue(host.call("SEFeedbackPlugin", "setMedalliaLogLevel", "FATAL")!!.ok)
        assertEquals(MDLogLevel.FATAL, MedalliaDigital.logLevel())
        assertEquals("\"java.lang.IllegalArgumentException: logLevel is not valid\"",
            host.call("SEFeedbackPlugin", "setMedalliaLogLevel", "LOUD")!!.message)
    }

    @Test
    fun feedbackScreenSendsTheFeedbackAndOffersTheStore() {
        val host = start()
        // Origin USER, store flow enabled, topic given; the first await below returns null because
        // the feedback screen is showing.
        val pending = host.flow("origin" to "USER", "storeFlowEnabled" to true, "topic" to "Scanning")
        assertTrue(host.await(pending) == null && host.top is AskForFeedbackActivity)
        // A USER flow has no "Later" button, whereas the EVENT flow in
        // feedbackScreenCanBePostponedOrLeft uses one.
        assertFalse(host.show().contains("button: Later"))
        host.rateAndSubmit(4f, "Quick")
        // 4 stars are recorded as [8], with the topic before the comment.
        assertEquals("feedback [8] Scanning: Quick", Bugfender.records().last())
        // 8 reaches the default threshold of 7, so the store prompt follows the submit.
        host.click("Rate now")
        assertEquals(Intent.ACTION_VIEW, host.external.last().action)
        assertEquals(store, host.external.last().dataString)
        // The flow answers only once the user comes back from the store.
        host.comeBack()
        val result = host.result(pending)
        assertEquals("COMPLETED", result.getString("feedbackStatus"))
        assertEquals("REDIRECTED", result.getString("storeReviewStatus"))
        // feedbackItem keeps the key order rating, comment, topic.
        assertEquals("{\"rating\":8,\"comment\":\"Quick\",\"topic\":\"Scanning\"}", result.getJSONObject("feedbackItem").toString())
    }

    @Test
    fun storeReviewFollowsTheThresholdAndTheStoreFlag() {
        val host = start(threshold = 9)
        // With threshold 9, 4 stars give 8, which is below it. The settle lets the screen close
        // and the flow answer NOT_REACHED.
        val below = host.flow("origin" to "USER", "storeFlowEnabled" to true, "topic" to "Scanning")
        host.await(below)
        host.rateAndSubmit(4f, "Good")
        host.settle(600)
        assertEquals("NOT_REACHED", host.result(below).getString("storeReviewStatus"))

        val reached = host.flow("origin" to "USER", "storeFlowEnabled" to true, "topic" to "Scanning")
        host.await(reached)
        // 4.5 stars give exactly 9, which reaches the threshold; "Not now" on the prompt yields
        // POSTPONED.
        host.rateAndSubmit(4.5f, "Great")
        host.click("Not now")
        assertEquals("POSTPONED", host.result(reached).getString("storeReviewStatus"))

        // With the store flag off, even 5 stars (10) yield NOT_REQUIRED.
        val off = host.flow("origin" to "USER", "storeFlowEnabled" to false, "topic" to "Scanning")
        host.await(off)
        host.rateAndSubmit(5f, "Top")
        // A second tap while the screen closes does nothing.
        host.click("Submit")
        host.settle(600)
        assertEquals("NOT_REQUIRED", host.result(off).getString("storeReviewStatus"))
        // A single record proves the second Submit sent nothing.
        assertEquals(1, Bugfender.records().count { it.endsWith("Scanning: Top") })
    }

    @Test
    fun feedbackScreenCanBePostponedOrLeft() {
        val host = start()
        val event = host.flow("origin" to "EVENT", "storeFlowEnabled" to true, "topic" to "Battery")
        host.await(event)
        // "Later" postpones the EVENT flow without any feedback item.
        host.click("Later")
        val postponed = host.result(event)
        assertEquals("POSTPONED", postponed.getString("feedbackStatus"))
        assertTrue(postponed.isNull("feedbackItem"))

        val user = host.flow("origin" to "USER", "storeFlowEnabled" to false)
        host.await(user)
        // Leaving by the up button aborts the USER flow.
        host.click("Navigate up")
        assertEquals("ABORTED", host.result(user).getString("feedbackStatus"))
    }

    @Test
    fun demoModeSkipsTheSdkAndTheStore() {
        val host = start(mode = "DEMO")
        // The record count is taken after start, so any record added by the flow would change it.
        val records = Bugfender.records().size
        val pending = host.flow("origin" to "USER", "storeFlowEnabled" to true, "topic" to "Scanning")
        host.await(pending)
        host.rateAndSubmit(4f, "Demo")
        host.click("Rate now")
        // Demo mode still answers REDIRECTED, but it adds no SDK record and fires no external
        // intent.
        assertEquals("REDIRECTED", host.result(pending).getString("storeReviewStatus"))
        assertEquals(records, Bugfender.records().size)
        assertTrue(host.external.isEmpty())
    }

    @Test
    fun surveyFormIsAnsweredByTheUser() {
        val host = start("MEDALLIA")
        // With a formId on the survey platform, the form replaces the feedback screen; settle lets
        // it show.
        val pending = host.flow("origin" to "USER", "storeFlowEnabled" to true, "formId" to "nss-1",
            "surveyType" to "NSS", "appBucket" to "pilot")
        host.settle()
        assertEquals("nss-1", MedalliaDigital.shownForm())
        val parameters = MedalliaDigital.customParameters()
        assertEquals("NSS", parameters["surveyType"])
        assertEquals("pilot", parameters["appBucket"])
        // LoggedInUser is set to "No" alongside the passed surveyType and appBucket.
        assertEquals("No", parameters["LoggedInUser"])
        // numericValue 3 becomes rating 6, which is below 7, so the result is NOT_REACHED. The
        // comment path gives the comment and the form id becomes the topic.
        MedalliaDigital.submitForm("""{"optionGroups":[{"questions":[{"path":"mobile_app_nss","numericValue":3},
            {"path":"mobile_app_comment","value":"Slow"}]}]}""")
        val result = host.result(pending)
        assertEquals("COMPLETED", result.getString("feedbackStatus"))
        assertEquals("NOT_REACHED", result.getString("storeReviewStatus"))
        assertEquals("{\"rating\":6,\"comment\":\"Slow\",\"topic\":\"nss-1\"}", result.getJSONObject("feedbackItem").toString())

        val redirected = host.flow("origin" to "USER", "storeFlowEnabled" to true, "formId" to "nss-2", "surveyType" to "NSS")
        host.settle()
        // numericValue 5 becomes 10, which reaches the threshold, so the store prompt is shown.
        MedalliaDigital.submitForm("""{"optionGroups":[{"questions":[{"path":"mobile_app_nss","numericValue":5}]}]}""")
        host.click("Rate now")
        assertEquals("REDIRECTED", host.result(redirected).getString("storeReviewStatus"))
        assertEquals(store, host.external.last().dataString)

        val dismissed = host.flow("origin" to "EVENT", "storeFlowEnabled" to false, "formId" to "nss-3", "surveyType" to "NSS")
        host.settle()
        // A dismissed form aborts the flow; with the store flag off, the store status is
        // NOT_REQUIRED.
        MedalliaDigital.dismissForm()
        val aborted = host.result(dismissed)
        assertEquals("ABORTED", aborted.getString("feedbackStatus"))
        assertEquals("NOT_REQUIRED", aborted.getString("storeReviewStatus"))

        val unrated = host.flow("origin" to "USER", "storeFlowEnabled" to false, "formId" to "nss-4", "surveyType" to "NSS")
        host.settle()
        // Without the rating question, the flow answers an error whose message says the rating is
        // null.
        MedalliaDigital.submitForm("""{"optionGroups":[{"questions":[{"path":"mobile_app_comment","value":"No stars"}]}]}""")
        val failure = host.await(unrated)!!
        assertEquals("ERROR", failure.status)
        assertTrue(failure.message!!.contains("Rating is null"))

        // The module gone before the user answers: the store is still offered, and nothing is answered.
        val orphan = host.flow("origin" to "USER", "storeFlowEnabled" to true, "formId" to "nss-5", "surveyType" to "NSS")
        host.settle()
        // With the module destroyed after the form shows, the submit still brings up the store
        // prompt, and the 200 ms await finds no answer.
        assertTrue(host.call("SEFeedbackPlugin", "destroy")!!.ok)
        MedalliaDigital.submitForm("""{"optionGroups":[{"questions":[{"path":"mobile_app_nss","numericValue":5}]}]}""")
        host.click("Not now")
        assertEquals(null, host.await(orphan, 200))
    }

    @Test
    fun askForStoreReviewAnswersThePopupsChoice() {
        val host = start()
        // The popup opens after settle; "Rate now" answers "REDIRECTED" as a JSON string and fires
        // the store intent.
        val go = host.cordova("SEFeedbackPlugin", "askForStoreReview", JSONArray())
        host.settle()
        host.click("Rate now")
        assertEquals("\"REDIRECTED\"", host.await(go)!!.message)
        assertEquals(store, host.external.last().dataString)

        val declined = host.cordova("SEFeedbackPlugin", "askForStoreReview", JSONArray())
        host.settle()
        // "Never" answers DECLINED.
        host.click("Never")
        assertEquals("\"DECLINED\"", host.await(declined)!!.message)

        host.call("SEFeedbackPlugin", "deactivate", "user")
        // Through call rather than cordova, the inactive module answers at once with an error
        // naming Module_deactivated.
        val inactive = host.call("SEFeedbackPlugin", "askForStoreReview")!!
        assertEquals("ERROR", inactive.status)
        assertTrue(inactive.message!!.contains("Module_deactivated"))
    }
}
