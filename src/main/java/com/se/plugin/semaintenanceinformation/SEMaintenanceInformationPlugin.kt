/*
 * Bridges JavaScript calls from a Cordova web view to the maintenance module, sending each action
 * name to a handler that runs on a background pool thread, on the UI thread or directly on the
 * calling thread, with any thrown exception turned into an error callback. initialize must come
 * first: it creates the shared SeMaintenanceModule singleton from a store link and version code,
 * then merges optional UI strings into its configuration, which activate, deactivate, destroy and
 * the string updates then rely on. The force-update, planned-decommission and under-maintenance
 * actions start a launcher activity with a callback that turns the result Bundle into an error or
 * a success value for JS.
 */
package com.se.plugin.semaintenanceinformation

import android.os.Bundle
import com.se.module.exception.SEModuleInfoException
import app.maintenance.MaintenanceFacade
import app.maintenance.SeMaintenanceModule
import app.maintenance.config.MaintenanceConfiguration
import app.maintenance.config.MaintenanceKeys
import app.maintenance.MaintenanceNavigatorImpl
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SEMaintenanceInformationPlugin : CordovaPlugin() {
    /**
     * Reads the singleton on every access instead of keeping a reference, and throws when it is
     * absent, so activate, deactivate and destroy fail through handleException until initialize
     * has created it.
     */
    val module: SeMaintenanceModule
        get() {
            return SeMaintenanceModule.instance
                ?: throw IllegalStateException("[SEMaintenanceInformationPlugin] Module not found. Make sure it was initialized")
        }

    /**
     * Known actions return true as soon as their work is scheduled, and the real outcome reaches
     * JS later through callbackContext; only an unknown action returns false.
     */
    override fun execute(
        action: String,
        data: JSONArray,
        callbackContext: CallbackContext
    ): Boolean {
        when (action) {
            "initialize" -> {
                // The try sits inside the lambda because an exception thrown on the pool thread
                // would never reach a try around execute, and the JS call would get no callback.
                cordova.threadPool.execute {
                    try {
                        initialize(data, callbackContext)
                    } catch (e: java.lang.Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "destroy" -> {
                // Module state changes run on the UI thread; execute returns before they finish.
                cordova.activity.runOnUiThread {
                    try {
                        destroy(callbackContext)
                    } catch (e: java.lang.Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }

            "activate" -> {
                cordova.activity.runOnUiThread {
                    try {
                        activate(callbackContext)
                    } catch (e: java.lang.Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "deactivate" -> {
                cordova.activity.runOnUiThread {
                    try {
                        deactivate(data, callbackContext)
                    } catch (e: java.lang.Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "checkForceUpdate" -> {
                cordova.threadPool.execute {
                    try {
                        checkForceUpdate(data, callbackContext)
                    } catch (e: java.lang.Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "showPlannedDecommission" -> {
                cordova.activity.runOnUiThread {
                    try {
                        showPlannedDecommission(data, callbackContext)
                    } catch (e: java.lang.Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "showEffectiveDecommission" -> {
                cordova.activity.runOnUiThread {
                    try {
                        showEffectiveDecommission(data, callbackContext)
                    } catch (e: java.lang.Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "showUnderMaintenance" -> {
                cordova.activity.runOnUiThread {
                    try {
                        showUnderMaintenance(data, callbackContext)
                    } catch (e: java.lang.Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "getConfiguration" -> {
                // Runs on the thread that called execute, so the callback fires before execute
                // returns.
                try {
                    getConfiguration(callbackContext)
                } catch (e: java.lang.Exception) {
                    handleException(e, callbackContext)
                }
                return true
            }
            "updateConfiguration" -> {
                try {
                    updateConfiguration(data, callbackContext)
                } catch (e: java.lang.Exception) {
                    handleException(e, callbackContext)
                }
                return true
            }
            else -> {
                // The action name is quoted in the message, e.g. Invalid action "foo".
                val error = "Invalid action \"$action\""
                callbackContext.error(error)
                return false
            }
        }
    }

    internal fun handleException(e: Exception?, callbackContext: CallbackContext) {
        // toString gives the class name and message, e.g. "java.lang.IllegalStateException: config
        // was null during init", so JS sees the exception type; a null exception passes a null
        // message.
        callbackContext.error(e?.toString())
    }

    internal fun handleForceUpdateResultReceiver(
        bundle: Bundle,
        callbackContext: CallbackContext
    ) {
        // A non-empty "error" entry takes priority over any result; an empty string counts as no
        // error.
        val error = bundle.getString("error")
        if (error != null && error.isNotEmpty()) {
            handleException(IllegalStateException(error), callbackContext)
        } else {
            // Bundle.getBoolean yields false when the key is missing, so a receiver that omits it
            // reports no update needed.
            val shouldUpdate = bundle.getBoolean("shouldUpdate")
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, shouldUpdate))
        }
    }

    internal fun handlePlannedDecommissionResultReceiver(
        bundle: Bundle,
        callbackContext: CallbackContext
    ) {
        // Carries no result value: success is sent without a payload once the screen reports back
        // without an error.
        val error = bundle.getString("error")
        if (error != null && error.isNotEmpty()) {
            handleException(IllegalStateException(error), callbackContext)
        } else {
            callbackContext.success()
        }
    }

    internal fun handleUnderMaintenanceResultReceiver(
        bundle: Bundle,
        callbackContext: CallbackContext,
    ) {
        val error = bundle.getString("error")
        if (error != null && error.isNotEmpty()) {
            handleException(IllegalStateException(error), callbackContext)
        } else {
            // A missing "didProceed" entry reads as false, the same as the user not proceeding.
            val didProceed = bundle.getBoolean("didProceed")
            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, didProceed))
        }
    }

    internal fun activate(callbackContext: CallbackContext) {
        // Throws through the module getter before success when initialize has not run.
        module.setStandardMode()
        callbackContext.success()
    }

    @Throws(JSONException::class)
    private fun deactivate(data: JSONArray, callbackContext: CallbackContext) {
        // Expects the reason as the first array element. A missing element throws
        // JSONException.
        val reason = data.getString(0)
        module.deactivate(reason)
        callbackContext.success()
    }

    private fun destroy(callbackContext: CallbackContext) {
        // Success is sent only after module.destroy returns; any exception from it goes to
        // handleException instead.
        module.destroy()
        callbackContext.success()
    }

    @Throws(JSONException::class)
    fun checkForceUpdate(data: JSONArray, callbackContext: CallbackContext) {
        // Expects [versionCode, canDismiss]; a missing or wrong-typed element throws JSONException
        // before any activity starts.
        val versionCode = data.getInt(0)
        val canDismiss = data.getBoolean(1)

        // The callback captures callbackContext, so the JS call resolves only when the launcher
        // delivers its Bundle, not when startActivity returns.
        val intent =
            ForceUpdateLauncherActivity.createIntent(
                cordova.activity,
                versionCode,
                canDismiss
            ) { this.handleForceUpdateResultReceiver(it, callbackContext) }
        cordova.activity.startActivity(intent)
    }

    @Throws(JSONException::class)
    fun getConfiguration(callbackContext: CallbackContext) {
        // Reads the singleton directly rather than through module, so an uninitialized plugin
        // answers success with null instead of an error.
        val maintenanceModule = SeMaintenanceModule.instance
        val config = maintenanceModule?.config
        if (config == null) {
            callbackContext.success(null as String?)
        } else {
            // Output keys mirror the input names used by initialize and updateConfigStringFromJs,
            // so the object can be sent straight back.
            val configurationJson = JSONObject()
            configurationJson.put("androidStoreAppLink", config.currentAppStoreLink)
            configurationJson.put("currentAppVersionCode", config.currentAppVersionCode)

            // With no keys set, the "strings" object is left out entirely; org.json also drops any
            // entry whose value is null, so an unset string is absent rather than null.
            val keys = config.keys
            if (keys != null) {
                val stringsJson = JSONObject()
                stringsJson.put("updateAvailable", keys.updateAvailable)
                stringsJson.put("gettingBetter", keys.gettingBetter)
                stringsJson.put("forceUpdateMessage", keys.forceUpdateMessage)
                stringsJson.put("updateNow", keys.updateNow)
                stringsJson.put("plannedDecommissionTitle", keys.plannedDecommissionTitle)
                stringsJson.put(
                    "plannedDecommissionMessageGeneric",
                    keys.plannedDecommissionMessageGeneric
                )
                stringsJson.put(
                    "plannedDecommissionMessageNewApp",
                    keys.plannedDecommissionMessageNewApp
                )
                stringsJson.put("plannedDecommissionDiscover", keys.plannedDecommissionDiscover)
                stringsJson.put("plannedDecommissionKeepUsing", keys.plannedDecommissionKeepUsing)
                stringsJson.put("effectiveDecommissionTitle", keys.effectiveDecommissionTitle)
                stringsJson.put("effectiveDecommissionMessage", keys.effectiveDecommissionMessage)
                stringsJson.put("effectiveDecommissionDiscover", keys.effectiveDecommissionDiscover)
                stringsJson.put("underMaintenanceTitle", keys.underMaintenanceTitle)
                stringsJson.put("underMaintenanceMessage", keys.underMaintenanceMessage)
                stringsJson.put("underMaintenanceProceed", keys.underMaintenanceProceed)
                configurationJson.put("strings", stringsJson)
            }
            callbackContext.success(configurationJson)
        }
    }

    // Missing key -> null, explicit null -> empty string
    @Throws(JSONException::class)
    fun readString(jsonObject: JSONObject, key: String): String? {
        // Because updateConfigStringFromJs skips null results, a missing key keeps the existing
        // value while an explicit JSON null overwrites it with an empty string.
        return if (jsonObject.has(key)) {
            if ((jsonObject.isNull(key))) {
                ""
            } else {
                jsonObject.getString(key)
            }
        } else {
            null
        }
    }

    @Throws(SEModuleInfoException::class, JSONException::class)
    fun initialize(data: JSONArray, callbackContext: CallbackContext) {
        // Expects [ { androidStoreAppLink, currentAppVersionCode, strings? } ]; either required
        // field missing throws before the module is created.
        val jsonConfig = data.getJSONObject(0)

        val appStoreLink = jsonConfig.getString("androidStoreAppLink")
        val currentAppVersionCode = jsonConfig.getInt("currentAppVersionCode")
        // This must come before updateConfigStringFromJs, which reads the config back through
        // SeMaintenanceModule.instance.
        SeMaintenanceModule.getOrCreate(
            cordova.context,
            MaintenanceNavigatorImpl(),
            MaintenanceConfiguration(appStoreLink, currentAppVersionCode)
        )

        // isNull is true for both a missing and a JSON-null "strings" entry, so both skip the
        // merge; a non-object value throws here after the module already exists, so JS gets an
        // error although the module was created.
        updateConfigStringFromJs(if (jsonConfig.isNull("strings")) null else jsonConfig.getJSONObject("strings"))

        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun updateConfigStringFromJs(jsStrings: JSONObject?) {
        // No strings object leaves the current keys untouched.
        if (jsStrings == null) {
            return;
        }

        // Throws when no module exists, e.g. updateConfiguration called before initialize.
        val currentConfig =
            SeMaintenanceModule.instance?.config
                ?: throw IllegalStateException("config was null during init")
        // Keys are created lazily so the merge has a target; they are changed in place on the
        // config held by the module, so later screens see the new values.
        if (currentConfig.keys == null) {
            currentConfig.keys = MaintenanceKeys()
        }
        val configKeys = currentConfig.keys!!

        jsStrings.let {
            // Each key merges on its own: { "updateNow": "Go", "gettingBetter": null } sets
            // updateNow to "Go", empties gettingBetter and leaves the other thirteen keys as they
            // were.
            readString(jsStrings, "updateAvailable")?.let { value ->
                configKeys.updateAvailable = value
            }
            readString(jsStrings, "gettingBetter")?.let { value ->
                configKeys.gettingBetter = value
            }
            readString(jsStrings, "forceUpdateMessage")?.let { value ->
                configKeys.forceUpdateMessage = value
            }
            readString(jsStrings, "updateNow")?.let { value ->
                configKeys.updateNow = value
            }
            readString(jsStrings, "plannedDecommissionTitle")?.let { value ->
                configKeys.plannedDecommissionTitle = value
            }
            readString(jsStrings, "plannedDecommissionMessageGeneric")?.let { value ->
                configKeys.plannedDecommissionMessageGeneric = value
            }
            readString(jsStrings, "plannedDecommissionMessageNewApp")?.let { value ->
                configKeys.plannedDecommissionMessageNewApp = value
            }
            readString(jsStrings, "plannedDecommissionDiscover")?.let { value ->
                configKeys.plannedDecommissionDiscover = value
            }
            readString(jsStrings, "plannedDecommissionKeepUsing")?.let { value ->
                configKeys.plannedDecommissionKeepUsing = value
            }
            readString(jsStrings, "effectiveDecommissionTitle")?.let { value ->
                configKeys.effectiveDecommissionTitle = value
            }
            readString(jsStrings, "effectiveDecommissionMessage")?.let { value ->
                configKeys.effectiveDecommissionMessage = value
            }
            readString(jsStrings, "effectiveDecommissionDiscover")?.let { value ->
                configKeys.effectiveDecommissionDiscover = value
            }
            readString(jsStrings, "underMaintenanceTitle")?.let { value ->
                configKeys.underMaintenanceTitle = value
            }
            readString(jsStrings, "underMaintenanceMessage")?.let { value ->
                configKeys.underMaintenanceMessage = value
            }
            readString(jsStrings, "underMaintenanceProceed")?.let { value ->
                configKeys.underMaintenanceProceed = value
            }
        }
    }

    @Throws(JSONException::class)
    fun showEffectiveDecommission(data: JSONArray, callbackContext: CallbackContext) {
        // Expects [ { androidStoreNewAppLink } ] with the link required; success is sent right
        // after the facade call, as no result receiver is involved.
        val config = data.getJSONObject(0)
        val storeNewAppLink: String = config.getString("androidStoreNewAppLink")
        MaintenanceFacade.showEffectiveDecommission(cordova.activity, storeNewAppLink)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    fun showPlannedDecommission(data: JSONArray, callbackContext: CallbackContext) {
        // The argument is optional: JSONArray.isNull is also true for an index past the end, so an
        // empty array, a null element or a null link all give a null link.
        val storeNewAppLink: String? = if (data.isNull(0)) {
            null
        } else {
            val config = data.getJSONObject(0)
            if (config.isNull("androidStoreNewAppLink")) {
                null
            } else {
                config.getString("androidStoreNewAppLink")
            }
        }

        // Success or error is deferred until the launcher reports through
        // handlePlannedDecommissionResultReceiver.
        val intent =
            PlannedDecommissionLauncherActivity.createIntent(
                cordova.activity,
                storeNewAppLink
            ) {
                handlePlannedDecommissionResultReceiver(
                    it,
                    callbackContext
                )
            }
        cordova.activity.startActivity(intent)
    }

    @Throws(JSONException::class)
    fun showUnderMaintenance(data: JSONArray, callbackContext: CallbackContext) {
        // Both flags are required; either missing throws JSONException before the activity starts.
        val config = data.getJSONObject(0)
        val isBackEnabled = config.getBoolean("isBackEnabled")
        val allowToProceed = config.getBoolean("allowToProceed")

        val intent =
            UnderMaintenanceLauncherActivity.createIntent(
                cordova.activity,
                isBackEnabled,
                allowToProceed
            ) {
                handleUnderMaintenanceResultReceiver(
                    it,
                    callbackContext
                )
            }
        cordova.activity.startActivity(intent)
    }

    @Throws(JSONException::class)
    fun updateConfiguration(data: JSONArray, callbackContext: CallbackContext) {
        // Only the strings are merged; the store link and version code set by initialize are not
        // changed here.
        val jsonConfig = data.getJSONObject(0)
        updateConfigStringFromJs(if (jsonConfig.isNull("strings")) null else jsonConfig.getJSONObject("strings"))
        callbackContext.success()
    }
}
