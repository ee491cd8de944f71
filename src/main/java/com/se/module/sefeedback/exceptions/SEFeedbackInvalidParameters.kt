/*
 * SEFeedbackException subtype for bad input; it passes the message and cause through unchanged.
 */
package com.se.module.sefeedback.exceptions

class SEFeedbackInvalidParameters(message: String, cause: Throwable? = null) :
    SEFeedbackException(message, cause)
