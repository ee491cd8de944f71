/*
 * Base module error that passes message, cause and the fixed name "sefeedback" to
 * SEModuleException.
 */
package com.se.module.sefeedback.exceptions

import com.se.module.exception.SEModuleException

open class SEFeedbackException(message: String, cause: Throwable? = null) :
    SEModuleException(message, "sefeedback", cause)
