/*
 * Exception whose message starts with the module name in brackets and ends with the cause's
 * message when the cause has one.
 */
package com.se.module.exception

open class SEModuleException(message: String, private val moduleName:String, cause: Throwable?) :
    Exception(message, cause) {

    override val message: String = buildMessage(message, moduleName, cause)

    companion object {
        // Example: message "x", module "m" and cause message "y" give "[m] x\nCaused by y"; a null
        // cause or cause message adds nothing.
        private fun buildMessage(message: String, moduleName: String, cause:Throwable?): String {
            return "[$moduleName] " + message + if(cause?.message != null) "\nCaused by " + cause.message else "";
        }
    }
}
