package app.logging

import app.module.SEModule
import com.se.module.semodulemanager.bus.SEBus

/**
 * SELogger
 * Used by any SE Module to send messages to SE Logger module using the Bus
 */
abstract class Logger {
	/**
	 * Every level posts the same "selogger.log" topic; the level travels as a lowercase string
	 * under loglevel.
	 */
	companion object {

		/** Log debug message with tag */
		fun debug( tag: String, message: String, from: SEModule? )
		{
			// tag is passed in the agentName slot, so it ends up under the "agentname" key.
			SEBus.post( LogEvent("selogger.log", message, tag, "debug", from ) )
		}

		/** Log error message with tag */
		fun error( tag: String, message: String, from: SEModule? )
		{
			SEBus.post( LogEvent("selogger.log", message, tag, "error", from ) )
		}

		/** Log info message with tag */
		fun info( tag: String, message: String, from: SEModule? )
		{
			SEBus.post( LogEvent("selogger.log", message, tag, "info", from ) )
		}

		/** Log trace message with tag */
		fun trace( tag: String, message: String, from: SEModule? )
		{
			SEBus.post( LogEvent("selogger.log", message, tag, "trace", from ) )
		}

		/** Log warn message with tag */
		fun warn( tag: String, message: String, from: SEModule? )
		{
			SEBus.post( LogEvent("selogger.log", message, tag, "warn", from ) )
		}

	}
}
