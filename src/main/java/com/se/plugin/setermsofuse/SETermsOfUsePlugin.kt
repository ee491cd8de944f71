package com.se.plugin.setermsofuse

import android.content.Context
import android.widget.ImageView
import app.termsofuse.Acceptance
import app.termsofuse.TermsOfUseFacade
import app.termsofuse.TermsOfUseModule
import app.termsofuse.FeatureConfiguration
import app.termsofuse.FeatureKeys
import app.termsofuse.SETermsOfUseConfiguration
import app.termsofuse.SETermsOfUseKeys
import services.SeTermsService
import services.TermsFeature
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONObject

class SETermsOfUsePlugin : CordovaPlugin() {

  /**
   * Routes the action to the corresponding plugin call.
   * If the action is not found, an error is sent to the callback and false is returned.
   * Any error during the call execution is caught and sent as an error through the callback.
   *
   * Besides, some calls must be run either on the main thread or on cordova's thread pool,
   * hence the use of [cordova] to run the actual execution.
   * By default, use the thread pool. Calls involving
   * UI (having "show", "require", ...) should use the main thread.
   */
  override fun execute(
    action: String,
    data: JSONArray,
    callbackContext: CallbackContext
  ): Boolean {
    /* Calls that must be run on the main (UI) thread. */
    val callableUI: ((CallbackContext) -> Unit) -> Unit =
      { call ->
        cordova.activity.runOnUiThread {
          // Exceptions are caught on the UI thread too, so a failing UI call sends an error to the
          // callback instead of escaping the runnable.
          try {
            call(callbackContext)
          } catch (e: Exception) {
            handleException(e, callbackContext)
          }
        }
      }

    /* Calls that are run on cordova's thread pool. */
    val callableAsync: ((CallbackContext) -> Unit) -> Unit =
      { call ->
        cordova.threadPool.execute {
          try {
            call(callbackContext)
          } catch (e: Exception) {
            handleException(e, callbackContext)
          }
        }
      }


    when (action) {
      "initializeWithTermsOfUse" -> callableAsync { initializeWithTermsOfUse(data, it) }
      "destroy" -> callableUI { destroy(it) }
      "getSETermsOfUseByKey" -> callableAsync { getSETermsOfUseByKey(data, it) }
      "getDefaultTermsOfUse" -> callableAsync { getDefaultTermsOfUse(it) }
      "activate" -> callableUI { activate(it) }
      "deactivate" -> callableUI { deactivate(data, it) }
      "setDefaultTermsOfUse" -> callableAsync { setDefaultTermsOfUse(data, it) }
      "updateConfiguration" -> callableAsync { updateConfiguration(data, it) }
      "requireTermsOfUseAcceptance" -> callableUI { requireTermsOfUseAcceptance(data, it) }
      "getAcceptanceData" -> callableAsync { getAcceptanceData(it) }
      "showTermsOfUseForConsultation" -> callableUI { showTermsOfUseForConsultation(data, it) }
      "featureGetDefaultTermsOfUse" -> callableAsync { featureGetDefaultTermsOfUse(data, it) }
      "featureGetSETermsOfUseByKey" -> callableAsync { featureGetSETermsOfUseByKey(data, it) }
      "featureGetAcceptanceData" -> callableAsync { featureGetAcceptanceData(data, it) }
      "featureUpdateConfiguration" -> callableAsync { featureUpdateConfiguration(data, it) }
      "featureShowTermsOfUseForConsultation" -> callableUI {
        featureShowTermsOfUseForConsultation(data, it)
      }
      "featureSetDefaultTermsOfUse" -> callableAsync { featureSetDefaultTermsOfUse(data, it) }
      "featureRequireTermsOfUseAcceptance" -> callableUI { featureRequireTermsOfUseAcceptance(data, it) }
      else -> {
        // Unknown actions fail at once, before anything is queued, and return false.
        callbackContext.error("Invalid action \"$action\"")
        return false
      }
    }

    // The action has only been queued at this point, so true means it was accepted. The result, or
    // any exception it throws, reaches JavaScript later through the callback.
    return true
  }


