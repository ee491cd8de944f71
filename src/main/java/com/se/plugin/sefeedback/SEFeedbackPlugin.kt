/*
 * Connects JavaScript calls from a Cordova app to the feedback module. execute routes each action
 * name to a handler, and every handler reports back through the CallbackContext, either success or
 * an error built by handleException. initialize has to run first: it picks a Bugfender or Medallia
 * feedback service, builds a FeedbackConfig from JSON and creates the SEFeedbackModule. The other
 * module actions fetch that module through getSEFeedbackModuleInstance and fail with an error if
 * it is missing. runFeedbackFlow builds a request that matches the service type chosen at
 * initialize and turns the asynchronous result into a JSON object for JavaScript.
 */
package com.se.plugin.sefeedback

import android.content.Context
import app.feedback.bugfender.BugfenderFeedbackHandler
import app.feedback.config.FeedbackConfig
import app.feedback.config.SEFeedbackKeys
import app.feedback.contract.FeedbackHandler
import feedback.request.FeedbackRequest
import feedback.medallia.MedalliaFeedbackRequest
import com.medallia.digital.mobilesdk.MedalliaDigital
import com.medallia.digital.mobilesdk.MDLogLevel
import com.medallia.digital.mobilesdk.MDSdkFrameworkType
import com.se.module.seconstants.feedback.SEFeedbackOrigin
import com.se.module.seconstants.feedback.SEFeedbackStatus
import com.se.module.sefeedback.SEFeedback
import com.se.module.sefeedback.SEFeedbackModule
import com.se.module.sefeedback.services.medallia.SEMedalliaFeedbackService
import com.se.module.semodulemanager.model.mode.SEModuleMode
import feedback.model.FeedbackResult
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

class SEFeedbackPlugin : CordovaPlugin() {

    /**
     * error() throws IllegalStateException when no module exists; the caller's catch block in
     * execute passes that message to JavaScript through handleException.
     */
    internal fun getSEFeedbackModuleInstance(): SEFeedbackModule {
        return SEFeedbackModule.getInstanceOrNull()
            ?: error("[SEFeedbackPlugin] Module not found. Make sure it was initialized")
    }

    /**
     * Returns true for every known action, even one that later fails, because failures go through
     * callbackContext. Actions posted with runOnUiThread return before their work runs, so their
     * callback is answered later from the UI thread. Actions outside runOnUiThread run on the
     * thread Cordova calls execute on.
     */
    override fun execute(action: String, data: JSONArray, callbackContext: CallbackContext): Boolean {
        when (action) {

            "initialize" -> {
                // The try/catch sits inside the posted block because an exception thrown on the UI
                // thread never reaches execute's caller.
                cordova.activity.runOnUiThread {
                    try {
                        initializeModule(data, callbackContext)
                    } catch (e: Exception) {
                        // An exception occurred, tell Cordova about it
                        handleException(e, callbackContext)
                    }
                }
            }

            "updateConfiguration" -> {
                try {
                    updateConfiguration(data, callbackContext)
                } catch (e: Exception) {
                    // An exception occurred, tell Cordova about it
                    handleException(e, callbackContext)
                }
            }
            "runFeedbackFlow" -> {
                cordova.activity.runOnUiThread {
                    try {
                        runFeedbackFlow(data, callbackContext)
                    } catch (e: Exception) {
                        // An exception occurred, tell Cordova about it
                        handleException(e, callbackContext)
                    }
                }
            }


            "askForStoreReview" -> {
                cordova.activity.runOnUiThread {
                    try {
                        askForStoreReview(callbackContext)
                    } catch (e: Exception) {
                        // An exception occurred, tell Cordova about it
                        handleException(e, callbackContext)
                    }
                }
            }

            "setMedalliaLogLevel" -> {
                try {
                    setMedalliaLogLevel(data, callbackContext)
                } catch (e: Exception) {
                    // An exception occurred, tell Cordova about it
                    handleException(e, callbackContext)
                }
            }


            "activate" -> {
                cordova.activity.runOnUiThread {
                    try {
                        activate(data, callbackContext)
                    } catch (e: Exception) {
                        // An exception occurred, tell Cordova about it
                        handleException(e, callbackContext)
                    }
                }
            }
            "deactivate" -> {
                cordova.activity.runOnUiThread {
                    try {
                        deactivate(data, callbackContext)
                    } catch (e: Exception) {
                        // An exception occurred, tell Cordova about it
                        handleException(e, callbackContext)
                    }
                }
            }

            "getMode" -> {
                try {
                    getMode(callbackContext); }
                catch (e: Exception) {
                    handleException(e, callbackContext);
                }
            }

            "setMode" -> {
                try { setMode(data, callbackContext); }
                catch (e: Exception) {
                    handleException(e, callbackContext);
                }
            }

            "destroy" -> {
                cordova.activity.runOnUiThread {
                    try { destroy(callbackContext); }
                    catch (e: Exception) {
                        handleException(e, callbackContext);
                    }
                }
            }

            else -> {
                callbackContext.error("Invalid action \"$action\"")
                // false tells Cordova the action was not handled; the error callback has already
                // been sent.
                return false
            }
        }

        return true
    }

