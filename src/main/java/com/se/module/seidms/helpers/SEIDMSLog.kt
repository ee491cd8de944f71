/*
 * Routes level-specific log messages to the app Logger under the seidms tag, passing the current
 * AuthentModule instance from peekInstance. Every call reads the shared loggerType switch, which
 * defaults to SEBus, so changing it affects all later messages. With Logcat selected, these
 * methods write nothing.
 */
package com.se.module.seidms.helpers

import com.se.module.seidms.AuthentModule
import app.logging.Logger

object SEIDMSLog {

    var loggerType: LoggerType = LoggerType.SEBus

    enum class LoggerType {
        SEBus,
        Logcat;
    }

    fun verbose(message: String) {
        when (loggerType) {
            LoggerType.Logcat -> {}
            LoggerType.SEBus -> Logger.verbose("seidms", message, AuthentModule.peekInstance())
        }
    }

    fun error(message: String) {
        when (loggerType) {
            LoggerType.Logcat -> {}
            LoggerType.SEBus -> Logger.error("seidms", message, AuthentModule.peekInstance())
        }
    }

    fun warning(message: String) {
        when (loggerType) {
            LoggerType.Logcat -> {}
            LoggerType.SEBus -> Logger.warning("seidms", message, AuthentModule.peekInstance())
        }
    }

    fun debug(message: String) {
        when (loggerType) {
            LoggerType.Logcat -> {}
            LoggerType.SEBus -> Logger.debug("seidms", message, AuthentModule.peekInstance())
        }
    }

    fun info(message: String) {
        when (loggerType) {
            LoggerType.Logcat -> {}
            LoggerType.SEBus -> Logger.info("seidms", message, AuthentModule.peekInstance())
        }
    }

}
