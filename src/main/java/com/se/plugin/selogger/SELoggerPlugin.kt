/*
 * Bridges Cordova JavaScript calls to the SELogger module and its named logger agents. execute
 * matches the action string, posts the matching *Task wrapper to the activity's UI thread and
 * returns at once, so JavaScript gets its answer later through the CallbackContext. Each wrapper
 * calls an internal worker method and turns any thrown exception into an error callback through
 * handleException. Every worker except initialize reads the module property, which throws when
 * SELoggerModule has no instance, so initialize must succeed before any other action can. Agent
 * actions find their agent by name in module.agents through getSELoggerAgent.
 */
package com.se.plugin.selogger

import com.se.module.exception.SEModuleInfoException
import config.ApplicationConfig
import app.logger.LoggerAgent
import app.logger.SELogger
import app.logger.SELoggerModule
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException

class SELoggerPlugin : CordovaPlugin() {

    /**
     * The returned Boolean only says whether the action was recognized: the ten known actions
     * return true before their work has run, and success or failure is reported later through
     * callbackContext.
     */
    override fun execute(
        action: String,
        data: JSONArray,
        callbackContext: CallbackContext
    ): Boolean {

        when (action) {
            "initialize" -> {
                // runOnUiThread only queues the task, so execute returns true even if the task
                // later fails; each task completes the callback itself.
                cordova.activity.runOnUiThread { initializeTask(data, callbackContext) }
                return true
            }
            "activate" -> {
                cordova.activity.runOnUiThread { activateTask(callbackContext) }
                return true
            }
            "deactivate" -> {
                cordova.activity.runOnUiThread { deactivateTask(data, callbackContext) }
                return true
            }
            "destroy" -> {
                cordova.activity.runOnUiThread { destroyTask(callbackContext) }
                return true
            }
            "log" -> {
                cordova.activity.runOnUiThread { logTask(data, callbackContext) }
                return true
            }
            "createAgent" -> {
                cordova.activity.runOnUiThread { createAgentTask(data, callbackContext) }
                return true
            }
            "agentActivate" -> {
                cordova.activity.runOnUiThread { agentActivateTask(data, callbackContext) }
                return true
            }
            "agentDeactivate" -> {
                cordova.activity.runOnUiThread { agentDeactivateTask(data, callbackContext) }
                return true
            }
            "agentIsActivated" -> {
                cordova.activity.runOnUiThread { agentIsActivatedTask(data, callbackContext) }
                return true
            }
            "agentLog" -> {
                cordova.activity.runOnUiThread { agentLogTask(data, callbackContext) }
                return true
            }
            else -> {
                // The error text quotes the action, e.g. "Invalid action \"foo\"", and false marks
                // the action as unrecognized.
                callbackContext.error("Invalid action \"$action\"")
                return false
            }
        }
    }

