/*
 * Bridges JavaScript calls from a Cordova app to the native AuthentModule sign-in module. execute
 * routes each action name to a run* wrapper on the UI thread, and each wrapper calls the matching
 * method inside a try block, so a synchronous exception becomes an error callback built by
 * handleException. Most methods read their arguments from the first element of the JSON array,
 * call the module, and pass a lambda that turns the module's Result into a success or error
 * callback. The module is one shared instance read through the companion getter, so
 * initializeWithCredentials must run before any action that uses it. login and logout instead
 * start an activity built by SEIDMSPluginActivityLauncher and receive their result through the
 * lambda they hand to it.
 */
package com.se.plugin.seidms

import app.auth.apigee.model.ApigeeCredentials
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.se.module.exception.SEModuleInfoException
import com.se.module.seidms.AuthentModule
import com.se.module.seidms.Environments
import com.se.module.seidms.ManageIdentityType
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.exception.SELogoutRequiredException
import com.se.module.seidms.model.ClientCredential
import com.se.module.seidms.model.SSOAuthStateToken
import com.se.module.seidms.services.NativeSSO
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own: every action reads the shared module through the companion getter, so
 * several plugin instances or repeated calls all see the same module.
 */
class SEIDMSPlugin : CordovaPlugin() {
    /**
     * Like every run* wrapper below, catches any exception thrown while the call runs, including
     * the IllegalStateException from the module getter before initialization, and reports it
     * through the same callback instead of letting it reach the UI thread.
     */
    private fun runActivate(callbackContext: CallbackContext) {
        try {
            activate(callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runDeactivate(data: JSONArray, callbackContext: CallbackContext) {
        try {
            deactivate(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runLogout(data: JSONArray, callbackContext: CallbackContext) {
        try {
            logout(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    /**
     * Wraps runSSO, the method that starts the single sign-on flow; only the letter case of the
     * two names differs.
     */
    private fun runSso(callbackContext: CallbackContext) {
        try {
            runSSO(callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runIsPermissionNeeded(callbackContext: CallbackContext) {
        try {
            isPermissionNeeded(callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runRefreshToken(data: JSONArray, callbackContext: CallbackContext) {
        try {
            refreshToken(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runLogin(data: JSONArray, callbackContext: CallbackContext) {
        try {
            login(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runSessionTransfer(data: JSONArray, callbackContext: CallbackContext) {
        try {
            sessionTransfer(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runShowUserProfileCompletion(callbackContext: CallbackContext) {
        try {
            showUserProfileCompletion(callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    /**
     * destroy reads the instance with peekInstance rather than the module getter, so calling it
     * before initialization still succeeds and does not raise the missing-module error.
     */
    private fun runDestroy(callbackContext: CallbackContext) {
        try {
            destroy(callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runShowUserProfile(callbackContext: CallbackContext) {
        try {
            showUserProfile(callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runSetUserData(data: JSONArray, callbackContext: CallbackContext) {
        try {
            setUserData(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runShowManageIdentity(data: JSONArray, callbackContext: CallbackContext) {
        try {
            showManageIdentity(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runGetToken(data: JSONArray, callbackContext: CallbackContext) {
        try {
            getToken(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runInitializeWithCredentials(data: JSONArray, callbackContext: CallbackContext) {
        try {
            initializeWithCredentials(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    /**
     * Uses the module getter, so this throws and is reported as an error until
     * initializeWithCredentials has created the module.
     */
    private fun activate(callbackContext: CallbackContext) {
        module.setStandardMode()
        callbackContext.success()
    }

    private fun deactivate(data: JSONArray, callbackContext: CallbackContext) {
        // optString returns the default when the array has no element at index 0, so a call with
        // no arguments does not throw here.
        val reason = data.optString(0, "")
        module.deactivate(reason)
        callbackContext.success()
    }

    override fun execute(
        action: String,
        data: JSONArray,
        callbackContext: CallbackContext
    ): Boolean {
        // Each known action is posted to the activity's UI thread and execute returns straight
        // away; the JavaScript side gets its answer later, when the posted work or the module's
        // callback calls success or error on callbackContext.
        when (action) {
            "activate" -> cordova.activity.runOnUiThread { runActivate(callbackContext) }
            "deactivate" -> cordova.activity.runOnUiThread { runDeactivate(data, callbackContext) }
            "runSSO" -> cordova.activity.runOnUiThread { runSso(callbackContext) }
            "login" -> cordova.activity.runOnUiThread { runLogin(data, callbackContext) }
            "logout" -> cordova.activity.runOnUiThread { runLogout(data, callbackContext) }
            "isPermissionNeeded" -> cordova.activity.runOnUiThread { runIsPermissionNeeded(callbackContext) }
            "getToken" -> cordova.activity.runOnUiThread { runGetToken(data, callbackContext) }
            "refreshToken" -> cordova.activity.runOnUiThread { runRefreshToken(data, callbackContext) }
            "initializeWithCredentials" -> cordova.activity.runOnUiThread { runInitializeWithCredentials(data, callbackContext) }
            "setUserData" -> cordova.activity.runOnUiThread { runSetUserData(data, callbackContext) }
            "showUserProfile" -> cordova.activity.runOnUiThread { runShowUserProfile(callbackContext) }
            "showManageIdentity" -> cordova.activity.runOnUiThread { runShowManageIdentity(data, callbackContext) }
            "destroy" -> cordova.activity.runOnUiThread { runDestroy(callbackContext) }
            "sessionTransfer" -> cordova.activity.runOnUiThread { runSessionTransfer(data, callbackContext) }
            "showUserProfileCompletion" -> cordova.activity.runOnUiThread { runShowUserProfileCompletion(callbackContext) }
            else -> {
                // An unknown action is reported to JavaScript as an error with type
                // "java.lang.IllegalArgumentException" before false is returned.
                handleException(
                    IllegalArgumentException("Invalid action \"$action\""),
                    callbackContext
                )
                return false
            }
        }
        // true only means the action name was recognized; success or failure is reported through
        // the callback.
        return true
    }


    /**
     * Reads a ClientCredential from the config object. Every field read with getString is required
     * and throws JSONException when missing, while autodiscoveryEndpoint and clientSecret become
     * null when absent or JSON null. For example, a config with "env": "uat" gives
     * Environments.ENV_UAT, while "env": "qa" throws IllegalArgumentException("Invalid env: qa").
     */
    @Throws(JSONException::class)
    internal fun getClientCredentialsFromJSONObject(config: JSONObject): ClientCredential {
        val clientId = config.getString("clientId")
        val redirectUri = config.getString("redirectUri")
        val redirectUriProfile = config.getString("redirectUriProfile")
        val autodiscoveryEndpoint = config.optStringOrNull("autodiscoveryEndpoint")
        val applicationName = config.getString("applicationName")
        val clientSecret = config.optStringOrNull("clientSecret")
        val env = config.getString("env")
        val envValue = envFromName(env)
        return ClientCredential(
            clientId,
            redirectUri,
            redirectUriProfile,
            autodiscoveryEndpoint,
            applicationName,
            clientSecret,
            envValue
        )
    }

    // Maps the environment name to its numeric code
    internal fun envFromName(env: String): Int {
        // Matching ignores case, so "PROD" gives ENV_PROD; an unknown name throws and is reported
        // as an error.
        return when (env.lowercase()) {
            "dev" -> Environments.ENV_DEV
            "uat" -> Environments.ENV_UAT
            "preprod" -> Environments.ENV_PREPROD
            "prod" -> Environments.ENV_PROD
            else -> throw IllegalArgumentException("Invalid env: $env")
        }
    }

    /**
     * All three Apigee fields are required; a missing one throws JSONException, which the calling
     * wrapper reports as an error.
     */
    @Throws(JSONException::class)
    internal fun getApigeeConfigFromJSONObject(config: JSONObject): ApigeeCredentials {
        val apiKey = config.getString("apiKey")
        val apiSecret = config.getString("apiSecret")
        val baseApiUrl = config.getString("baseApiUrl")
        return ApigeeCredentials(apiKey, apiSecret, baseApiUrl)
    }

    /**
     * Builds the NativeSSO from the first array element and registers it through
     * AuthentModule.getOrCreate, which is what the module getter later finds. The Apigee
     * credentials are passed only when the config has an "apigeeConfig" key, and that nested
     * object is then parsed with the same required-field rules.
     */
    @Throws(SEModuleInfoException::class, JSONException::class)
    internal fun initializeWithCredentials(data: JSONArray, callbackContext: CallbackContext) {
        val config = data.getJSONObject(0)
        val clientCredential = getClientCredentialsFromJSONObject(config)
        val sso: NativeSSO
        if (config.has("apigeeConfig")) {
            val apigeeConfig = config.getJSONObject("apigeeConfig")
            val apigeeCredentials = getApigeeConfigFromJSONObject(apigeeConfig)
            sso = NativeSSO(cordova.context, clientCredential, apigeeCredentials)
        } else {
            sso = NativeSSO(cordova.context, clientCredential)
        }
        AuthentModule.getOrCreate(cordova.activity, sso)
        callbackContext.success()
    }

    /**
     * Success and failure are checked separately; a failed Result has no value and a successful
     * one has no exception, so exactly one of success and error is sent.
     */
    internal fun setUserCallback(
        setUserResult: Result<Map<String, Any?>>,
        callbackContext: CallbackContext
    ) {
        if (setUserResult.isSuccess) {
            // Wraps the returned map in a JSONObject so the JavaScript side receives an object
            // rather than a string.
            val successData = JSONObject(setUserResult.getOrNull())
            callbackContext.success(successData)
        }
        setUserResult.exceptionOrNull()?.run { handleException(this, callbackContext) }
    }

    @Throws(JSONException::class)
    internal fun setUserData(data: JSONArray, callbackContext: CallbackContext) {
        // Converts the nested JSON into plain maps and lists with toMap, so the module receives
        // Kotlin values and not org.json types; for example {"tags":["a"]} becomes mapOf("tags" to
        // listOf("a")).
        val userData = data.getJSONObject(0).toMap().toMutableMap()
        module.updateUserData(userData) { result -> setUserCallback(result, callbackContext) }
    }

    @Throws(SEAuthentModuleException::class, JSONException::class)
    internal fun showManageIdentity(data: JSONArray, callbackContext: CallbackContext) {
        val config = data.getJSONObject(0)
        // Matching here is exact and case-sensitive, unlike envFromName: "email" throws
        // IllegalArgumentException("identityType").
        val identityType = when (config.getString("identityType")) {
            "EMAIL" -> ManageIdentityType.EMAIL
            "MOBILE" -> ManageIdentityType.MOBILE
            else -> throw IllegalArgumentException("identityType")
        }
        // Absent or JSON null flags stay null, letting the module tell "not given" apart from
        // false.
        val verifyOnly = config.optBooleanOrNull("verifyOnly")
        val cancelLink = config.optBooleanOrNull("cancelLink")
        module.showManageIdentity(
            cordova.activity,
            identityType,
            verifyOnly,
            cancelLink
        ) { result -> getTokenCallback(result, callbackContext) }
    }

    @Throws(SEAuthentModuleException::class)
    internal fun showUserProfile(callbackContext: CallbackContext) {
        module.showUserProfile(cordova.activity) { result -> getTokenCallback(result, callbackContext) }
    }

    internal fun showUserProfileCompletion(callbackContext: CallbackContext) {
        module.showProfileCompletion(cordova.activity) { result -> getTokenCallback(result, callbackContext) }
    }

    @Throws(JSONException::class)
    internal fun getToken(data: JSONArray, callbackContext: CallbackContext) {
        // getBoolean requires a boolean first argument; a missing one throws JSONException. true
        // passes the activity to requestToken, false calls the overload without it.
        val withActivity = data.getBoolean(0)
        if (withActivity) {
            module.requestToken(cordova.activity) { result -> getTokenCallback(result, callbackContext) }
        } else {
            module.requestToken { result -> getTokenCallback(result, callbackContext) }
        }
    }

    /**
     * Shared by getToken, runSSO, login, showUserProfile, showUserProfileCompletion and
     * showManageIdentity. A successful Result holding null is sent as a null success value; a
     * token is sent as an object with accessToken, refreshToken and idToken.
     */
    internal fun getTokenCallback(
        authResult: Result<SSOAuthStateToken?>,
        callbackContext: CallbackContext
    ) {
        if (authResult.isSuccess) {
            val data = authResult.getOrNull()
            if (data == null) {
                // The cast to String? picks the success(String) overload, since a bare null would
                // match several success overloads.
                callbackContext.success(null as String?)
            } else {
                try {
                    val successData = getJsonObjectFromAuthToken(data)
                    callbackContext.success(successData)
                } catch (e: JSONException) {
                    handleException(e, callbackContext)
                }
            }
        }
        authResult.exceptionOrNull()?.run { handleException(this, callbackContext) }
    }

    @Throws(JSONException::class)
    internal fun refreshToken(data: JSONArray, callbackContext: CallbackContext) {
        // Same argument rule as getToken: the first element must be a boolean and chooses whether
        // the activity is passed.
        val withActivity = data.getBoolean(0)
        if (withActivity) {
            module.refreshAccessToken(cordova.activity) { result -> refreshTokenCallback(result, callbackContext) }
        } else {
            module.refreshAccessToken { result -> refreshTokenCallback(result, callbackContext) }
        }
    }

    internal fun refreshTokenCallback(
        authResult: Result<SSOAuthStateToken?>,
        callbackContext: CallbackContext
    ) {
        if (authResult.isSuccess) {
            val data = authResult.getOrNull()
            try {
                // As in getTokenCallback, a null token reaches JS as null.
                val successData = getJsonObjectFromAuthToken(data)
                // getJsonObjectFromAuthToken returns null exactly when the token is null, which
                // the branch uses in place of the explicit null check in getTokenCallback.
                if (successData == null) callbackContext.success(null as String?) else callbackContext.success(successData)
            } catch (e: JSONException) {
                handleException(e, callbackContext)
            }
        }
        authResult.exceptionOrNull()?.run { handleException(this, callbackContext) }
    }

    /**
     * Returns null for a null token and otherwise a new object with the three token strings under
     * fixed keys.
     */
    @Throws(JSONException::class)
    internal fun getJsonObjectFromAuthToken(authToken: SSOAuthStateToken?): JSONObject? {
        var successData: JSONObject? = null
        if (authToken != null) {
            successData = JSONObject()
            successData.put("accessToken", authToken.accessToken)
            successData.put("refreshToken", authToken.refreshToken)
            successData.put("idToken", authToken.idToken)
        }
        return successData
    }

    /**
     * Reports through the callback whether permission is needed.
     */
    internal fun isPermissionNeeded(callbackContext: CallbackContext) {
        // The boolean sent back is exactly the result of isNativeSsoAvailable for the app context,
        // wrapped in an OK PluginResult.
        val isNeeded = module.isNativeSsoAvailable(cordova.context)
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, isNeeded))
    }

    internal fun runSSO(callbackContext: CallbackContext) {
        module.runSso(cordova.activity) { result -> getTokenCallback(result, callbackContext) }
    }

    internal fun login(data: JSONArray, callbackContext: CallbackContext) {
        // optJSONObject returns null when the first element is missing or not an object, so every
        // setting below is optional. tabColor is then null; when the object exists without
        // "androidCustomTabColor" it is -1.
        val config = data.optJSONObject(0)
        val tabColor = config?.optInt("androidCustomTabColor", -1)

        val additionalParameters = config?.optJSONObject("additionalParameters")
        // Gson parses the nested object as a string-to-string map, so {"ui_locales":"fr"} becomes
        // mapOf("ui_locales" to "fr"); with no "additionalParameters" the map is null.
        val additionalParams = additionalParameters?.run {
            Gson().fromJson<Map<String, String>>(
                toString(),
                object : TypeToken<Map<String, String>>() {}.type
            )
        }

        val intent = SEIDMSPluginActivityLauncher.createLoginIntent(
            cordova.activity,
            additionalParams,
            tabColor
        ) { result -> getTokenCallback(result, callbackContext) }
        // The callback is called from the launched activity, not here, so this method ends before
        // the login result is known.
        cordova.activity.startActivity(intent)
    }

    internal fun logout(data: JSONArray, callbackContext: CallbackContext) {
        val config = data.optJSONObject(0)
        // Same tab-color rule as login: null without a config object, -1 when the key is absent.
        val tabColor: Int? = config?.optInt("androidCustomTabColor", -1)
        val intent = SEIDMSPluginActivityLauncher.createLogoutIntent(
            cordova.activity, tabColor
        ) { result ->
            if (result.isSuccess) {
                // A successful logout is reported with no value.
                callbackContext.success()
            }
            result.exceptionOrNull()?.run { handleException(this, callbackContext) }
        }
        cordova.activity.startActivity(intent)
    }

    @Throws(JSONException::class)
    internal fun sessionTransfer(data: JSONArray, callbackContext: CallbackContext) {
        // targetAppName is required; targetLinkUri may be absent or null, and openWebsite defaults
        // to false when missing.
        val config = data.getJSONObject(0)
        val targetAppName = config.getString("targetAppName")
        val targetLinkUri = config.optStringOrNull("targetLinkUri")
        val openWebsite = config.optBoolean("openWebsite", false)
        module.transferSession(cordova.activity, targetAppName, targetLinkUri, openWebsite) { result ->
            if (result.isSuccess) {
                // Passes on whatever value the module returned, so JavaScript receives it
                // unchanged.
                callbackContext.success(result.getOrNull())
            }
            result.exceptionOrNull()?.run { handleException(this, callbackContext) }
        }
    }

    internal fun destroy(callbackContext: CallbackContext) {
        AuthentModule.peekInstance()?.destroy()
        callbackContext.success()
    }

    /**
     * Every error reaches JavaScript as an object with "type" and "description". A logout-required
     * error is tagged "LOGOUT_REQUIRED" so JavaScript can match it without knowing Java class
     * names; any other error uses the exception's canonical class name. For example, a bad env
     * gives type "java.lang.IllegalArgumentException" and description
     * "java.lang.IllegalArgumentException: Invalid env: qa".
     */
    internal fun handleException(e: Throwable, callbackContext: CallbackContext) {
        val errData = JSONObject()
        if (e is SELogoutRequiredException) {
            errData.put("type", "LOGOUT_REQUIRED")
        } else {
            errData.put("type", e.javaClass.canonicalName)
        }
        errData.put("description", e.toString())
        callbackContext.error(errData)
    }

    /**
     * isNull is true both when the key is missing and when it holds JSON null, so both cases give
     * null; any other value goes through optString, which turns numbers and booleans into strings.
     */
    fun JSONObject.optStringOrNull(name: String): String? {
        return if (this.isNull(name)) {
            null
        } else {
            this.optString(name)
        }
    }

    /**
     * Same null rule as optStringOrNull; otherwise optBoolean reads the value, giving false when
     * it is neither a boolean nor a "true" or "false" string.
     */
    fun JSONObject.optBooleanOrNull(name: String): Boolean? {
        return if (this.isNull(name)) {
            null
        } else {
            this.optBoolean(name)
        }
    }

    // Converts a JSON value to plain Kotlin values, recursing into objects and arrays
    @Throws(JSONException::class)
    fun unwrapJsonValue(element: Any?): Any? = when (element) {
        // JSON null becomes Kotlin null, so {"a":[1,{"b":null}]} unwraps to mapOf("a" to listOf(1,
        // mapOf("b" to null))).
        JSONObject.NULL -> null
        is JSONObject -> element.toMap()
        is JSONArray -> element.toList()
        else -> element
    }

    /**
     * Keeps the array order by mapping each index from 0 to length() - 1.
     */
    @Throws(JSONException::class)
    fun JSONArray.toList(): List<Any?> = (0 until length()).map { index ->
        unwrapJsonValue(get(index))
    }

    /**
     * associateWith builds a map that keeps the key order returned by keys(), with each value
     * unwrapped recursively.
     */
    @Throws(JSONException::class)
    fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
        unwrapJsonValue(get(key))
    }

    /**
     * The getter runs on every access, so it reflects whatever AuthentModule currently holds,
     * including an instance created later or destroyed by destroy.
     */
    companion object {
        val module: AuthentModule
            get() {
                // Before initializeWithCredentials, or after destroy if that clears the instance,
                // this throws IllegalStateException, which the run* wrappers report as an error.
                return AuthentModule.peekInstance()
                    ?: throw IllegalStateException("[SEIDMSPlugin] Module not found. Make sure it was initialized")
            }
    }
}
