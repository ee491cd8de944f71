/*
 * Five severities, which ApplicationConfig.log maps one to one onto the remote logging calls.
 */
package com.se.module.selogger

/** Levels of the logger module, as the plugin's "logLevel" names them. */
enum class SELogLevel {
    DEBUG, ERROR, FATAL, INFO, WARN
}
