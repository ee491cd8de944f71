/*
 * Fits the app's AnalyticsService interface to one FirebaseAnalytics instance, obtained from the
 * application context. activate and deactivate only switch collection on that instance; their
 * mode, context and reason arguments are not used. Events, user id and user properties pass
 * straight through. Screens become an event with name and class params. Errors never reach
 * Firebase and go to the app logger, tagged for the analytics module.
 */
package settings

import analytics.AnalyticsModule
import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.logging.Logger
import app.module.ModuleMode
import app.service.AnalyticsService
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Analytics service of the app: hands events, screens and user data to Firebase Analytics, whose
 * collection runs while the service is activated; errors go to the app's logger.
 */
class FirebaseAnalyticsService(context: Context) : AnalyticsService {

    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context.applicationContext)

    override fun activate(mode: ModuleMode, context: Context) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
    }

    override fun deactivate(reason: String) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(false)
    }

    override fun logEvent(name: String, params: Bundle) {
        firebaseAnalytics.logEvent(name, params)
    }

    override fun logScreen(activity: Activity, screenName: String, screenClass: String?) {
        // Without a class name the screen is reported under the activity's class.
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass ?: activity.javaClass.simpleName)
        // Screens go through the same logEvent call as other events, as Firebase's standard
        // screen-view event.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }

    override fun logError(throwable: Exception) {
        // Only the exception's toString, its class and message, is logged, without its stack
        // trace.
        Logger.error("seanalytics", throwable.toString(), AnalyticsModule.peekInstance())
    }

    /**
     * A null id clears the user id in Firebase.
     */
    override fun setUserId(userId: String?) {
        firebaseAnalytics.setUserId(userId)
    }

    /**
     * A null value clears that user property in Firebase.
     */
    override fun setUserProperty(key: String, value: String?) {
        firebaseAnalytics.setUserProperty(key, value)
    }
}
