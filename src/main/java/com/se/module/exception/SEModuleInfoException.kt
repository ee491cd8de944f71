/*
 * Module exception whose message also names the module info file, replacing the parent's format.
 */
package com.se.module.exception

open class SEModuleInfoException(
    message: String,
    moduleName: String,
    private val fileName: String,
    cause: Throwable?
) : SEModuleException(message, moduleName,cause) {
    /**
     * The cause part is always appended, so a null cause reads "Caused by [null]".
     */
    override val message = "[" + moduleName + "] " +
            "[ModuleInfo file :  " + this.fileName+"]" +
            "  " + message + "\nCaused by [" + cause?.message+"]"
}
