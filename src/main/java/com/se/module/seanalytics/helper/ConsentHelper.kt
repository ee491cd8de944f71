package com.se.module.seanalytics.helper

import analytics.AnalyticsModule
import com.google.gson.Gson
import com.se.module.seconsent.models.SEPurpose
import app.logging.Logger
import purposes.PurposeHandler

object ConsentHelper {
    /**
     * Parses the consent purposes JSON. The result is always null; failures are logged.
     */
    fun parseAndFindAnalyticsConsent(consentString: String?): SEPurpose? {
        return try {
            val gson = Gson()
            // The type token keeps the element type, so Gson builds SEPurpose objects instead
            // of generic maps.
            val consentPurposes: List<SEPurpose>? = gson.fromJson(consentString, ConsentPurposesTypeToken().type)
            // Gson returns null for empty or "null" input; no purpose is reported then.
            if (consentPurposes != null) {
                val iterator = consentPurposes.iterator()
                if (iterator.hasNext()) {
                    iterator.next()
                    PurposeHandler.onPurposeFound()
                    return null
                }
            }
            null
        } catch (e: Exception) {
            // Any parse or handler failure is logged here and not rethrown to the caller.
            Logger.error("seanalytics", "Analytics consent error: ${e}", AnalyticsModule.peekInstance())
            null
        }
    }
}