    internal fun handleException(e: Throwable?, callbackContext: CallbackContext) {
        // The message is the throwable's toString(), which is usually the class name followed by
        // its message.
        callbackContext.error(e?.toString())
    }

    internal fun initializeModule(data: JSONArray, callbackContext: CallbackContext) {
        // All arguments come from the first array element as one object. applicationToken is
        // required, and a missing key throws JSONException, which execute reports.
        val args = data.getJSONObject(0)
        val activity = cordova.activity
        val applicationToken = args.getString("applicationToken")
        // A missing or empty platformName falls back to BUGFENDER, and uppercasing makes the match
        // case-insensitive, so "medallia" selects MEDALLIA.
        val platformStr = args
            .optString("platformName")
            .ifEmpty { "BUGFENDER" }
            .uppercase()

        // Any other platform name throws here, before the module is created, so a failed
        // initialize leaves no module behind.
        val platformService: FeedbackHandler = when (platformStr) {
            "BUGFENDER" -> {
                val autoFetchAndroidId = args.optBoolean("bugfenderAutoFetchAndroidId", false)
                BugfenderFeedbackHandler(applicationToken, autoFetchAndroidId)
            }
            "MEDALLIA" -> {
                // The Medallia SDK receives the activity and the Cordova framework type before the
                // service wrapping it is built.
                MedalliaDigital.setActivity(cordova.activity) // medallia sdk
                MedalliaDigital.setSdkFramework(MDSdkFrameworkType.CORDOVA)

                val app = cordova.activity.application
                SEMedalliaFeedbackService(app, applicationToken)
            }
            else -> throw IllegalArgumentException("Invalid argument: platformName")
        }
        val feedbackConfig = createFeedbackConfig(activity, args);
        // The returned module is not kept; later actions look it up again through
        // getSEFeedbackModuleInstance.
        SEFeedbackModule.getOrCreate(activity, platformService, feedbackConfig)

        // storeReviewThreshold is optional: if it is missing or JSON null, the current value
        // stays. It is set on the FeedbackConfig class rather than on the new instance, so all
        // configurations share it.
        if(!args.isNull("storeReviewThreshold")) {
            val storeReviewThreshold = args.getInt("storeReviewThreshold")
            FeedbackConfig.storeReviewThreshold = storeReviewThreshold
        }
        callbackContext.success()
    }

    internal fun createFeedbackConfig(context: Context, config: JSONObject) : FeedbackConfig {
        // androidStoreUrl, defaultStarNumber and picture are required, and each getter throws
        // JSONException when its key is missing. strings is optional; without it, texts is null.
        val storeUrl = config.getString("androidStoreUrl")
        val starNumber = config.getInt("defaultStarNumber")
        val stringsObj: JSONObject? = config.optJSONObject("strings")

        val drawable = getDrawableFromFilename(context, config.getString("picture"))
        val newFeedbackConfig = FeedbackConfig(
            drawableId = drawable,
            rating = starNumber,
            storeURL = storeUrl,
            texts = if(stringsObj != null)jsonObjectToFeedbackKeys(stringsObj) else null
        )
        return newFeedbackConfig
    }

    internal fun getDrawableFromFilename(context: Context, filename: String?): Int {
        // Removes only the last extension, so "banner.png" becomes "banner", "a.b.png" becomes
        // "a.b", and a name with no dot stays the same.
        val nameWithoutExtension = if (filename != null) {
            val index = filename.lastIndexOf('.')
            if (index >= 0) { filename.substring(0, index) }
            else filename
        } else {
            filename
        }
        // getIdentifier looks the name up among the app package's drawables and returns 0 if no
        // drawable with that name exists.
        return context.resources.getIdentifier(nameWithoutExtension, "drawable",
            context.packageName);
    }

