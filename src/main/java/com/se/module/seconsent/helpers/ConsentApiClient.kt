package com.se.module.seconsent.helpers

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * API Client for SDK. Contains get, raw, post.
 * - For Usage:
 * ```
 * val consentClient = ConsentApiClient(client, headers)
 *
 * // get
 * consentClient.get(url, hashMapOf("key" to "value"), callback)
 *
 * // get raw
 * consentClient.getRaw(url, callback)
 *
 * // post
 * consentClient.post(url, body, callback)
 * ```
 *
 */
internal class ConsentApiClient(
  var client:OkHttpClient,
  headers:Headers
) {

    /**
     * A null value sends requests without these headers.
     */
    var headers: Headers? = headers

    /**
     * Perform a GET request with query parameter
     *
     * @param url The URL to send the request to
     * @param queryParameters query parameter used in the request
     * @param callback The callback to be invoked when the request respond
     */
    fun get(url: String, queryParameters: Map<String, String>, callback: Callback): Call {

        // build query url
        val urlBuilder = url.toHttpUrlOrNull()?.newBuilder()
        // If url cannot be parsed, urlBuilder is null and the parameters are dropped. queryUrl
        // then becomes the text "null", which Request.Builder.url rejects with
        // IllegalArgumentException.
        queryParameters.forEach { (key, value) ->
            urlBuilder?.addQueryParameter(key, value)
        }

        // convert url
        val queryUrl = urlBuilder?.build().toString()

        // headers
        val req = Request.Builder().url(queryUrl)
        // headers() replaces every header already on the builder.
        if (headers != null) req.headers(headers!!)
        val request = req.build()

        // request call and response callback
        val call = client.newCall(request)
        // enqueue returns at once, and the callback runs on the client's dispatcher thread. The
        // returned Call can be used to cancel.
        call.enqueue(callback)
        return call
    }

    /**
     * Perform a GET request. without query parameter
     *
     * @param url The URL to send the request to
     * @param callback The callback to be invoked when the request respond
     */
    fun getRaw(url: String, callback: Callback): Call {

        // headers
        val req = Request.Builder().url(url)
        if (headers != null) req.headers(headers!!)
        val request = req.build()

        // request call and response callback
        val call = client.newCall(request)
        call.enqueue(callback)
        return call
    }

    /**
     * Perform a POST request
     *
     * @param url The URL to send the request to
     * @param json The body of the post request
     * @param callback The callback to be invoked when the request respond
     */
    fun post(url: String, json: String, callback: Callback): Call {

        // headers and body
        val body: RequestBody = json.toRequestBody(JSON_MEDIA_TYPE)
        val req = Request.Builder().url(url).post(body)
        // Content-Type comes from the body's media type, so replacing the headers does not drop
        // it.
        if (headers != null) req.headers(headers!!)
        val request = req.build()

        // request call and response callback
        val call = client.newCall(request)
        call.enqueue(callback)
        return call
    }

    private companion object {
        /**
         * The string is fixed and parsable, so this is non-null.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaTypeOrNull()
    }
}