  internal fun initializeWithTermsOfUse(data: JSONArray, callback: CallbackContext) {
    val appContext = cordova.activity.applicationContext
    val context = cordova.context

    /*
     *  Task : Instantiate the SeTermsService service
     */

    val termsOfUseRawData = data.getJSONArray(0)

    // Create 'mutable' terms of use map from JS data
    val termsOfUseMap = createTermsOfUseMapFromJsData(termsOfUseRawData)

    // Create 'mutable' features terms of use map from JS data
    val featuresTermsOfUseMap = createFeaturesMapFromJsData(termsOfUseRawData)

    // Instantiate SE Terms Service with terms and features
    val seTermsService = SeTermsService(termsOfUseMap, featuresTermsOfUseMap)


    /*
     * Task : Instantiate and initialize the Terms Of Use Module with:
     * - Application context
     * - SeTerms service to be provided
     * - A specific config (with backgrounds, application name, strings, etc.)
     *
     */
    // Create the config to be passed to terms of use module
    val config = createConfigFromJsData(data.getJSONObject(1), context)

    // The module is only registered after the whole input has parsed, so malformed data leaves any
    // previous instance in place.
    TermsOfUseModule.create(appContext, seTermsService, config)


    callback.success()
  }


  internal fun activate(callbackContext: CallbackContext) {
    getModuleOrThrow().setStandardMode()
    callbackContext.success()
  }

  internal fun deactivate(data: JSONArray, callbackContext: CallbackContext) {
    val reason = data.getString(0)
    getModuleOrThrow().deactivate(reason)
    callbackContext.success()
  }

  internal fun destroy(callback: CallbackContext) {
    /**
     * Clear the Terms Of Use Module instance, freeing retained data
     */
    getModuleOrThrow().clearInstance()

    callback.success()
  }

  /**
   *
   * This method updates the configuration. Any parameter present
   * will be applied to the current configuration and has priority
   * over existing options.
   *
   */
  internal fun updateConfiguration(data: JSONArray, callback: CallbackContext) {

    val config: JSONObject = data.getJSONObject(0)

    val moduleConfig = getModuleOrThrow().config

    // Only keys present in the object change the configuration; absent keys keep their current
    // values. A key present with a JSON null value still counts as present.
    if (config.has("applicationName")) moduleConfig.applicationName = config.getString("applicationName")

    // An unknown image name stores resource id 0.
    if (config.has("backgroundImage")) moduleConfig.backgroundImage =
      getDrawableResourceId(cordova.context, config.getString("backgroundImage"))

    if (config.has("hasPrivacyNotice")) moduleConfig.hasPrivacyNotice = config.getBoolean("hasPrivacyNotice")

    if (config.has("isEcoStruxure")) moduleConfig.isEcoStruxure = config.getBoolean("isEcoStruxure")

    // "strings": null sets termsOfUseKeys to null instead of keeping the old labels.
    if (config.has("strings")) moduleConfig.termsOfUseKeys = getTermsOfUseKeysFromJsData(getJSONObjectOrNull(config, "strings"))

    if (config.has("displayAcceptanceCheckbox")) moduleConfig.displayAcceptanceCheckbox =
      config.getBoolean("displayAcceptanceCheckbox")

    // An explicit null sets the scale type to null, while an unrecognised string becomes FIT_XY.
    if (config.has("androidBackgroundImageScaleType")) moduleConfig.backgroundImageScaleType =
      getScaleTypeFromJsString(getStringOrNull(config, "androidBackgroundImageScaleType"))

    callback.success()
  }


  internal fun getDefaultTermsOfUse(callback: CallbackContext) {
    callback.success(TermsOfUseFacade.getDefaultKey())
  }

  internal fun setDefaultTermsOfUse(data: JSONArray, callback: CallbackContext) {
    val key = data.getString(0)

    // This call is made only for its exception, so the facade is never changed before the module
    // exists.
    getModuleOrThrow()

    TermsOfUseFacade.setDefaultKey(key)

    callback.success()
  }

  /**
   *
   * This method requires the acceptance of the terms of use for the given key.
   */
  internal fun requireTermsOfUseAcceptance(data: JSONArray, callback: CallbackContext) {
    // The key passed must exist in the terms of use map.
    val key = data.getString(0)

    // Ensure the module is instantiated
    getModuleOrThrow()

    val context = cordova.context

    // Runs the acceptance
    TermsOfUseFacade.accept(
      key = key,
      context = context,
    ) {
      result ->
      when {
        /* If everything went well, we call the success callback */
        result.isSuccess -> {
          // Exactly one of isSuccess and isFailure holds, so the callback is always settled once.
          callback.success()
        }
        /* In any kind of failure, we report the error. */
        result.isFailure -> handleException(result.exceptionOrNull(), callback)
      }
    }
  }

