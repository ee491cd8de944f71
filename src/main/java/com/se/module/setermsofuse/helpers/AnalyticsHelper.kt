/*
 * Builds the module's analytics payloads and sends them through Analytics, passing the module
 * instance with each call. Every choice event goes out under the name "setermsofuse_choice", with
 * string "type" and "update" values. Screen changes get titles built by ScreenName from a screen
 * kind and an optional feature name.
 */
package com.se.module.setermsofuse.helpers

import android.app.Activity
import android.os.Bundle
import app.analytics.Analytics
import app.termsofuse.TermsOfUseModule

object AnalyticsHelper {

    /**
     * The general package name
     */
    val BASE_ANALYTICS_PACKAGE_NAME = "setermsofuse"

    /**
     * A list of all the screen names providing extra data to use
     */
    enum class ScreenName(private val value: String) {
        Splash("Splash"),
        SplashUpdate("Splash Update"),
        AcceptedContent("Accepted Content"),
        Content("Content");

        /**
         * Splash screens ignore the feature name. For example, Content with "Maps" gives
         * "SETermsOfUse Maps Content", and AcceptedContent with null gives "SETermsOfUse General
         * Accepted Content".
         */
        fun screenTitle(featureName: String?): String = when (this) {
            Splash -> "SETermsOfUse $value"
            SplashUpdate -> "SETermsOfUse $value"
            AcceptedContent -> "SETermsOfUse ${featureLabel(featureName)} $value"
            Content -> "SETermsOfUse ${featureLabel(featureName)} $value"
        }

        /**
         * Both null and "" map to "General", the same type string that logGeneralUpdate sends.
         */
        fun featureLabel(featureName: String?): String =
            if (featureName.isNullOrEmpty()) "General" else featureName
    }

    fun sendChoiceEvent(bundle: Bundle) {
        Analytics.logEvent(
            BASE_ANALYTICS_PACKAGE_NAME,
            "${BASE_ANALYTICS_PACKAGE_NAME}_choice",
            bundle,
            TermsOfUseModule.getInstance()
        )
    }

    fun logFeatureChoice(featureName: String) {
        val bundle = Bundle()
        bundle.putString("type", featureName)
        // A feature choice is never reported as an update.
        bundle.putString("update", "False")
        sendChoiceEvent(bundle)
    }

    fun logGeneralUpdate(wasUpdated: Boolean) {
        val bundle = Bundle()
        bundle.putString("type", "General")
        // The flag is sent as the capitalized strings "True" or "False", not as a boolean.
        bundle.putString("update", if (wasUpdated) "True" else "False")
        sendChoiceEvent(bundle)
    }

    fun logScreen(
        activity: Activity,
        screenName: ScreenName,
        featureName: String?
    ) {
        Analytics.logScreenChange(
            activity,
            screenName.screenTitle(featureName),
            TermsOfUseModule.getInstance()
        )
    }
}
