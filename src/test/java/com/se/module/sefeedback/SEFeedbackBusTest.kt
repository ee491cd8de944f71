/*
 * Runs the feedback flow end to end through the test host. The plugin is first initialized with a
 * JSON config and activated, and both calls must answer ok. A bus request on the runFeedbackFlow
 * topic then opens the flow. The test rates, types a comment and submits on screen, then awaits
 * the reply map. A second request, sent without the flow's own fields, checks the error path.
 */
package com.se.module.sefeedback

import com.se.eeo.host.Host
import com.se.module.seconstants.feedback.SEFeedbackOrigin
import com.se.module.seconstants.feedback.SEFeedbackStatus
import com.se.module.seconstants.feedback.SEStoreReviewStatus
import com.se.module.sefeedback.exceptions.SEFeedbackInvalidParameters
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SEFeedbackBusTest {

    @Test
    fun runFeedbackFlowRequestRunsTheFlowAndReplies() {
        val host = Host.start()
        val config = JSONObject().put("applicationToken", "token").put("androidStoreUrl", "https://localhost/store")
            .put("defaultStarNumber", 6).put("picture", "sefeedback_app_icon.png")
        assertTrue(host.call("SEFeedbackPlugin", "initialize", config)!!.ok)
        assertTrue(host.call("SEFeedbackPlugin", "activate", "STANDARD")!!.ok)
        // Every request carries feedbackId, origin and storeFlowEnabled false, followed by the
        // per-call pairs; in mapOf a later duplicate key wins, so a call can override a fixed
        // field.
        fun request(vararg data: Pair<String, Any?>) = host.bus("sefeedback.runFeedbackFlow",
            mapOf("feedbackId" to "f1", "origin" to SEFeedbackOrigin.USER, "storeFlowEnabled" to false, *data))

        val flow = request("featureName" to "scan", "topic" to "Scanning")
        host.settle()
        host.rate(3f)
        host.type("Comment", "Fine")
        host.click("Submit")
        // The wait gives the submit time to finish before the reply is awaited.
        host.settle(600)
        // Because storeFlowEnabled is false, the reply reports no store review. The asserted
        // rating is 6 after rate(3f) with defaultStarNumber 6, so the test pins that mapping from
        // the on-screen stars to the reply.
        assertEquals(mapOf("feedbackStatus" to SEFeedbackStatus.COMPLETED, "storeReviewStatus" to SEStoreReviewStatus.NOT_REQUIRED,
            "rating" to 6, "comment" to "Fine", "topic" to "Scanning"), host.await(flow)!!.value)

        // With only the fixed fields (no featureName or topic), the flow still answers, and its
        // reply map holds an seError of type SEFeedbackInvalidParameters.
        assertTrue((host.await(request())!!.value as Map<*, *>)["seError"] is SEFeedbackInvalidParameters)
    }
}
