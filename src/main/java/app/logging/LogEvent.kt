/*
 * Builds a bus message for a log line; the longer constructors chain to the topic-only one, fill
 * the data map, then set the sending module.
 */
package app.logging

import app.bus.BusMessage
import app.module.SEModule

/**
 * SELogger Event
 * Used with Bus: SEBus.sendMessage(logEvent)
 */
class LogEvent : BusMessage {

	constructor( eventTopic: String ) : super( eventTopic )

	constructor( eventTopic: String, message: String, agentName: String, logLevel: String ) :
		this( eventTopic )
	{
		// Replaces the base class's empty map with a new one holding exactly these three keys.
		data = hashMapOf( "message" to message, "agentname" to agentName, "loglevel" to logLevel )
	}

	constructor( eventTopic: String, message: String, agentName: String, logLevel: String, from: SEModule?) :
		this(eventTopic, message, agentName, logLevel )
	{
		this.from = from
	}
}
