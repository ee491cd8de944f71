/*
 * Forwards bus messages to a named analytics agent on a new thread per message. It copies the
 * parameters Bundle and sends the event only when both the analytics module instance and the agent
 * exist.
 */
package eventrelay

import app.activation.SEAnalyticsAgent
import analytics.AnalyticsModule
import android.os.Bundle
import app.bus.BusListener
import app.bus.BusMessage

class AgentEventHandler : BusListener {
    override fun onMessage(msg: Any?) {
        Thread {
            dispatchAgentEvent(msg)
        }.start()
    }

    companion object {
        @JvmStatic
        fun dispatchAgentEvent(msg: Any?) {
            msg as BusMessage
            // If any of the three keys is missing, the message is dropped without error.
            if (msg.data["agentname"] == null || msg.data["event"] == null || msg.data["parameters"] == null) return
            val agentName = msg.data["agentname"] as String
            val event = msg.data["event"] as String
            val parameters = msg.data["parameters"] as Bundle
            val eventParams = Bundle()
            eventParams.putAll(parameters)
            val seAnalyticsModule = AnalyticsModule.peekInstance()
            val agent: SEAnalyticsAgent? = seAnalyticsModule?.getAgent(agentName)
            agent?.sendEvent(event, eventParams)
        }
    }
}
