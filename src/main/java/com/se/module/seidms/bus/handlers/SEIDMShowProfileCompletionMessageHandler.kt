/*
 * Bus request handler that shows profile completion on the module's context, which must be an
 * Activity, and answers the callback with the three token strings on success or an "seError" map
 * on failure.
 */
package com.se.module.seidms.bus.handlers

import android.app.Activity
import app.bus.BusMessage
import com.se.module.seidms.AuthentModule
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.model.SSOAuthStateToken
import app.bus.RequestHandler

class SEIDMShowProfileCompletionMessageHandler: RequestHandler {
    override fun handleMessage(message: Any?, callback: (Any?) -> Unit) {
        message as BusMessage
        val module = AuthentModule.peekInstance()
        val context = module?.context
        // A missing module also lands here, because its null context is not an Activity.
        if (context !is Activity) {
            callback(mapOf("seError" to SEAuthentModuleException("Module context not found or not an activity")))
            return
        }
        module.showProfileCompletion(context) { result ->
            val resultMap = result.toResultMap()
            callback(resultMap)
        }
    }

    private fun Result<SSOAuthStateToken?>.toResultMap(): Map<String, Any?> {
        return if (isSuccess) {
            // A successful null token yields a map of three null values.
            val token = getOrNull()
            mapOf(
                "accessToken" to token?.accessToken,
                "refreshToken" to token?.refreshToken,
                "idToken" to token?.idToken
            )
        } else {
            mapOf("seError" to exceptionOrNull())
        }
    }
}
