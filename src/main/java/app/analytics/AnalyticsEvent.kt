package app.analytics

import android.app.Activity
import android.os.Bundle
import app.bus.BusMessage
import app.module.SEModule

/**
 * SEAnalytics Event
 * Used with Bus: SEBus.sendMessage(analyticsEvent)
 * @param eventTopic: "seanalytics.logevent" / "seanalytics.logscreenchange"
 * @param agentName agent name
 * @param bundle for any agent to pass event parameters
 */
class AnalyticsEvent : BusMessage {

	constructor( eventTopic: String, from: SEModule? ) : super( eventTopic, from )

	constructor( eventTopic: String, eventName: String, agentName: String, bundle: Bundle, from: SEModule? ) :
		this( eventTopic, from )
	{
		// Replaces data rather than merging: event, agentname, and the Bundle under parameters.
		data = hashMapOf( "event" to eventName, "agentname" to agentName )
		data["parameters"] = bundle
	}

	constructor( eventTopic: String, activity: Activity, screenName: String, from: SEModule? ) :
		this( eventTopic, from )
	{
		// Screen changes carry the Activity instance itself plus the screen name.
		data = hashMapOf( "activity" to activity, "screenname" to screenName )
	}
}