  /**
   *
   * This method shows the currently registered terms of use, for a given key
   */
  internal fun showTermsOfUseForConsultation(data: JSONArray, callback: CallbackContext) {
    // The key passed must be a terms of use known by the module.
    val key = data.getString(0)

    // Ensure the module is instantiated
    getModuleOrThrow()

    val context = cordova.context

    TermsOfUseFacade.showTerms(key, context)

    callback.success()
  }

  /**
   *
   * This method returns the recorded acceptance data, or null if no acceptance data have
   * been recorded.
   */
  internal fun getAcceptanceData(callback: CallbackContext) {
    val data = TermsOfUseFacade.getAcceptance()

    when (data) {
      // The cast picks the String overload of success, so JavaScript receives null rather than an
      // empty object when nothing has been accepted.
      null -> callback.success(null as String?)
      else -> callback.success(acceptanceDataToJson(data))
    }
  }


  internal fun getSETermsOfUseByKey(data: JSONArray, callback: CallbackContext) {
    val key = data.getString(0)

    getModuleOrThrow()

    callback.success(TermsOfUseFacade.getTermValue(key))
  }


  internal fun featureGetDefaultTermsOfUse(data: JSONArray, callback: CallbackContext) {
    val featureName = data.getString(0)
    callback.success(getFeatureOrThrow(featureName).getDefaultKey())
  }

  internal fun featureGetSETermsOfUseByKey(data: JSONArray, callback: CallbackContext) {
    val featureName = data.getString(0)
    val key = data.getString(1)

    val feature = getFeatureOrThrow(featureName)

    callback.success(feature.getTermsByKey(key))
  }


  internal fun featureGetAcceptanceData(data: JSONArray, callback: CallbackContext) {
    val featureName = data.getString(0)

    val acceptanceData = getFeatureOrThrow(featureName).getAcceptance()

    when (acceptanceData) {
      // Same null handling as getAcceptanceData: no recorded acceptance for the feature is sent as
      // null.
      null -> callback.success(null as String?)
      else -> callback.success(acceptanceDataToJson(acceptanceData))
    }
  }

  internal fun featureUpdateConfiguration(data: JSONArray, callback: CallbackContext) {

    val featureName = data.getString(0)

    val feature = getFeatureOrThrow(featureName)


    val config: JSONObject = data.getJSONObject(1)

    // Only "strings" is read for a feature. Without it the feature configuration is left as it
    // was.
    if (config.has("strings")) feature.updateConfig(
      FeatureConfiguration(
        createFeatureLabelsFromJsData(
          getJSONObjectOrNull(config, "strings")
        )
      )
    )

    callback.success()
  }

  internal fun featureSetDefaultTermsOfUse(data: JSONArray, callback: CallbackContext) {
    val featureName = data.getString(0)
    val key = data.getString(1)

    // Ensure the module is instantiated, and the feature found
    val feature = getFeatureOrThrow(featureName)

    feature.setDefaultKey(key)

    callback.success()
  }

  internal fun featureShowTermsOfUseForConsultation(data: JSONArray, callback: CallbackContext) {
    val featureName = data.getString(0)
    val key = data.getString(1)

    // Unlike showTermsOfUseForConsultation, the feature variant passes the activity as the
    // context.
    val context = cordova.activity

    TermsOfUseFacade.showTerms(key, context, featureName)

    callback.success()
  }

  internal fun featureRequireTermsOfUseAcceptance(data: JSONArray, callback: CallbackContext) {
    val featureName = data.getString(0)
    val key = data.getString(1)

    val context = cordova.activity

    TermsOfUseFacade.accept(
      key = key,
      context = context,
      callerName = featureName
    ) { result ->
      when {
        /* If everything went well, we call the success callback */
        result.isSuccess -> callback.success()
        /* In any kind of failure, we report the error. */
        result.isFailure -> handleException(result.exceptionOrNull(), callback)
      }
    }
  }



  ///// UTILS AND GETTERS /////


  fun getModuleOrThrow(): TermsOfUseModule {
    // Every call that needs the module fails with this message until initializeWithTermsOfUse has
    // run.
    return TermsOfUseModule.getInstance() ?: throw IllegalStateException("[SETermsOfUsePlugin] Module not found. Make sure it was initialized")
  }

  fun getFeatureOrThrow(featureName: String): TermsFeature {
    getModuleOrThrow() // ensure the module is instantiated

    // A missing module gives IllegalStateException and an unknown feature gives
    // IllegalArgumentException. Both reach JavaScript as strings through handleException.
    return TermsOfUseFacade.getTerms(featureName) ?: throw IllegalArgumentException("[SETermsOfUsePlugin] Feature \"$featureName\" not found")
  }

