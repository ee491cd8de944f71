/*
 * Bus listener that turns log messages into logger service calls; anything but a BusMessage with a
 * string message is ignored.
 */
package app.sink

import app.bus.BusListener
import app.bus.BusMessage
import app.logger.SELoggerModule
import com.se.module.selogger.SELogLevel

/**
 * Receives the modules' "selogger.log" messages (message, agentname, loglevel in lower case) and
 * hands them to the logger module's service.
 */
class LogFileSink : BusListener {

    override fun onMessage(message: Any?) {
        val data = (message as? BusMessage)?.data ?: return
        val text = data["message"] as? String ?: return
        // Anything else maps to DEBUG, including fatal, a missing level and other casing, e.g.
        // "ERROR" logs at DEBUG.
        val level = when (data["loglevel"]) {
            "error" -> SELogLevel.ERROR
            "warn" -> SELogLevel.WARN
            "info" -> SELogLevel.INFO
            else -> SELogLevel.DEBUG
        }
        SELoggerModule.getInstance()?.loggerService?.log(data["agentname"] as? String ?: "", text, level)
    }
}
