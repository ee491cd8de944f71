/*
 * Bridges Cordova JavaScript calls to a shared analytics module and its named agents. execute maps
 * each action name to a handler. Module lifecycle and screen tracking run on the UI thread, and
 * the rest run on Cordova's thread pool. Each handler is wrapped so that any exception reaches the
 * JavaScript callback as an error string. Handlers read positional arguments from the JSONArray
 * and fetch the module through the module getter on every call, so initialize must succeed before
 * any other module or agent action. Event properties are turned into a Bundle by getLogEventBundle
 * before they are logged.
 */
package com.se.plugin.seanalytics

import analytics.AnalyticsModule
import android.os.Bundle
import app.activation.SEAnalyticsAgent
import settings.FirebaseAnalyticsService
import com.se.module.exception.SEModuleInfoException
import com.se.module.semodulemanager.model.mode.SEModuleMode
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SEAnalyticsPlugin : CordovaPlugin() {
    /**
     * Known actions return true at once while their work runs later and completes the callback.
     * Only an unknown action reports an error and returns false.
     */
    override fun execute(action: String, data: JSONArray, callbackContext: CallbackContext): Boolean {
        when (action) {
            "initialize" -> cordova.activity.runOnUiThread {
                try {
                    initializeModule(callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "activate" -> cordova.activity.runOnUiThread {
                try {
                    activate(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "deactivate" -> cordova.activity.runOnUiThread {
                try {
                    deactivate(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "destroy" -> cordova.activity.runOnUiThread {
                try {
                    destroy(callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "createAgent" -> cordova.threadPool.execute {
                try {
                    createAgent(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "agentActivate" -> cordova.threadPool.execute {
                try {
                    agentActivate(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "agentDeactivate" -> cordova.threadPool.execute {
                try {
                    agentDeactivate(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "agentLogEvent" -> cordova.threadPool.execute {
                try {
                    agentLogEvent(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "agentIsActivated" -> cordova.threadPool.execute {
                try {
                    agentIsActivated(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "logEvent" -> cordova.threadPool.execute {
                try {
                    logEvent(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "setUserId" -> cordova.threadPool.execute {
                try {
                    setUserId(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "setUserProperty" -> cordova.threadPool.execute {
                try {
                    setUserProperty(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "logScreenChangeEvent" -> cordova.activity.runOnUiThread {
                try {
                    logScreenChangeEvent(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            "recordError" -> cordova.threadPool.execute {
                try {
                    recordError(data, callbackContext)
                } catch (e: Exception) {
                    handleException(e, callbackContext)
                }
            }
            else -> {
                callbackContext.error("Invalid action \"$action\"")
                return false
            }
        }
        // Returning true tells Cordova the action was accepted, and the actual result arrives
        // later through callbackContext.
        return true
    }

    @Throws(SEModuleInfoException::class)
    private fun initializeModule(callbackContext: CallbackContext) {
        // The analytics service is built from cordova.context, while the module itself receives
        // the application context.
        val analyticsService = FirebaseAnalyticsService(cordova.context)
        AnalyticsModule.initialize(cordova.activity.applicationContext, analyticsService)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun activate(data: JSONArray, callbackContext: CallbackContext) {
        val analyticsModuleMode = data.getString(0)
        // Only the exact, case-sensitive string "DEMO" selects demo mode, so "demo" or any other
        // value maps to STANDARD. A missing argument throws JSONException, which the wrapper in
        // execute reports as an error.
        module.activate(if (analyticsModuleMode == "DEMO") SEModuleMode.DEMO else SEModuleMode.STANDARD)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun deactivate(data: JSONArray, callbackContext: CallbackContext) {
        val reason = data.getString(0)
        // Unlike activate's mode, the reason string is passed through unmapped.
        module.deactivate(reason)
        callbackContext.success()
    }

    internal fun destroy(callbackContext: CallbackContext) {
        // The plugin keeps no reference of its own to the module, so what later calls see after
        // release depends only on what peekInstance returns.
        module.release()
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun createAgent(data: JSONArray, callbackContext: CallbackContext) {
        val agentName = data.getString(0)
        module // Fails when the module was not initialized
        // The new agent is not stored here, and agent actions later look agents up by name in
        // module.agents.
        SEAnalyticsAgent(agentName)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun agentActivate(data: JSONArray, callbackContext: CallbackContext) {
        val agentName = data.getString(0)
        val agent = getSEAnalyticsAgent(agentName)

        agent.activate()
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun agentDeactivate(data: JSONArray, callbackContext: CallbackContext) {
        val agentName = data.getString(0)
        // The agent name is read from index 0 and the reason from index 1, and both are required.
        val reason = data.getString(1)
        val agent = getSEAnalyticsAgent(agentName)
        agent.deactivate(reason)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun agentIsActivated(data: JSONArray, callbackContext: CallbackContext) {
        val agentName = data.getString(0)
        val isActivated = getSEAnalyticsAgent(agentName).isActive()
        // This sends a boolean PluginResult instead of calling success(), so JavaScript receives
        // true or false.
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, isActivated))
    }

    @Throws(JSONException::class)
    internal fun agentLogEvent(data: JSONArray, callbackContext: CallbackContext) {
        val agentName = data.getString(0)
        val eventId = data.getString(1)
        // The properties at index 2 are read and converted before the agent is looked up. So a
        // malformed property fails with its own error even when the agent name is also unknown.
        val eventProps = data.getJSONObject(2)
        val eventParams = getLogEventBundle(eventProps)
        val agent = getSEAnalyticsAgent(agentName)
        agent.sendEvent(eventId, eventParams)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun logEvent(data: JSONArray, callbackContext: CallbackContext) {
        val eventId = data.getString(0)
        val eventProps = data.getJSONObject(1)
        val eventParams = getLogEventBundle(eventProps)
        module.logEvent(eventId, eventParams)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun setUserId(data: JSONArray, callbackContext: CallbackContext) {
        // isNull is true both for a JSON null and for an absent index, so either case passes null
        // instead of throwing.
        val userId = if (data.isNull(0)) null else data.getString(0)
        module.setUserId(userId)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun setUserProperty(data: JSONArray, callbackContext: CallbackContext) {
        val propertyName = data.getString(0)
        // The property name is still required, and only the value may be null or absent.
        val propertyValue = if (data.isNull(1)) null else data.getString(1)
        module.setUserProperty(propertyName, propertyValue)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun logScreenChangeEvent(data: JSONArray, callbackContext: CallbackContext) {
        val screenName = data.getString(0)
        // This runs on the UI thread because execute dispatches it with runOnUiThread, and it
        // hands the current activity to the module.
        module.trackScreen(cordova.activity, screenName)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun recordError(data: JSONArray, callbackContext: CallbackContext) {
        val message = data.getString(0)
        // The message is wrapped in a fresh Exception, so the reported stack trace belongs to this
        // plugin call, not to the JavaScript side.
        module.reportError(Exception(message))
        callbackContext.success()
    }

    private val module: AnalyticsModule
        /**
         * The getter looks the instance up again on every access and never caches it, so each
         * handler sees whatever peekInstance currently returns. The IllegalStateException it
         * throws is caught by the wrappers in execute.
         */
        private get() {
            val module = AnalyticsModule.peekInstance()
            if (module != null) {
                return module
            }
            throw IllegalStateException("[SEAnalyticsPlugin] Module not found. Make sure it was initialized")
        }

    internal fun getSEAnalyticsAgent(name: String): SEAnalyticsAgent {
        // The value is cast to a nullable SEAnalyticsAgent, so an absent name yields null and then
        // IllegalArgumentException.
        val agent = module.agents[name] as SEAnalyticsAgent?
        if (agent != null) return agent
        throw IllegalArgumentException("Agent '$name' does not exist")
    }

    @Throws(JSONException::class)
    internal fun getLogEventBundle(eventProps: JSONObject): Bundle {
        // Keys are copied in the iteration order of the JSONObject, and each value's type picks
        // the Bundle setter. For example, {"count":3,"name":"x","price":2.5} becomes
        // putInt("count", 3), putString("name", "x") and putDouble("price", 2.5).
        val params = Bundle()
        val iterator = eventProps.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = eventProps[key]
            if (value is String) {
                params.putString(key, value)
            } else if (value is Int) {
                params.putInt(key, value)
            } else if (value is Long) {
                params.putLong(key, value)
            } else if (value is Double || value is Float) {
                params.putDouble(key, value as Double)
            } else {
                // Booleans, nested objects, arrays and JSON nulls land here. A single such value
                // aborts the whole event before anything is logged.
                throw IllegalArgumentException("Value for key '$key' is not one of (String, Integer, Long, Double)")
            }
        }
        return params
    }

    internal fun handleException(e: Exception?, callbackContext: CallbackContext) {
        // toString() gives the exception class name followed by its message. For example, an
        // unknown agent produces "java.lang.IllegalArgumentException: Agent 'x' does not exist".
        callbackContext.error(e?.toString())
    }
}
