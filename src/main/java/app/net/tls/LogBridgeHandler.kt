/*
 * Forwards java.util.logging records to PlatformLogger, converting each record's level with
 * LogLevelMapper; flush and close do nothing.
 */
package app.net.tls

import java.util.logging.Handler
import java.util.logging.LogRecord

internal object LogBridgeHandler : Handler() {
    override fun publish(record: LogRecord) {
        val loggerName = record.loggerName
        val level = LogLevelMapper.toLevel(record)
        val message = record.message
        PlatformLogger.log(loggerName, level, message, record.thrown)
    }

    override fun flush() {
    }

    override fun close() {
    }
}
