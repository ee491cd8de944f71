package com.se.module.seconsent.helpers

import com.se.module.seconsent.exceptions.SEConsentException
import okhttp3.Response

/**
 * Generic response processing for API calls.
 */
internal object ResponseHandler {

    /**
     * Processes an API response, returning [Result.success] for status codes below 400
     * or [Result.failure] with an [SEConsentException] for error codes.
     *
     * @param response The raw OkHttp response.
     * @param callback The callback to receive the result.
     */
    fun handleResponse(response: Response, callback: (Result<Unit>) -> Unit) {
        // Only codes 400 and above fail, so 1xx and 3xx count as success. The body is neither read
        // nor closed here.
        if (response.code >= 400) {
            callback(Result.failure(SEConsentException("Error: ${response.code} ${response.message}")))
        } else {
            callback(Result.success(Unit))
        }
    }
}
