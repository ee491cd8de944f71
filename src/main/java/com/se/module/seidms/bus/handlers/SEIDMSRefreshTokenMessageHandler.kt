/*
 * Bus request handler that refreshes the access token and answers the callback with a map holding
 * either the three token strings or an "seError" entry. When the message data has "activity" set
 * to true, it starts EmptyActivity from the module's context, and the answer comes back through an
 * AuthResultReceiver. Otherwise it calls refreshAccessToken directly and maps the result itself.
 */
package com.se.module.seidms.bus.handlers

import android.content.Intent
import app.bus.BusMessage
import com.se.module.seidms.AuthentModule
import com.se.module.seidms.activities.AuthResultReceiver
import com.se.module.seidms.activities.EmptyActivity
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.helpers.SEIDMSLog
import app.bus.RequestHandler

internal class SEIDMSRefreshTokenMessageHandler : RequestHandler {

    override fun handleMessage(message: Any?, callback: (Any?) -> Unit) {
        val busMessage = message as BusMessage
        // A missing key or a null value counts as false, and a value that is not a Boolean makes
        // the cast throw.
        val isActivity = busMessage.data["activity"] as Boolean? == true

        if (isActivity) {
            SEIDMSLog.info("[SEIDMSRefreshTokenMessageHandler] handleMessage with activity")
            val module = AuthentModule.peekInstance()

            val intent = Intent(module?.context, EmptyActivity::class.java)
            // Runs when EmptyActivity sends its bundle, which always carries RESULT_OK, so an
            // error is detected only by the "seError" key.
            val resultReceiver = AuthResultReceiver { data ->
                val result = if (data != null && data.containsKey("seError")) {
                    mapOf("seError" to data.getSerializable("seError"))
                } else {
                    mapOf(
                        "accessToken" to data?.getString("accessToken"),
                        "refreshToken" to data?.getString("refreshToken"),
                        "idToken" to data?.getString("idToken")
                    )
                }
                callback(result)
            }

            intent.putExtra("resultReceiverExtra", resultReceiver)
            AuthentModule.peekInstance()?.context?.startActivity(intent)
        } else {
            SEIDMSLog.info("[SEIDMSRefreshTokenMessageHandler] handleMessage without activity")
            // When peekInstance returns null, the elvis branch answers with a module-null error.
            AuthentModule.peekInstance()?.refreshAccessToken { result ->
                val resultMap = if (result.isSuccess) {
                    // On success the three token strings are mapped. On failure the refresh's own
                    // error is sent.
                    val token = result.getOrNull()
                    mapOf(
                        "accessToken" to token?.accessToken,
                        "refreshToken" to token?.refreshToken,
                        "idToken" to token?.idToken
                    )
                } else {
                    mapOf("seError" to result.exceptionOrNull())
                }
                callback(resultMap)
            } ?: callback(mapOf("seError" to SEAuthentModuleException("Module instance is null")))
        }
    }
}
