/*
 * Fetches preference data from the preference service and parses the JSON into model objects,
 * turning callback-based HTTP calls into suspend functions. Both fetch functions follow the same
 * path: build headers with buildRequestHeaders, send a GET through ConsentApiClient, pass the
 * response to ResponseHandler, then resume the caller with either the parsed object or an
 * exception. Each call creates its own OkHttpClient. The two functions differ only in URL path and
 * result type.
 */
package com.se.module.seconsent.helpers

import com.google.gson.Gson
import com.se.module.seconsent.ConsentConfig
import com.se.module.seconsent.models.response.PreferenceCenter
import com.se.module.seconsent.models.response.PreferenceCenterPurposesByIdentifier
import app.consent.service.ConsentModule
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Response
import com.google.gson.JsonParseException

internal object PreferencesHelper {
    /**
     * The identifier travels as a header, not in the URL. "Cache-Control: no-cache" asks for a
     * fresh response instead of a stored copy.
     */
    fun buildRequestHeaders(config: ConsentConfig, identifier: String): Headers {
        return Headers.Builder()
            .add("apikey", config.apiKey)
            .add("identifier", identifier)
            .add("X-BFO-Authorization", ConsentModule.getToken().toString())
            .add("Cache-Control", "no-cache")
            .build()
    }
    /**
     * suspendCoroutine is not cancellable, so cancelling the caller's coroutine neither aborts the
     * request nor ends the wait; the caller resumes only when a callback below resumes it.
     */
    suspend fun getPreferences(config: ConsentConfig, identifier: String): PreferenceCenter = suspendCoroutine { continuation ->
        val httpClient = OkHttpClient().newBuilder().build()
        val headers = buildRequestHeaders(config, identifier)
        val apiClient = ConsentApiClient(httpClient, headers)
        apiClient.getRaw("${config.preferenceURL}/preferences", object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Each path must resume the continuation exactly once. The failure branch resumes
                // with the error, and the success branch with the parsed object or the parse
                // error; a second resume would throw IllegalStateException.
                ResponseHandler.handleResponse(response) { result ->
                    result.exceptionOrNull()?.let {
                        // The unread error body is closed, which frees the connection.
                        response.close()
                        continuation.resumeWithException(it)
                    }
                    if (result.isSuccess) {
                        // The body is streamed into Gson rather than read into a string first. The
                        // finally block closes the reader whether parsing succeeds or fails.
                        val reader = response.body?.charStream()

                        try {
                            val preferenceCenter = Gson().fromJson(reader, PreferenceCenter::class.java)
                            continuation.resume(preferenceCenter)
                        } catch (e: JsonParseException) {
                            continuation.resumeWithException(e)
                        } finally {
                            reader?.close()
                        }
                    }
                }
            }

            // Transport failures resume the caller with the raw IOException, which is thrown at
            // the suspension point.
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }
        })
    }

    /**
     * Works like getPreferences, but calls /datasubjects/preferences, sends the user id as the
     * identifier header, and parses into PreferenceCenterPurposesByIdentifier.
     */
    suspend fun getPreferencesForUser(
        config: ConsentConfig,
        userId: String
    ): PreferenceCenterPurposesByIdentifier = suspendCoroutine { continuation ->
        val httpClient = OkHttpClient().newBuilder().build()
        val headers = buildRequestHeaders(config, userId)
        val apiClient = ConsentApiClient(httpClient, headers)
        apiClient.getRaw(
            "${config.preferenceURL}/datasubjects/preferences",
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    ResponseHandler.handleResponse(response) { result ->
                        result.exceptionOrNull()?.let {
                            // Closing the unread error body frees the connection before the caller
                            // resumes.
                            response.close()
                            continuation.resumeWithException(it)
                        }
                        if (result.isSuccess) {
                            val reader = response.body?.charStream()
                            try {
                                val preferences = Gson().fromJson(
                                    reader,
                                    PreferenceCenterPurposesByIdentifier::class.java
                                )
                                continuation.resume(preferences)
                            } catch (e: JsonParseException) {
                                continuation.resumeWithException(e)
                            } finally {
                                reader?.close()
                            }
                        }
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }
            }
        )
    }
}
