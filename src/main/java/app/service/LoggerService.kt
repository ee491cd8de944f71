/*
 * Logging back-end contract: start and stop take an application and context pair; log writes one
 * tagged line at a level.
 */
package app.service

import android.app.Application
import android.content.Context
import com.se.module.selogger.SELogLevel

/**
 * The logging service behind SELoggerModule: started on activate, stopped on deactivate.
 */
interface LoggerService {
    fun start(application: Application, context: Context)
    fun stop(application: Application, context: Context)
    fun log(tag: String, message: String, logLevel: SELogLevel)
}
