/*
 * Contract of the analytics back-end: activate and deactivate bracket its lifetime, and the calls
 * in between feed it events, screens, errors, the user id and user properties.
 */
package app.service

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.module.ModuleMode

/**
 * The analytics back-end behind AnalyticsModule: started on activate, stopped on deactivate.
 */
interface AnalyticsService {
    fun activate(mode: ModuleMode, context: Context)
    fun deactivate(reason: String)
    fun logEvent(name: String, params: Bundle)
    fun logScreen(activity: Activity, screenName: String, screenClass: String?)
    fun logError(throwable: Exception)
    fun setUserId(userId: String?)
    fun setUserProperty(key: String, value: String?)
}
