/*
 * Tracks screen views from bus messages, handling each message on a new thread. The thread reads
 * the activity, screen name and optional screen class and passes them to
 * SEAnalyticsAgent.trackScreen.
 */
package eventrelay

import app.activation.SEAnalyticsAgent
import android.app.Activity
import app.bus.BusListener
import app.bus.BusMessage

class ScreenTrackHandler : BusListener {
    override fun onMessage(msg: Any?) {
        Thread {
            val busMessage = msg as BusMessage
            trackScreen(busMessage)
        }.start()
    }

    companion object {
        private fun trackScreen(msg: BusMessage) {
            // The activity and screen name are required, but the screen class may be absent and is
            // then passed on as null.
            if (msg.data["activity"] == null || msg.data["screenname"] == null) return
            val activity = msg.data["activity"] as Activity
            val screenName = msg.data["screenname"] as String
            val screenClass = msg.data["screenclass"] as String?
            SEAnalyticsAgent.trackScreen(activity, screenName, screenClass)
        }
    }
}
