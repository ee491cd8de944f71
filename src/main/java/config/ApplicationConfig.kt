/*
 * Connects the app's LoggerService to Bugfender. start initializes the SDK with the token and
 * opens the gate, log maps each SELogLevel to the matching Bugfender call, and stop closes the
 * gate. Calls to log before start or after stop do nothing.
 */
package config

import android.app.Application
import android.content.Context
import app.service.LoggerService
import com.bugfender.sdk.Bugfender
import com.se.module.selogger.SELogLevel

/**
 * Logging service of the application token: hands logs to the remote logging SDK while started.
 */
class ApplicationConfig(private val applicationToken: String) : LoggerService {

    /**
     * Volatile so that a start or stop on one thread is seen by log calls on other threads.
     */
    @Volatile
    private var started = false

    override fun start(application: Application, context: Context) {
        // The SDK is initialized on every start; stop does not undo this and only makes log ignore
        // later calls.
        Bugfender.init(context, applicationToken, false, false)
        started = true
    }

    override fun stop(application: Application, context: Context) {
        started = false
    }

    override fun log(tag: String, message: String, logLevel: SELogLevel) {
        // Logs that arrive while the service is stopped are dropped.
        if (!started) return
        // Each level has its own Bugfender call, one to one.
        when (logLevel) {
            SELogLevel.DEBUG -> Bugfender.d(tag, message)
            SELogLevel.INFO -> Bugfender.i(tag, message)
            SELogLevel.WARN -> Bugfender.w(tag, message)
            SELogLevel.ERROR -> Bugfender.e(tag, message)
            SELogLevel.FATAL -> Bugfender.f(tag, message)
        }
    }
}
