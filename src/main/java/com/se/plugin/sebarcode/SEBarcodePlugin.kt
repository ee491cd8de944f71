/*
 * Connects JavaScript calls from a Cordova web view to a native barcode reader module. execute
 * sends each action name either to Cordova's thread pool (initialize, destroy) or to the
 * activity's UI thread (showReader, activate, deactivate). Each run wrapper passes any thrown
 * exception to handleException, which answers the same CallbackContext with an error string. Every
 * action except initialize reads the module singleton through getModule, which throws if none
 * exists, so initialize has to complete first. showReader turns the JSON config into a
 * ReaderConfig, starts the reader, and later turns its result into a JSON object for the callback.
 */
package com.se.plugin.sebarcode

import android.content.Context
import android.text.InputType
import app.barcode.BarcodeStarter
import app.barcode.ReaderConfig
import app.barcode.SEBarcodeModule
import com.se.module.exception.SEModuleInfoException
import com.se.module.sebarcode.SEBarcodeResult
import com.se.module.sebarcode.model.ManualEntryField
import com.se.module.sebarcode.model.ReaderHelpData
import com.se.module.sebarcode.services.ZXingService
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SEBarcodePlugin : CordovaPlugin() {

    /**
     * For the five known actions, true is returned as soon as the work is queued, and the callback
     * is answered later from that thread; an unknown action gets an immediate error and false.
     */
    override fun execute(action: String, data: JSONArray, callbackContext: CallbackContext): Boolean {
        return when (action) {
            "initialize" -> {
                cordova.threadPool.execute {
                    runInitializeModule(callbackContext)
                }
                true
            }
            "destroy" -> {
                cordova.threadPool.execute {
                    runDestroy(callbackContext)
                }
                true
            }
            "showReader" -> {
                // showReader, activate and deactivate run on the activity's UI thread, while
                // initialize and destroy above use the background pool.
                cordova.activity.runOnUiThread {
                    runShowReader(data, callbackContext)
                }
                true
            }
            "activate" -> {
                cordova.activity.runOnUiThread {
                    runActivate(callbackContext)
                }
                true
            }
            "deactivate" -> {
                cordova.activity.runOnUiThread {
                    runDeactivate(data, callbackContext)
                }
                true
            }
            else -> {
                callbackContext.error("Invalid action \"$action\"")
                false
            }
        }
    }

    /**
     * The run wrappers catch the IllegalStateException from getModule, JSON parsing errors and
     * anything else thrown, so a failure becomes an error reply rather than an exception escaping
     * the thread.
     */
    private fun runInitializeModule(callbackContext: CallbackContext) {
        try {
            initializeModule(callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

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

    private fun runDestroy(callbackContext: CallbackContext) {
        try {
            destroy(callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    private fun runShowReader(data: JSONArray, callbackContext: CallbackContext) {
        try {
            showReader(data, callbackContext)
        } catch (e: Exception) {
            handleException(e, callbackContext)
        }
    }

    @Throws(JSONException::class)
    internal fun showReader(data: JSONArray, callbackContext: CallbackContext) {
        // The first argument must be the config object; a missing or non-object entry throws
        // JSONException, which runShowReader reports.
        val jsConfig = data.getJSONObject(0)
        val config = createSEBarcodeConfigFromJs(jsConfig)
        // ensures the module was initialized before opening the reader
        getModule()
        val activity = cordova.activity

        // The lambda receives the reader's result and hands it to createAndSendJsResult, which
        // answers the callback.
        BarcodeStarter.start(activity, config) { barcodeResult ->
            createAndSendJsResult(barcodeResult, callbackContext)
        }
    }

    internal fun activate(callbackContext: CallbackContext) {
        getModule().setStandardMode()
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun deactivate(data: JSONArray, callbackContext: CallbackContext) {
        val reason = data.getString(0)
        // The first argument is read as a string and passed through unchanged as the deactivation
        // reason.
        getModule().deactivate(reason)
        callbackContext.success()
    }

    internal fun destroy(callbackContext: CallbackContext) {
        // After clearInstance, getModule throws for every later action until initialize runs
        // again.
        getModule().clearInstance()
        callbackContext.success()
    }

    @Throws(JSONException::class)
    internal fun createSEBarcodeConfigFromJs(configJs: JSONObject): ReaderConfig {
        val builder = ReaderConfig.Builder()
        // "formats" is required; each entry is read as a string and kept in array order.
        val formatsJs = configJs.getJSONArray("formats")

        val formats = mutableListOf<String>()
        for (i in 0 until formatsJs.length()) {
            val formatJs = formatsJs.getString(i)
            formats.add(formatJs)
        }
        builder.formats(formats)

        // The manualEntryFields, helpData and translations keys are optional, but inside each
        // manual entry field hint, type and mandatory are required, and a missing one throws
        // JSONException.
        if (configJs.has("manualEntryFields")) {
            val fieldsJs = configJs.getJSONArray("manualEntryFields")
            val fields = arrayListOf<ManualEntryField>()

            for (i in 0 until fieldsJs.length()) {
                val fieldJs = fieldsJs.getJSONObject(i)

                val hint = fieldJs.getString("hint")
                val type = fieldJs.getString("type")
                val inputType = jsInputTypeToAndroidInputType(type)
                val isMandatory = fieldJs.getBoolean("mandatory")

                val field = ManualEntryField(hint, inputType, isMandatory)
                fields.add(field)
            }

            builder.manualEntryFields(fields)
        }

        if (configJs.has("helpData")) {
            val helpDataJs = configJs.getJSONObject("helpData")

            val title = helpDataJs.getString("title")
            // Description and image become null when the key holds JSON null.
            val description = if (helpDataJs.isNull("description"))
                null
            else
                helpDataJs.getString("description")

            val image = getDrawableFromFilename(
                cordova.context,
                if (helpDataJs.isNull("image"))
                    null
                else
                    helpDataJs.getString("image")
            )

            val helpData = ReaderHelpData(title, description, image)
            builder.helpData(helpData)
        }

        if (configJs.has("translations")) {
            val translationsJs = configJs.getJSONObject("translations")
            val translations = mutableMapOf<String, String>()

            // optString converts non-string values to text, so a number 5 is stored as "5".
            translationsJs.keys().forEach {
                val value = translationsJs.optString(it)
                translations[it] = value
            }

            builder.translations(translations)
        }

        return builder.build()
    }

    /**
     * Resolves a drawable resource id from a file name by cutting everything from the first dot
     * onward, so "help.png" looks up "help" and "a.b.png" looks up "a". Null or empty names give
     * null; a name with no matching drawable gives 0 from getIdentifier, not null.
     */
    internal fun getDrawableFromFilename(context: Context, filename: String?): Int? {
        if (filename == null || filename.isEmpty()) {
            return null
        }

        val dotIndex: Int = filename.indexOf('.')
        var name: String = filename

        if (dotIndex >= 0) {
            // assuming the file format was used (such as `foo.png`)
            name = filename.substring(0, dotIndex)
        }

        val packageName: String = context.packageName
        return context.resources.getIdentifier(name, "drawable", packageName)
    }

    private fun getModule(): SEBarcodeModule {
        return SEBarcodeModule.getInstance()
            ?: throw IllegalStateException("[SEBarcodePlugin] Module not found. Make sure it was initialized")
    }

    internal fun jsInputTypeToAndroidInputType(jsInputType: String): Int {
        // Matching ignores case, so "email" and "Email" both map to the text class with the email
        // address variation; unrecognized types fall back to plain text, the same as "TEXT".
        return when (jsInputType.uppercase()) {
            "EMAIL" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

            "DATE" -> InputType.TYPE_CLASS_DATETIME

            "NUMBER" -> InputType.TYPE_CLASS_NUMBER

            "PHONE" -> InputType.TYPE_CLASS_PHONE

            "URI" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI

            "TEXT" -> InputType.TYPE_CLASS_TEXT

            else -> InputType.TYPE_CLASS_TEXT
        }
    }

    internal fun createAndSendJsResult(
        barcodeResult: SEBarcodeResult,
        callbackContext: CallbackContext
    ) {
        val jsResult = JSONObject()
        // status is added for every result, but the Failed branch below reports the exception and
        // never sends this object.
        jsResult.put("status", barcodeResult.status)

        when (barcodeResult) {
            SEBarcodeResult.Aborted -> {
                callbackContext.success(jsResult)
            }
            is SEBarcodeResult.Scan -> {
                jsResult.put("code", barcodeResult.code)
                callbackContext.success(jsResult)
            }
            is SEBarcodeResult.ManualEntry -> {
                val manualEntries = JSONArray()

                for (manualEntryField in barcodeResult.manualEntries) {
                    // Each manual entry value is put into the array as is, in the order the result
                    // lists them.
                    manualEntries.put(manualEntryField)
                }

                jsResult.put("manualEntries", manualEntries)
                callbackContext.success(jsResult)
            }
            is SEBarcodeResult.Failed -> {
                // A failed scan reaches JavaScript as an error built from the exception's string
                // form, the same path that thrown exceptions take.
                handleException(barcodeResult.exception, callbackContext)
            }
        }
    }

    internal fun handleException(e: Exception?, callbackContext: CallbackContext) {
        // A null exception passes null as the error message.
        callbackContext.error(e?.toString())
    }

    @Throws(SEModuleInfoException::class)
    internal fun initializeModule(callbackContext: CallbackContext) {
        val context = cordova.context
        // A new ZXingService is built on each call, and success is sent only if getOrCreate
        // returns without throwing.
        SEBarcodeModule.getOrCreate(context, ZXingService())
        callbackContext.success()
    }
}
