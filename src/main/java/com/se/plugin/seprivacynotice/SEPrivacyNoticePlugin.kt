/*
 * Exposes a privacy notice module to Cordova JavaScript. execute maps each action name to a
 * handler and schedules it: actions that reach the activity or the module lifecycle run on the UI
 * thread, and storage reads and writes run on Cordova's thread pool. Every handler reports through
 * its CallbackContext. initializeWithPrivacyNotices builds a PrivacyNoticeManager from JSON and
 * creates the module with it, while every other handler reaches the module through the module
 * getter, which throws when no instance is found; handleException turns that or any other
 * exception into an error callback.
 */
package com.se.plugin.seprivacynotice

import com.se.module.exception.SEModuleInfoException
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONException
import privacynotice.PrivacyNoticeModule
import privacynotice.PrivacyNoticeManager
import android.view.View

class SEPrivacyNoticePlugin : CordovaPlugin() {
    fun activate(callbackContext: CallbackContext) {
        // Activates in standard mode, which subscribes the bus request handler.
        this.module.setStandardMode()
        callbackContext.success()
    }

    @Throws(JSONException::class)
    fun createStorageServiceFromJsData(privacyNotices: JSONArray): PrivacyNoticeManager {
        val noticeManager = PrivacyNoticeManager()
        val count = privacyNotices.length()

        for (i in 0..<count) {
            val privacyNotice = privacyNotices.getJSONObject(i)
            val path = privacyNotice.getString("path")
            val countryCodesJson = privacyNotice.getJSONArray("countryCodes")

            val countryCodes: MutableList<String> = ArrayList<String>()
            val countryCodesCount = countryCodesJson.length()

            for (j in 0..<countryCodesCount) {
                val countryCode = countryCodesJson.getString(j)
                countryCodes.add(countryCode)
            }

            noticeManager.setCountryNotices(path, countryCodes)
        }

        return noticeManager
    }

    @Throws(JSONException::class)
    fun deactivate(data: JSONArray, callbackContext: CallbackContext) {
        // The module name is the first argument; a missing one throws JSONException, which is
        // reported as an error.
        val name = data.getString(0)
        this.module.deactivate(name)
        callbackContext.success()
    }

    fun destroy(callbackContext: CallbackContext) {
        this.module.release()
        callbackContext.success()
    }

