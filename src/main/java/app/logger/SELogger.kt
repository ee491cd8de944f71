/*
 * Logging facade that routes every level to the logger module's service; a call is dropped
 * silently while the module instance or its service is missing.
 */
package app.logger

import com.se.module.selogger.SELogLevel

/**
 * The logger module's own log: hands each line to the module's service.
 */
object SELogger {

    private fun send(tag: String, message: String, level: SELogLevel) {
        SELoggerModule.getInstance()?.loggerService?.log(tag, message, level)
    }

    /**
     * log is an alias of info: both send at INFO level.
     */
    fun log(tag: String, message: String) = send(tag, message, SELogLevel.INFO)

    fun debug(tag: String, message: String) = send(tag, message, SELogLevel.DEBUG)

    fun info(tag: String, message: String) = send(tag, message, SELogLevel.INFO)

    fun warn(tag: String, message: String) = send(tag, message, SELogLevel.WARN)

    fun error(tag: String, message: String) = send(tag, message, SELogLevel.ERROR)

    fun fatal(tag: String, message: String) = send(tag, message, SELogLevel.FATAL)
}