  /**
   * Calls the callback#error method with a stringified exception
   */
  internal fun handleException(e: Throwable?, callback: CallbackContext) {
    // e can be null, because result.exceptionOrNull() is passed in. Only the exception's
    // toString() reaches JavaScript, never its stack trace.
    callback.error(e?.toString())
  }

  /**
   * isNull is true both for a missing key and for a JSON null, so both return null.
   */
  fun getJSONObjectOrNull(json: JSONObject, key: String): JSONObject? {
    return if (json.isNull(key)) {
      null
    } else {
      json.getJSONObject(key)
    }
  }

  private fun getStringOrNull(json: JSONObject, key: String): String? {
    return if (json.isNull(key)) {
      null
    } else {
      json.getString(key)
    }
  }


  /**
   * Helper: Creates the map of the default terms of use, ready for use by the SE Terms of Use Service.
   *
   * Each JS object has .keys (an array of strings), .path (a string) and .featureName.
   * Only objects with an empty featureName describe the default terms of use:
   * each of their keys is added to the map, associated with their path.
   *
   */
  internal fun createTermsOfUseMapFromJsData(
    termsOfUseData: JSONArray,
  ): Map<String, String> {
    val termsOfUseMap = mutableMapOf<String, String>()

    val parsedTermsOfUseObjects = mutableListOf<JSONObject>()

    for (index in 0 until termsOfUseData.length()) {
      val termsObject = termsOfUseData.getJSONObject(index)

      parsedTermsOfUseObjects += termsObject
    }

    // optString gives "" for a missing featureName, so objects without one count as default terms.
    val defaultTermsObjects = parsedTermsOfUseObjects
      .filter { termsObject -> termsObject.optString("featureName").isNullOrEmpty() }

    // Adds the default terms object data to default terms map
    defaultTermsObjects.forEach { termsObject ->
      val termsValue = termsObject.getString("path")
      val termsKeys = termsObject.getJSONArray("keys")

      for (keyIndex in 0 until termsKeys.length()) {
        // When several default objects list the same key, the object that comes later in the array
        // wins. For example, [{keys:["a"],path:"p1"},{keys:["a"],path:"p2"}] gives {a=p2}.
        termsOfUseMap[termsKeys.getString(keyIndex)] = termsValue
      }
    }

    return termsOfUseMap
  }


  /**
   * Helper: Creates the list of feature terms of use that shall be used by the SE Terms of Use Service.
   *
   * Each JS object has .keys (an array of strings), .path (a string) and .featureName.
   * Objects with a non-empty featureName describe a feature: their keys and path
   * are grouped under that feature name.
   *
   */
  internal fun createFeaturesMapFromJsData(
    termsOfUseData: JSONArray
  ): List<TermsFeature> {
    val featuresMap = mutableMapOf<String, TermsFeature>()

    val parsedTermsOfUseObjects = mutableListOf<JSONObject>()

    for (index in 0 until termsOfUseData.length()) {
      val termsObject = termsOfUseData.getJSONObject(index)

      parsedTermsOfUseObjects += termsObject
    }

    val featureTermsObjects = parsedTermsOfUseObjects
      .filter { termsObject -> termsObject.optString("featureName").isNotEmpty() }

    // Adds the feature terms object data to the features map
    featureTermsObjects.forEach { termsObject ->
      val termsKeys = termsObject.getJSONArray("keys")
      val featureName = termsObject.getString("featureName")

      // Objects that share a featureName are merged into one TermsFeature. The returned list keeps
      // the order in which each name first appears.
      if (featureName !in featuresMap) {
        featuresMap += featureName to TermsFeature(
          featureName,
          mutableMapOf()
        )
      }

      // The entry is always present here, because it was inserted just above if it was missing.
      val featureTerms = featuresMap[featureName]!!
      val termsValue = termsObject.getString("path")
      val keysList = mutableListOf<String>()

      for (keyIndex in 0 until termsKeys.length()) {
        keysList.add(termsKeys.getString(keyIndex))
      }
      featureTerms.addPaths(termsValue, keysList)
    }

    return featuresMap.values.toList()
  }


