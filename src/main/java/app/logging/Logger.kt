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
			SEBus.sendMessage( LogEvent("selogger.log", message, tag, "debug", from ) )
		}

		/** Log error message with tag */
		fun error( tag: String, message: String, from: SEModule? )
		{
			SEBus.sendMessage( LogEvent("selogger.log", message, tag, "error", from ) )
		}

		/** Log info message with tag */
		fun info( tag: String, message: String, from: SEModule? )
		{
			SEBus.sendMessage( LogEvent("selogger.log", message, tag, "info", from ) )
		}

		/** Log trace message with tag */
		fun trace( tag: String, message: String, from: SEModule? )
		{
			SEBus.sendMessage( LogEvent("selogger.log", message, tag, "trace", from ) )
		}

		/** Log message with tag, at info level; from is the sender when it is a module */
		fun log( tag: String, message: String, from: Any? )
		{
			info( tag, message, from as? SEModule )
		}

		/** Log info message with tag; from is the sender when it is a module */
		fun logInfo( tag: String, message: String, from: Any? )
		{
			info( tag, message, from as? SEModule )
		}

		/** Log an event of a module (e.g. "Module_activated"), at info level */
		fun logEvent( tag: String, message: String, from: Any? )
		{
			info( tag, message, from as? SEModule )
		}

		/** Log a change of a module's status, at info level */
		fun logModuleStatus( tag: String, message: String, from: Any? )
		{
			info( tag, message, from as? SEModule )
		}

		/** Log error message with tag; from is the sender when it is a module */
		fun logError( tag: String, message: String, from: Any? )
		{
			error( tag, message, from as? SEModule )
		}

		/** Log verbose message with tag, at trace level */
		fun verbose( tag: String, message: String, from: Any? )
		{
			trace( tag, message, from as? SEModule )
		}

		/** Log warning message with tag, at warn level */
		fun warning( tag: String, message: String, from: Any? )
		{
			warn( tag, message, from as? SEModule )
		}

		/** Log warn message with tag */
		fun warn( tag: String, message: String, from: SEModule? )
		{
			SEBus.sendMessage( LogEvent("selogger.log", message, tag, "warn", from ) )
		}

	}
}
