/*
 * Bus request handler that passes the message data to updateUserData and answers the callback with
 * the update's result map or with an "seError" map.
 */
package com.se.module.seidms.bus.handlers

import app.bus.BusMessage
import com.se.module.seidms.AuthentModule
import com.se.module.seidms.exception.SEAuthentModuleException
import app.bus.RequestHandler

internal class SEIDMSSetUserMessageHandler : RequestHandler {

    override fun handleMessage(message: Any?, callback: (Any?) -> Unit) {

        val busMessage = message as BusMessage
        // Returning the callback's result ends the handler at once when no module exists.
        val module = AuthentModule.peekInstance() ?: return callback(mapOf("seError" to SEAuthentModuleException("Module is null")))

        // The copy is stripped of the bus keys seResponse and seMessageFrom, so only the remaining
        // fields reach updateUserData.
        val data = busMessage.data.toMutableMap().apply {
            remove("seResponse")
            remove("seMessageFrom")
        }

        module.updateUserData(data) { result ->
            callback(result.toResultMap()?.toMutableMap())
        }
    }

    private fun Result<Any>.toResultMap(): Map<String, Any?>? {
        return if (isSuccess) {
            // A null success value gives a null answer, and a success value that is not a Map
            // makes the cast throw.
            this.getOrNull() as Map<String, Any?>?
        } else {
            mapOf("seError" to exceptionOrNull())
        }
    }
}
