/*
 * A bus request handler that passes a message to the privacy notice module's launchNotice, using
 * the module's own context and no title. A successful launch sends no reply.
 */
package settings

import app.bus.BusMessage
import app.bus.RequestHandler
import privacynotice.PrivacyNoticeModule

/**
 * Handles "seprivacynotice.showprivacynotice" {countryCode}: opens the notice of that country.
 * Only a failure is answered, as {"seError": exception}.
 */
class PrivacyNoticeRequestHandler : RequestHandler {
    override fun handleMessage(message: Any?, callback: (response: Any?) -> Unit) {
        // The message cast, the module lookup and the countryCode cast all throw inside the try. A
        // message of another type, a missing module, or a missing or non-string code each become
        // an error reply.
        try {
            message as BusMessage
            val module = PrivacyNoticeModule.getInstanceOrNull()
                ?: throw IllegalStateException("Privacy notice module not found")
            val countryCode = message.data["countryCode"] as String
            module.launchNotice(module.context, countryCode, null)
        } catch (e: Exception) {
            callback(mapOf("seError" to e))
        }
    }
}