  /**
   * Gets the scale type that matches the given string, if any.
   * It tries to match the given string with a static field of ImageView.ScaleType.
   *
   */
  internal fun getScaleTypeFromJsString(jsScaleType: String?): ImageView.ScaleType? {
    // A null input yields null, so callers can tell "not given" apart from an unknown value, which
    // maps to FIT_XY.
    return when (jsScaleType) {
      null -> null
      "FIT_XY" -> ImageView.ScaleType.FIT_XY
      "FIT_START" -> ImageView.ScaleType.FIT_START
      "FIT_END" -> ImageView.ScaleType.FIT_END
      "FIT_CENTER" -> ImageView.ScaleType.FIT_CENTER
      "CENTER" -> ImageView.ScaleType.CENTER
      "CENTER_CROP" -> ImageView.ScaleType.CENTER_CROP
      "CENTER_INSIDE" -> ImageView.ScaleType.CENTER_INSIDE
      "MATRIX" -> ImageView.ScaleType.MATRIX
      else -> {
        // Unknown scale type: fall back on FIT_XY
        ImageView.ScaleType.FIT_XY
      }
    }
  }

  /**
   * Gets the id of a drawable, from the string provided.
   * If no drawable matches this, it returns 0
   *
   */
  fun getDrawableResourceId(context: Context, jsBackgroundImage: String?): Int {

    // Everything from the first dot on is cut off, because resource names carry no extension. For
    // example, "bg.png" and "bg.v2.png" both look up "bg". A name without a dot is used as it is.
    // getIdentifier returns 0 when no drawable matches.
    val baseName = jsBackgroundImage?.takeIf { it.indexOf('.') >= 0 }
      ?.run { substring(0, jsBackgroundImage.indexOf('.')) }
      ?: jsBackgroundImage

    return context.resources.getIdentifier(baseName, "drawable", context.packageName)
  }


  /**
   * Helpers functions for successful callbacks
   */

  fun acceptanceDataToJson(acceptanceData: Acceptance): JSONObject {
    // JSONObject.put with a null value removes the key, so null fields are missing from the result
    // rather than set to null.
    val obj = JSONObject()
    obj.put("date", acceptanceData.date)
    obj.put("key", acceptanceData.key)
    obj.put("fileName", acceptanceData.fileName)
    obj.put("filePath", acceptanceData.filePath)
    obj.put("version", acceptanceData.version)

    return obj
  }

  /**
   * Creates the module configuration from the JS data, with FIT_XY as default scale type
   */
  internal fun createConfigFromJsData(
    config: JSONObject,
    context: Context,
  ): SETermsOfUseConfiguration {
    // getString and getBoolean throw JSONException when backgroundImage, applicationName,
    // isEcoStruxure or hasPrivacyNotice is missing. The exception reaches JavaScript as an error.
    // Only displayAcceptanceCheckbox and the scale type have defaults.
    val backgroundImage = getDrawableResourceId(context, config.getString("backgroundImage"))
    val termsKeys = getTermsOfUseKeysFromJsData(getJSONObjectOrNull(config, "strings"))
    val jsScaleType = getStringOrNull(config, "androidBackgroundImageScaleType")
    return SETermsOfUseConfiguration(
      backgroundImage,
      config.getString("applicationName"),
      config.getBoolean("isEcoStruxure"),
      config.getBoolean("hasPrivacyNotice"),
      termsKeys,
      config.optBoolean("displayAcceptanceCheckbox", false),
      getScaleTypeFromJsString(jsScaleType)
        ?: ImageView.ScaleType.FIT_XY // Default value
    )
  }

  internal fun getTermsOfUseKeysFromJsData(
    keys: JSONObject?
  ): SETermsOfUseKeys? {
    // Both an absent and a null "strings" object give null keys. Each label inside is null when it
    // is missing or null.
    if (keys != null) {
      return SETermsOfUseKeys(
        getStringOrNull(keys, "labelTou"),
        getStringOrNull(keys, "labelTouPn"),
        getStringOrNull(keys, "labelTouEnglish"),
        getStringOrNull(keys, "labelTouEnglishPn"),
        getStringOrNull(keys, "labelTouUpdated"),
        getStringOrNull(keys, "labelTouUpdatedEnglish"),
        getStringOrNull(keys, "labelLinkTou"),
        getStringOrNull(keys, "labelLinkPn"),
        getStringOrNull(keys, "labelTitleTou"),
        getStringOrNull(keys, "labelButtonAccept"),
      )
    }

    return null
  }

  fun createFeatureLabelsFromJsData(
    labels: JSONObject?
  ): FeatureKeys? {
    if (labels != null) {
      return FeatureKeys(
        getStringOrNull(labels, "labelFeatTitleTou"),
        getStringOrNull(labels, "labelFeatButtonAccept"),
      )
    }

    return null
  }
}