    internal fun jsonObjectToFeedbackKeys(strings: JSONObject) : SEFeedbackKeys {
        val feedbackTexts = SEFeedbackKeys()
        // A missing section leaves its fields at the values SEFeedbackKeys() starts with.
        val feedbackScreen: JSONObject? = strings.optJSONObject("feedbackScreen")
        val storePopup: JSONObject? = strings.optJSONObject("storePopup")

        if(feedbackScreen != null) {
            // Each key in a present section overwrites its field. A key missing inside that
            // section gets optString's default empty string, not the SEFeedbackKeys default.
            feedbackTexts.sefeedbackPageTitle = feedbackScreen.optString("sefeedback_title")
            feedbackTexts.sefeedbackTopic = feedbackScreen.optString("sefeedback_topic")
            feedbackTexts.sefeedbackPostpone = feedbackScreen.optString("sefeedback_postpone")
            feedbackTexts.sefeedbackCongrats = feedbackScreen.optString("sefeedback_congrats")
            feedbackTexts.sefeedbackComment = feedbackScreen.optString("sefeedback_comment")
            feedbackTexts.sefeedbackSubmit = feedbackScreen.optString("sefeedback_submit")
        }

        if(storePopup != null) {
            // The storePopup section follows the same rule as feedbackScreen, independently;
            // either section can be present without the other.
            feedbackTexts.sefeedbackStoreTitle = storePopup.optString("sefeedback_store_title")
            feedbackTexts.sefeedbackStoreText = storePopup.optString("sefeedback_store_text")
            feedbackTexts.sefeedbackStoreGo = storePopup.optString("sefeedback_store_go")
            feedbackTexts.sefeedbackStorePostpone = storePopup.optString("sefeedback_store_postpone")
            feedbackTexts.sefeedbackStoreDecline = storePopup.optString("sefeedback_store_decline")
        }
        return feedbackTexts
    }

    internal fun updateConfiguration(data: JSONArray, callbackContext: CallbackContext) {
        val feedbackModule = getSEFeedbackModuleInstance()
        val params = data.getJSONObject(0)
        val context = cordova.context
        // The new config replaces the module's configuration object as a whole, built from the
        // request merged with the old values.
        val newFeedbackConfig = updateFeedbackConfig(context, params, feedbackModule.configuration)
        feedbackModule.configuration = newFeedbackConfig

        // Same threshold rule as in initialize: a missing or JSON null value leaves the shared
        // threshold unchanged.
        if(!params.isNull("storeReviewThreshold")) {
            val storeReviewThreshold = params.getInt("storeReviewThreshold")
            FeedbackConfig.storeReviewThreshold = storeReviewThreshold
        }
        callbackContext.success()
    }

    internal fun updateFeedbackConfig(
        context: Context,
        config: JSONObject,
        oldConfig: FeedbackConfig
    ): FeedbackConfig {
        // Every key that is absent falls back to the old configuration. For example,
        // {"defaultStarNumber":4} changes only the rating and keeps the store URL, picture and
        // texts.
        val storeUrl = config.optString("androidStoreUrl", oldConfig.storeURL)
        val starNumber = config.optInt("defaultStarNumber", oldConfig.rating)

        // A missing or explicitly null picture keeps the old drawable id. Any string name replaces
        // it, even one that resolves to 0, because the elvis operator only covers a null picture.
        val picture = if (config.isNull("picture")) null else config.optString("picture")
        val drawable = picture?.let {
            getDrawableFromFilename(context, it)
        } ?: oldConfig.drawableId

        val oldStrings = oldConfig.texts
        val newStringsJSON: JSONObject? = config.optJSONObject("strings")
        // A new strings object replaces all of the old texts. A section left out of it returns to
        // the SEFeedbackKeys defaults instead of keeping the previous text.
        val newStrings = if(newStringsJSON != null) jsonObjectToFeedbackKeys(newStringsJSON)
        else oldStrings

        val newFeedbackConfig = FeedbackConfig(
            drawableId = drawable,
            rating = starNumber,
            storeURL = storeUrl,
            texts = newStrings
        )

        return newFeedbackConfig
    }

    internal fun getMode(callbackContext: CallbackContext) {
        // Any mode other than DEMO is reported as STANDARD.
        val strValue = if (getSEFeedbackModuleInstance().mode == SEModuleMode.DEMO) "DEMO" else "STANDARD"
        callbackContext.success(strValue)
    }
    internal fun setMode(data: JSONArray, callbackContext: CallbackContext) {
        val modeValue = data.getString(0)
        val module = getSEFeedbackModuleInstance()
        // Only the exact string "DEMO" selects demo mode; any other value, including "demo",
        // selects STANDARD.
        module.mode = if (modeValue == "DEMO") SEModuleMode.DEMO else SEModuleMode.STANDARD
        callbackContext.success()
    }

    internal fun deactivate(data: JSONArray, callbackContext: CallbackContext) {
        // The reason is the first array element and is required; getString throws JSONException if
        // it is missing.
        val reason = data.getString(0);
        val module: SEFeedbackModule = getSEFeedbackModuleInstance();
        module.deactivate(reason)
        callbackContext.success()
    }

    internal fun activate(data: JSONArray, callbackContext: CallbackContext) {
        val modeValue = data.getString(0)
        // Uses the same string-to-mode mapping as setMode, so only "DEMO" activates demo mode.
        getSEFeedbackModuleInstance().activate(if (modeValue == "DEMO") SEModuleMode.DEMO else SEModuleMode.STANDARD)
        callbackContext.success()
    }

