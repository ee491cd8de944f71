package app.analytics

import android.app.Activity
import android.os.Bundle
import app.module.SEModule
import com.se.module.semodulemanager.bus.SEBus

/**
 * Analytics
 */
abstract class Analytics {

	/**
	 * Companion members let callers post through Analytics without an instance.
	 */
	companion object {
		/**
		 * Log event to consumers to send to their server via their Analytics Agents
		 * @param agentName Consuming agent in SEAnalytics supposed to process the event
		 * @param eventName Log event name
		 * @param bundle Bundle for log event parameters
		 */
		fun logEvent(agentName: String, eventName: String, bundle: Bundle, from: SEModule? )
		{
			// The topic string is the only routing key, so a subscriber must use this exact text.
			SEBus.sendMessage( AnalyticsEvent("seanalytics.logevent", eventName, agentName, bundle, from ) )
		}

		/**
		 * Log a screen name with name of activity that appears to user
		 * @param activity Activity screen currently shown
		 * @param screenName a well-known screen name
		 */
		fun logScreenChange( activity: Activity, screenName: String, from: SEModule? )
		{
			SEBus.sendMessage( AnalyticsEvent("seanalytics.logscreenchange", activity, screenName, from ) )
		}
	}
}
