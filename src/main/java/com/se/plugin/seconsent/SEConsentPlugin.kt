/*
 * Bridges Cordova JavaScript calls to the consent module: execute maps each action name to a
 * handler and runs it on the Cordova thread pool or the UI thread, sending any thrown exception to
 * that call's error callback. initializeWithConfig builds a SEOneTrustConsentService from the JSON
 * configurations and creates the ConsentModule singleton; every other handler first calls
 * getConsentModule, which throws if no instance exists, so initialization must come first. Most
 * handlers answer through ConsentFacade and reply at once or from an async callback. The consent
 * screens reply later: the show methods store a request code in RC_CONSENT, and onActivityResult
 * matches it and answers through the last stored callback context.
 */
package com.se.plugin.seconsent

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.consent.service.ConsentFacade
import app.consent.service.ConsentModule
import app.securestore.SecurePrefs
import com.se.module.exception.SEModuleException
import com.se.module.seconsent.ConsentConfig
import com.se.module.seconsent.models.ConsentStatus
import com.se.module.seconsent.models.Purpose
import com.se.module.seconsent.services.onetrust.DataElements
import com.se.module.seconsent.services.onetrust.SEOneTrustConsentService
import com.se.module.semodulemanager.model.ActivationState
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SEConsentPlugin : CordovaPlugin() {

    /**
     * Overwritten on every execute call, so it always holds the callback of the most recent
     * action; onActivityResult and the deactivated branch of the show methods reply through it.
     */
    private lateinit var _callbackContext: CallbackContext

    /**
     * Starts at 8001 and is replaced by index 0 of the show methods' data before a screen is
     * launched; onActivityResult only handles results whose request code equals it.
     */
    internal var RC_CONSENT = 8001

    /**
     * Returns true for every known action as soon as the work is queued, so the JavaScript side
     * gets its result later from the callback, not from this return value. Registering this plugin
     * as the activity-result callback on each call lets onActivityResult receive the consent
     * screen's result.
     */
    override fun execute(action: String?, data: JSONArray, callbackContext: CallbackContext): Boolean {
        _callbackContext = callbackContext
        cordova.setActivityResultCallback(this)

        when (action) {
            "initializeWithConfig" -> {
                // Work that may block runs on the thread pool; activate, deactivate and destroy
                // are posted to the UI thread instead, and every branch catches exceptions so a
                // failure reaches the error callback instead of escaping the worker thread.
                cordova.threadPool.execute {
                    try {
                        initializeWithConfig(data, callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "activate" -> {
                cordova.activity.runOnUiThread {
                    try {
                        activate(callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "deactivate" -> {
                cordova.activity.runOnUiThread {
                    try {
                        deactivate(data, callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "destroy" -> {
                cordova.activity.runOnUiThread {
                    try {
                        destroy(callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "setAccessToken" -> {
                cordova.threadPool.execute {
                    try {
                        setAccessToken(data, callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "getActiveConfigName" -> {
                cordova.threadPool.execute {
                    try {
                        getActiveConfigName(callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "setActiveConfigName" -> {
                cordova.threadPool.execute {
                    try {
                        setActiveConfigName(data, callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "getLanguage" -> {
                cordova.threadPool.execute {
                    try {
                        getLanguage(callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "setLanguage" -> {
                cordova.threadPool.execute {
                    try {
                        setLanguage(data, callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "refreshConsent" -> {
                cordova.threadPool.execute {
                    try {
                        refreshConsent(callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "isConsentAvailable" -> {
                cordova.threadPool.execute {
                    try {
                        isConsentAvailable(callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "getStoredConsent" -> {
                cordova.threadPool.execute {
                    try {
                        getStoredConsent(callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "updateConsent" -> {
                cordova.threadPool.execute {
                    try {
                        updateConsent(data, callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "showConsentScreen" -> {
                // No success is sent here: the result arrives later in onActivityResult through
                // _callbackContext, and only a thrown exception is reported on this branch.
                cordova.threadPool.execute {
                    try {
                        showConsentScreen(data)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "showConsentFromSettings" -> {
                cordova.threadPool.execute {
                    try {
                        showConsentFromSettings(data)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "setUserId" -> {
                cordova.threadPool.execute {
                    try {
                        setUserId(data, callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "setGuestUserId" -> {
                cordova.threadPool.execute {
                    try {
                        setGuestUserId(data, callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
            "setAdditionalData" -> {
                cordova.threadPool.execute {
                    try {
                        setAdditionalData(data, callbackContext)
                    } catch (e: Exception) {
                        handleException(e, callbackContext)
                    }
                }
                return true
            }
        }

        // A null or unknown action falls through the when; for example "foo" sends the error
        // Invalid action "foo" and returns false.
        callbackContext.error("Invalid action \"$action\"")
        return false
    }

    //region Module activation / deactivation methods
    fun initializeWithConfig(data: JSONArray, callbackContext: CallbackContext) {
        // Expects data as [configurationsObject, activeConfigName]. A missing entry or the wrong
        // type throws JSONException.
        val jsonConfigurations = data.getJSONObject(0)
        // For example [{"prod": {...}}, "prod"] gives one configuration named prod and selects it
        // as the active one.
        val activeConfigName = data.getString(1)

        // Parse variables
        val service = SEOneTrustConsentService(jsonObjectToConsentConfigMap(jsonConfigurations), activeConfigName)
        val context = cordova.getContext()

        // Creates the module with the service and at once calls setStandardMode on it, the same
        // call activate makes, so the JavaScript side does not need to call activate right after
        // initialization.
        ConsentModule.initialize(
            context = context,
            consentService = service
        ).setStandardMode()

        // Success is sent only after the module was created; a malformed configuration throws
        // before this point and is reported as an error by execute.
        callbackContext.success()
    }

    fun activate(callbackContext: CallbackContext) {
        getConsentModule().setStandardMode()
        callbackContext.success()
    }

    fun deactivate(data: JSONArray, callbackContext: CallbackContext) {
        // Index 0 must be a string reason; it is passed unchanged to the module's deactivate.
        val reason = data.getString(0)
        getConsentModule().deactivate(reason)
        callbackContext.success()
    }

    fun destroy(callbackContext: CallbackContext) {
        // reset is called on the existing instance, so destroy also fails with
        // IllegalStateException when the module was never initialized.
        getConsentModule().reset()
        callbackContext.success()
    }
    //endregion

    //region onActivityResult & storage related methods
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        // Only a result with the stored request code and RESULT_OK answers the callback; any other
        // result code, such as a cancelled screen, sends nothing, and the JavaScript promise stays
        // pending.
        if (requestCode == RC_CONSENT) {
            if (resultCode == Activity.RESULT_OK) {
                val extras = intent?.extras
                if (extras != null) {
                    // With extras present, the purposes read from them are returned as an array of
                    // {id, label, isSelected}; without extras, success is sent with no payload.
                    val consentPurposes = Purpose.fromExtras(extras)
                    try {
                        val purposes = purposeListToJsonArray(consentPurposes)
                        _callbackContext.success(purposes)
                    } catch (e: JSONException) {
                        handleException(e, _callbackContext)
                    }
                } else {
                    _callbackContext.success()
                }
            }
        }

        // The result is always forwarded to the superclass, whether or not it was handled here.
        super.onActivityResult(requestCode, resultCode, intent)
    }

    fun getLanguage(callbackContext: CallbackContext) {
        // The returned module is unused; the call is kept only so an uninitialized module throws
        // and the action fails instead of reading from the facade.
        getConsentModule()

        callbackContext.success(ConsentFacade.getLanguage())
    }

    @Throws(JSONException::class)
    fun setLanguage(data: JSONArray, callbackContext: CallbackContext) {
        getConsentModule()

        val languageCode = data.getString(0)
        ConsentFacade.setLanguage(languageCode)

        callbackContext.success()
    }

    @Throws(JSONException::class)
    fun setActiveConfigName(data: JSONArray, callbackContext: CallbackContext) {
        getConsentModule()

        val configurationName = data.getString(0)
        // The context is passed along with the name; the facade decides how the new active
        // configuration is kept.
        ConsentFacade.setConfigName(cordova.context, configurationName)

        callbackContext.success()
    }

    fun getActiveConfigName(callbackContext: CallbackContext) {
        getConsentModule()

        val result = ConsentFacade.getConfigName()
        callbackContext.success(result)
    }

    fun setAccessToken(data: JSONArray, callbackContext: CallbackContext) {
        getConsentModule()
        // isNull is true both for a JSON null and for a missing index 0, so either case passes
        // null as the token.
        val accessToken = if (data.isNull(0)) null else data.getString(0)
        ConsentModule.updateAccessToken(accessToken)
        callbackContext.success()
    }

    fun setUserId(data: JSONArray, callbackContext: CallbackContext) {
        getConsentModule()
        // As with the access token, a JSON null or an empty argument list gives a null user id.
        val userID = if (data.isNull(0)) null else data.getString(0)
        val context = cordova.context
        ConsentFacade.setUserId(userID, context)
        callbackContext.success()
    }

    fun setGuestUserId(data: JSONArray, callbackContext: CallbackContext) {
        getConsentModule()
        val guestUserId = if (data.isNull(0)) null else data.getString(0)
        val context = cordova.context
        // The guest id is written straight into SecurePrefs under the file name
        // "settings_preferences" and key "seguest_userid", without going through ConsentFacade.
        SecurePrefs.putString(context, "settings_preferences", "seguest_userid", guestUserId)
        callbackContext.success()
    }

    fun setAdditionalData(data: JSONArray, callbackContext: CallbackContext) {
        getConsentModule()
        val additionalData = data.getJSONObject(0)
        // Both values default to an empty string when the key is missing or null, and both keys
        // are always put into the map; for example {"mobile":"123"} gives Mobile="123" and
        // fedId="".
        var phoneValue = ""
        if (!additionalData.isNull("mobile")) {
            phoneValue = additionalData.getString("mobile")
        }

        var fedIdValue = ""
        if (!additionalData.isNull("fedId")) {
            fedIdValue = additionalData.getString("fedId")
        }

        val dataMap: HashMap<DataElements, String> = HashMap()
        dataMap[DataElements.Mobile] = phoneValue
        dataMap[DataElements.fedId] = fedIdValue

        ConsentFacade.setAdditionalData(dataMap)
        callbackContext.success()
    }

    fun isConsentAvailable(callbackContext: CallbackContext) {
        getConsentModule()
        val context = cordova.context
        val isAvailable = ConsentFacade.hasConsent(context)
        // A PluginResult is built directly because the boolean is sent as the payload and
        // CallbackContext.success has no boolean overload.
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, isAvailable))
    }

    fun getStoredConsent(callbackContext: CallbackContext) {
        getConsentModule()
        val context = cordova.context
        val consentStatus: ConsentStatus? = ConsentFacade.getConsentStatus(context)

        if (consentStatus == null) {
            // The cast selects the String overload of success, so a missing status is delivered to
            // JavaScript as a null result instead of an error.
            callbackContext.success(null as String?)
        } else callbackContext.success(consentStatusToJSONObject(consentStatus))
    }

    fun refreshConsent(callbackContext: CallbackContext) {
        getConsentModule()
        val context = cordova.context
        // The facade delivers its Kotlin Result through a main-looper Handler; success sends the
        // status JSON, and failure passes exceptionOrNull to the Throwable overload of
        // handleException.
        ConsentFacade.getConsentStatusAsync(context, Handler(Looper.getMainLooper())) { result ->
            if (result.isSuccess) {
                try {
                    val consentStatus = result.getOrThrow() as ConsentStatus
                    val jsonObject = consentStatusToJSONObject(consentStatus)
                    callbackContext.success(jsonObject)
                } catch (e: JSONException) {
                    handleException(e, callbackContext)
                }
            } else {
                handleException(result.exceptionOrNull(), callbackContext)
            }
        }
    }

    @Throws(JSONException::class)
    fun updateConsent(data: JSONArray, callbackContext: CallbackContext) {
        getConsentModule()
        // Each item must have id, label and isSelected or JSONException is thrown; for example
        // {"id":"a","label":"Ads","isSelected":true} becomes Purpose("a", "Ads", "", true), with
        // an empty string as the third argument.
        val jsonPurposes = data.getJSONArray(0)
        val consentPurposes = mutableListOf<Purpose>()
        for (i in 0 until jsonPurposes.length()) {
            val item = jsonPurposes.getJSONObject(i)
            val id = item.getString("id")
            val label = item.getString("label")
            val isSelected = item.getBoolean("isSelected")
            val purpose = Purpose(id, label, "", isSelected)
            consentPurposes.add(purpose)
        }

        val context = cordova.context
        // Success is sent only when the facade's callback reports success, not when this method
        // returns.
        ConsentFacade.updateConsents(consentPurposes, context) { result ->
            if (result.isSuccess) {
                callbackContext.success()
            } else {
                handleException(result.exceptionOrNull(), callbackContext)
            }
        }
    }
    //endregion

    @Throws(JSONException::class)
    fun showConsentScreen(data: JSONArray) {
        // The screen is launched only while the module is ACTIVATED; otherwise a
        // "Module_deactivated" SEModuleException is sent as an error through _callbackContext.
        if (getConsentModule().activationState == ActivationState.ACTIVATED) {
            // Data layout is [requestCode, unused, privacyNoticeEnabled]: index 0 must be an int,
            // and index 1 is never read. The code is stored before launching so onActivityResult
            // can match it.
            RC_CONSENT = data.getInt(0)
            // Index 2 must be a boolean or JSONException is thrown. Its value is given to
            // ConsentModule.setPrivacyNoticeEnabled before the screen is requested.
            val privacyNoticeEnabled = data.getBoolean(2)
            ConsentModule.setPrivacyNoticeEnabled(privacyNoticeEnabled)
            val appCompatActivity = cordova.activity
            ConsentFacade.requestUpdate(appCompatActivity, RC_CONSENT)
        } else {
            handleException(SEModuleException("Module_deactivated", "seconsent", null), _callbackContext)
        }
    }

    @Throws(JSONException::class)
    fun showConsentFromSettings(data: JSONArray) {
        // Same checks and data layout as showConsentScreen; the only difference is that the
        // facade's requestConsent is called instead of requestUpdate.
        if (getConsentModule().activationState == ActivationState.ACTIVATED) {
            RC_CONSENT = data.getInt(0)
            val privacyNoticeEnabled = data.getBoolean(2)
            ConsentModule.setPrivacyNoticeEnabled(privacyNoticeEnabled)
            val appCompatActivity = cordova.activity
            ConsentFacade.requestConsent(appCompatActivity, RC_CONSENT)
        } else {
            handleException(SEModuleException("Module_deactivated", "seconsent", null), _callbackContext)
        }
    }

    private fun getConsentModule(): ConsentModule {
        // Every action except initializeWithConfig goes through this lookup, so calling any of
        // them before initialization fails with this message as the error result.
        return ConsentModule.getInstanceOrNull() ?: throw IllegalStateException("[SEConsentPlugin] Module not found. Make sure it was initialized")
    }

    /**
     * Produces {"isNeedToShowConsent": boolean, "purposes": [...]}, with purposes built by
     * purposeListToJsonArray.
     */
    fun consentStatusToJSONObject(consentStatus: ConsentStatus): JSONObject {
        val consentStatusObject = JSONObject()
        consentStatusObject.put("isNeedToShowConsent", consentStatus.isNeedToShowConsent)
        val purposesArray = purposeListToJsonArray(consentStatus.purposes)
        consentStatusObject.put("purposes", purposesArray)
        return consentStatusObject
    }

    @Throws(JSONException::class)
    fun purposeListToJsonArray(purposes: List<Purpose>): JSONArray {
        val jsonArray = JSONArray()
        for (purpose in purposes) {
            val purposeObject = JSONObject()
            purposeObject.put("id", purpose.id)
            purposeObject.put("label", purpose.label)
            purposeObject.put("isSelected", purpose.isSelected)
            jsonArray.put(purposeObject)
        }
        return jsonArray
    }

    /**
     * Each top-level key names one configuration whose value must hold apiKey, baseApiUrl,
     * preferenceCenterId and collectionPointId as strings; for example {"prod":{...},"dev":{...}}
     * gives a map with the two entries prod and dev. A missing field throws JSONException and no
     * map is returned.
     */
    fun jsonObjectToConsentConfigMap(configurations: JSONObject): HashMap<String, ConsentConfig> {
        val data = HashMap<String, ConsentConfig>()
        val keysIterator = configurations.keys()
        while (keysIterator.hasNext()) {
            val configName = keysIterator.next()
            val jsonConfig = configurations.getJSONObject(configName)
            val config = ConsentConfig(
                jsonConfig.getString("apiKey"),
                jsonConfig.getString("baseApiUrl"),
                jsonConfig.getString("preferenceCenterId"),
                jsonConfig.getString("collectionPointId")
            )
            data[configName] = config
        }
        return data
    }

    /**
     * Kotlin picks this overload for arguments typed as Exception and the Throwable one for
     * exceptionOrNull results; both send toString(), which contains the class name and message,
     * and send null when the value is null.
     */
    fun handleException(e: Exception?, callbackContext: CallbackContext) {
        callbackContext.error(e?.toString())
    }

    fun handleException(throwable: Throwable?, callbackContext: CallbackContext) {
        callbackContext.error(throwable?.toString())
    }
}