    internal fun setMedalliaLogLevel(data: JSONArray, callbackContext: CallbackContext) {
        // Talks to the Medallia SDK directly and needs no module. Names must match exactly in
        // uppercase; anything else throws, and execute reports the exception.
        val logLevel = data.getString(0)

        val level = when(logLevel) {
            "OFF" ->MDLogLevel.OFF
            "INFO" ->MDLogLevel.INFO
            "WARN" ->MDLogLevel.WARN
            "DEBUG" ->MDLogLevel.DEBUG
            "ERROR" ->MDLogLevel.ERROR
            "FATAL" ->MDLogLevel.FATAL
            else -> throw IllegalArgumentException("logLevel is not valid")
        }
        MedalliaDigital.setLogLevel(level)
        callbackContext.success()
    }

    internal fun runFeedbackFlow(data: JSONArray, callbackContext: CallbackContext) {
        val args = data.getJSONObject(0)

        // module param
        val origin = args.getString("origin")
        // origin is required; every value except "USER" maps to EVENT.
        val originModule = if(origin == "USER") SEFeedbackOrigin.USER else SEFeedbackOrigin.EVENT

        // storeFlowEnabled is required and must be a boolean or a string that getBoolean accepts.
        val storeFlowEnabled = args.getBoolean("storeFlowEnabled");

        // The request type follows the service class chosen at initialize, so the JavaScript
        // arguments must match the platform configured then.
        val requestData = when(getSEFeedbackModuleInstance().service) {

            is BugfenderFeedbackHandler -> {
                // topic is optional; a missing or JSON null value becomes null instead of a
                // string.
                val topic = if(args.isNull("topic")) { null } else args.optString("topic");

                FeedbackRequest(
                    origin = originModule,
                    storeFlowEnabled = storeFlowEnabled,
                    topic = topic
                )
            }
            is SEMedalliaFeedbackService -> {

                // medallia sdk extra data
                val formId = args.getString("formId")
                // Medallia requests need formId and surveyType; appBucket is optional and follows
                // the same null rule as topic.
                val surveyType = args.getString("surveyType")
                val medalliaAppBucket = if(args.isNull("appBucket")) { null } else args.optString("appBucket");

                MedalliaFeedbackRequest(
                    origin = originModule,
                    storeFlowEnabled = storeFlowEnabled,
                    formId = formId,
                    surveyType = surveyType,
                    appBucket = medalliaAppBucket
                );
            }

            else -> error("Unknown feedback service")
        }

        val context = cordova.activity

        // The flow runs asynchronously, and its outcome reaches JavaScript only through
        // runFeedbackFlowCallback.
        SEFeedback.submitFeedback(context, requestData) { result ->
            runFeedbackFlowCallback(callbackContext, result)
        }
    }

    internal fun runFeedbackFlowCallback(callbackContext: CallbackContext, result: Result<Any?>) {
        // A failed result goes straight to the error callback with its exception.
        if (result.isFailure) {
            handleException(result.exceptionOrNull(), callbackContext)
            return
        }
        try {
            // Feedback result
            val feedbackResult = result.getOrThrow() as FeedbackResult
            val returnContent = JSONObject()

            returnContent.put("feedbackStatus", feedbackResult.feedbackStatus)
            returnContent.put("storeReviewStatus", feedbackResult.storeReviewStatus)
            val feedbackItem = feedbackResult.feedbackItem

            // The feedbackItem key is always present. It holds the rating, comment and topic only
            // when the status is COMPLETED and an item exists; otherwise it is JSON null.
            if (feedbackItem != null && feedbackResult.feedbackStatus == SEFeedbackStatus.COMPLETED) {
                val feedbackItemContent = JSONObject()
                feedbackItemContent.put("rating", feedbackItem.rating)
                feedbackItemContent.put("comment", feedbackItem.comment)
                feedbackItemContent.put("topic", feedbackItem.topic)
                returnContent.put("feedbackItem", feedbackItemContent)
            } else {
                returnContent.put("feedbackItem", JSONObject.NULL)
            }
            callbackContext.success(returnContent)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }

    }

    internal fun destroy(callbackContext: CallbackContext) {
        // Fails with the module-not-found error if initialize never ran.
        val module = getSEFeedbackModuleInstance()
        module.destroyModule()
        callbackContext.success()
    }

    internal fun askForStoreReview(callbackContext: CallbackContext) {
        // This call runs only to fail early when no module exists; its return value is not used.
        getSEFeedbackModuleInstance()
        val context = cordova.context
        // On success the callback receives the name of the returned value; on failure the
        // exception goes through handleException.
        SEFeedback.askForStoreReview(context) { result ->
            result.fold({ callbackContext.success(it.name) }, { handleException(it, callbackContext) })
        }
    }
}
