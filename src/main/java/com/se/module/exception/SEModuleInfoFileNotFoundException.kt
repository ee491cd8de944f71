/*
 * Subtype of SEModuleInfoException with the same message format; its cause may be null.
 */
package com.se.module.exception

class SEModuleInfoFileNotFoundException(message: String, moduleName: String, fileName: String,cause: Throwable?):
    SEModuleInfoException(message, moduleName, fileName, cause)