    /**
     * Catching Exception here keeps JSON, missing-module and missing-agent failures from escaping
     * on the UI thread and sends them to JavaScript as an error result instead; the wrappers below
     * follow the same pattern.
     */
    private fun initializeTask(data: JSONArray, callbackContext: CallbackContext) {
        try {
            initialize(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun activateTask(callbackContext: CallbackContext) {
        try {
            activate(callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun deactivateTask(data: JSONArray, callbackContext: CallbackContext) {
        try {
            deactivate(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun destroyTask(callbackContext: CallbackContext) {
        try {
            destroy(callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun logTask(data: JSONArray, callbackContext: CallbackContext) {
        try {
            log(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun createAgentTask(data: JSONArray, callbackContext: CallbackContext) {
        try {
            createAgent(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun agentActivateTask(data: JSONArray, callbackContext: CallbackContext) {
        try {
            agentActivate(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun agentDeactivateTask(data: JSONArray, callbackContext: CallbackContext) {
        try {
            agentDeactivate(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun agentIsActivatedTask(data: JSONArray, callbackContext: CallbackContext) {
        try {
            agentIsActivated(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun agentLogTask(data: JSONArray, callbackContext: CallbackContext) {
        try {
            agentLog(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }


    /**
     * Fails with IllegalStateException through the module getter if initialize has not run.
     */
    internal fun activate(callbackContext: CallbackContext) {
        module.setStandardMode()
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun agentActivate(data: JSONArray, callbackContext: CallbackContext) {
        // Expects data as [name]; getString throws JSONException when index 0 is absent.
        val name: String = data.getString(0)
        getSELoggerAgent(name).activate()
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun agentDeactivate(data: JSONArray, callbackContext: CallbackContext) {
        // Expects data as [name, reason]; both are required strings.
        val name: String = data.getString(0)
        val reason: String = data.getString(1)
        getSELoggerAgent(name).deactivate(reason)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun agentIsActivated(data: JSONArray, callbackContext: CallbackContext) {
        val name: String = data.getString(0)
        val isActivated: Boolean = getSELoggerAgent(name).isActivated()
        // Unlike the other actions, this one returns a payload: the agent's activation flag as an
        // OK result.
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, isActivated))
    }

    @Throws(JSONException::class)
    internal fun agentLog(data: JSONArray, callbackContext: CallbackContext) {
        // Expects data as [{name, message, logLevel}]; a missing key throws JSONException. The
        // agent is looked up before the level is checked, so an unknown agent fails with
        // IllegalStateException even when the level is also invalid.
        val jsonObject = data.getJSONObject(0)

        val name: String = jsonObject.getString("name")
        val message: String = jsonObject.getString("message")
        val logLevel: String = jsonObject.getString("logLevel")

        val agent = getSELoggerAgent(name)

        // Matching is exact and case-sensitive, so "info" falls to the else branch and reports
        // "Unknown logLevel" without logging anything.
        when (logLevel) {
            "INFO" -> {
                agent.info(message)
                callbackContext.success()
            }
            "WARN" -> {
                agent.warn(message)
                callbackContext.success()
            }
            "DEBUG" -> {
                agent.debug(message)
                callbackContext.success()
            }
            "ERROR" -> {
                agent.error(message)
                callbackContext.success()
            }
            "FATAL" -> {
                agent.fatal(message)
                callbackContext.success()
            }
            else -> {
                callbackContext.error("Unknown logLevel")
            }
        }
    }

    @Throws(JSONException::class)
    internal fun createAgent(data: JSONArray, callbackContext: CallbackContext) {
        // The name is read before the module check, so a missing name fails with JSONException
        // even when the module is not initialized.
        val name: String = data.getString(0)
        // Only verifies that the module has been initialized
        module
        // This method does not keep the new instance; later agent actions find agents only by name
        // in module.agents.
        LoggerAgent(name)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun deactivate(data: JSONArray, callbackContext: CallbackContext) {
        // Expects data as [reason]; the reason string is passed to the module-wide deactivate.
        val reason: String = data.getString(0)
        module.deactivate(reason)
        callbackContext.success()
    }

    internal fun destroy(callbackContext: CallbackContext) {
        // Like the other module actions, this throws IllegalStateException when no module instance
        // exists.
        module.destroy()
        callbackContext.success()
    }

    @Throws(SEModuleInfoException::class, JSONException::class)
    internal fun initialize(data: JSONArray, callbackContext: CallbackContext) {
        // Expects data as [{applicationToken: "..."}]. This is the only action that does not read
        // module, so it works before initialization.
        val applicationToken =
            data.getJSONObject(0).getString("applicationToken")
        SELoggerModule.initialize(
            cordova.activity.applicationContext,
            cordova.activity.application,
            ApplicationConfig(applicationToken)
        )
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun log(data: JSONArray, callbackContext: CallbackContext) {
        val jsonObject = data.getJSONObject(0)

        // All three keys are required strings; any missing one throws JSONException before
        // anything is logged.
        val tag: String = jsonObject.getString("tag")
        val message: String = jsonObject.getString("message")
        val logLevel: String = jsonObject.getString("logLevel")

        // Only verifies that the module has been initialized
        module

        // Uses the same five-level mapping as agentLog, but logs through the static SELogger with
        // the given tag instead of through a named agent.
        when (logLevel) {
            "INFO" -> {
                SELogger.info(tag, message)
                callbackContext.success()
            }
            "WARN" -> {
                SELogger.warn(tag, message)
                callbackContext.success()
            }
            "DEBUG" -> {
                SELogger.debug(tag, message)
                callbackContext.success()
            }
            "ERROR" -> {
                SELogger.error(tag, message)
                callbackContext.success()
            }
            "FATAL" -> {
                SELogger.fatal(tag, message)
                callbackContext.success()
            }
            else -> {
                callbackContext.error("Unknown logLevel")
            }
        }
    }

    /**
     * The getter calls SELoggerModule.getInstance() on every access rather than caching it, so
     * simply reading it works as an initialization check, as in createAgent and log.
     */
    val module: SELoggerModule
        /**
         * @throws IllegalStateException
         * @return SELoggerModule
         */
        get() = SELoggerModule.getInstance()
            ?: throw IllegalStateException("[SELoggerPlugin] Module not found. Make sure it was initialized")

    internal fun getSELoggerAgent(name: String): LoggerAgent {
        // A name that is absent and a stored value that is not a LoggerAgent both produce the same
        // "Agent 'x' does not exist" error.
        return module.agents[name] as? LoggerAgent
            ?: throw IllegalStateException("Agent '$name' does not exist")
    }

    internal fun handleException(e: Exception?, callbackContext: CallbackContext) {
        // The message is the exception's toString, i.e. class name plus message, e.g.
        // "java.lang.IllegalStateException: Agent 'net' does not exist"; with a null exception,
        // null is passed to error.
        callbackContext.error(e?.toString())
    }
}
