/*
 * Passes the stored_consent string of each bus message to ConsentHelper to find the analytics
 * consent, and ignores any other message type.
 */
package eventrelay

import com.se.module.seanalytics.helper.ConsentHelper
import app.bus.BusListener
import app.bus.BusMessage

class ConsentStoreHandler : BusListener {
    override fun onMessage(msg: Any?) {
        if (msg is BusMessage) {
            val consents = msg.data["stored_consent"] as String
            ConsentHelper.parseAndFindAnalyticsConsent(consents)
        }
    }
}