    /**
     * Returns true as soon as a known action is queued, before it runs, so Cordova does not treat
     * it as unknown, and the result reaches JavaScript later through callbackContext. An unknown
     * action gets an immediate error and false.
     */
    override fun execute(action: String, data: JSONArray, callbackContext: CallbackContext): Boolean {
        when (action) {
            "activate" -> {
                // The try/catch sits inside run because execute has already returned by then; an
                // uncaught exception would be thrown on the UI thread instead of being sent to the
                // callback.
                cordova.getActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            this@SEPrivacyNoticePlugin.activate(callbackContext)
                        } catch (e: Exception) {
                            this@SEPrivacyNoticePlugin.handleException(e, callbackContext)
                        }
                    }
                })
                return true
            }
            "deactivate" -> {
                cordova.getActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            this@SEPrivacyNoticePlugin.deactivate(data, callbackContext)
                        } catch (e: Exception) {
                            this@SEPrivacyNoticePlugin.handleException(e, callbackContext)
                        }
                    }
                })
                return true
            }
            "destroy" -> {
                cordova.getActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            this@SEPrivacyNoticePlugin.destroy(callbackContext)
                        } catch (e: Exception) {
                            this@SEPrivacyNoticePlugin.handleException(e, callbackContext)
                        }
                    }
                })
                return true
            }
            "showPrivacyNotice" -> {
                cordova.getActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            this@SEPrivacyNoticePlugin.showPrivacyNotice(data, callbackContext)
                        } catch (e: Exception) {
                            this@SEPrivacyNoticePlugin.handleException(e, callbackContext)
                        }
                    }
                })
                return true
            }
            "notifyPrivacyNoticeUpdated" -> {
                cordova.getActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            this@SEPrivacyNoticePlugin.notifyPrivacyNoticeUpdated(data, callbackContext)
                        } catch (e: Exception) {
                            this@SEPrivacyNoticePlugin.handleException(e, callbackContext)
                        }
                    }
                })
                return true
            }

            "setDefaultPrivacyNotice" -> {
                // These handlers run on a Cordova pool thread rather than on the UI thread.
                cordova.getThreadPool().execute(object : Runnable {
                    override fun run() {
                        try {
                            this@SEPrivacyNoticePlugin.setDefaultPrivacyNotice(data, callbackContext)
                        } catch (e: Exception) {
                            this@SEPrivacyNoticePlugin.handleException(e, callbackContext)
                        }
                    }
                })
                return true
            }
            "getDefaultPrivacyNotice" -> {
                cordova.getThreadPool().execute(object : Runnable {
                    override fun run() {
                        try {
                            this@SEPrivacyNoticePlugin.getDefaultPrivacyNotice(callbackContext)
                        } catch (e: Exception) {
                            this@SEPrivacyNoticePlugin.handleException(e, callbackContext)
                        }
                    }
                })
                return true
            }
            "getPrivacyNoticeByCountryCode" -> {
                cordova.getThreadPool().execute(object : Runnable {
                    override fun run() {
                        try {
                            this@SEPrivacyNoticePlugin.getPrivacyNoticeByCountryCode(data, callbackContext)
                        } catch (e: Exception) {
                            this@SEPrivacyNoticePlugin.handleException(e, callbackContext)
                        }
                    }
                })
                return true
            }

            "initializeWithPrivacyNotices" -> {
                cordova.getThreadPool().execute(object : Runnable {
                    override fun run() {
                        try {
                            this@SEPrivacyNoticePlugin.initializeWithPrivacyNotices(data, callbackContext)
                        } catch (e: Exception) {
                            this@SEPrivacyNoticePlugin.handleException(e, callbackContext)
                        }
                    }
                })
                return true
            }
            else -> {
                callbackContext.error("Invalid action \"" + action + "\"")
                return false
            }
        }
    }

    /**
     * Looked up on each access rather than stored, so handlers see whatever instance
     * getInstanceOrNull returns at call time; the IllegalStateException reaches JavaScript through
     * the try/catch in execute.
     */
    val module: PrivacyNoticeModule
        get() {
            val result = PrivacyNoticeModule.getInstanceOrNull()

            if (result == null) {
                throw IllegalStateException(
                    "[SEPrivacyNoticePlugin] Module not found. Make sure it was initialized"
                )
            }

            return result
        }

    fun getDefaultPrivacyNotice(callbackContext: CallbackContext) {
        val path = this.module.getDefaultNoticePath()
        callbackContext.success(path)
    }

    @Throws(JSONException::class)
    fun getPrivacyNoticeByCountryCode(data: JSONArray, callbackContext: CallbackContext) {
        val countryCode = data.getString(0)
        val path = this.module.getNoticePath(countryCode)
        callbackContext.success(path)
    }

    /**
     * The message is the exception's toString, which gives its class name plus its message, so
     * JavaScript sees which exception type failed.
     */
    fun handleException(e: Exception?, callbackContext: CallbackContext) {
        callbackContext.error(e?.toString())
    }

    @Throws(JSONException::class, SEModuleInfoException::class)
    fun initializeWithPrivacyNotices(data: JSONArray, callbackContext: CallbackContext) {
        // The notice array is the first argument itself, not the list of arguments.
        val countriesJson = data.getJSONArray(0)
        val storageService = this.createStorageServiceFromJsData(countriesJson)

        // The returned module is not kept here, because handlers fetch it through module; passing
        // the application context keeps the module from holding a reference to the activity.
        PrivacyNoticeModule.getOrCreate(
            cordova.getActivity().getApplicationContext(), storageService
        )

        callbackContext.success()
    }

    @Throws(JSONException::class)
    fun notifyPrivacyNoticeUpdated(data: JSONArray, callbackContext: CallbackContext) {
        val countryCode = data.getString(0)
        // title is null when index 1 is JSON null or absent, since isNull also returns true past
        // the end; otherwise optString coerces the value, so ["FR"] gives null, ["FR", "New"]
        // gives "New" and ["FR", 5] gives "5".
        val title: String?

        if (data.isNull(1)) {
            title = null
        } else {
            title = data.optString(1, null)
        }

        // The snackbar finds its place from the WebView's parent, whatever layout holds it.
        val container = webView.getView().getParent() as View
        val currentActivity = cordova.getActivity()
        this.module.showSnackbar(currentActivity, countryCode, container, title)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    fun setDefaultPrivacyNotice(data: JSONArray, callbackContext: CallbackContext) {
        val path = data.getString(0)
        // The path is passed on unchanged; nothing here checks it against the country notices.
        this.module.setDefaultNotice(path)
        callbackContext.success()
    }

    @Throws(JSONException::class)
    fun showPrivacyNotice(data: JSONArray, callbackContext: CallbackContext) {
        // Takes the same arguments as notifyPrivacyNoticeUpdated: a country code first, then an
        // optional title.
        val countryCode = data.getString(0)
        val title: String?

        if (data.isNull(1)) {
            title = null
        } else {
            title = data.optString(1, null)
        }

        // Unlike the snackbar path, this needs only the plugin's context and no view container.
        val context = cordova.context
        this.module.launchNotice(context, countryCode, title)
        callbackContext.success()
    }
}
