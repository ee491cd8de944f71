/*
 * Gives every ConsentContext the shared CrashlyticsLogger instance as its remoteConfig property.
 */
package app.remoteconfig

import app.consent.ext.ConsentContext
import app.crashlytics.CrashlyticsLogger

val ConsentContext.remoteConfig: CrashlyticsLogger get() = CrashlyticsLogger.getInstance()
