/*
 * Wraps one lazily built OkHttp client in callback-style GET and POST helpers that report the
 * response or the network failure as a Result.
 */
package com.se.module.seidms.helpers

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Asynchronous HTTP calls of the module. Redirects are not followed: the SSO walk reads each
 * Location itself. The callback runs on OkHttp's thread and may read the body; the response is
 * closed when it returns.
 */
object OkHttpHelper {
    /**
     * Built on first use and shared by every call, so all requests reuse its connection pool and
     * redirect settings.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()
    }

    fun get(url: String, headers: Headers = Headers.Builder().build(), callback: (Result<Response>) -> Unit) {
        enqueue(Request.Builder().url(url).headers(headers).build(), callback)
    }

    fun post(url: String, headers: Headers, body: RequestBody, callback: (Result<Response>) -> Unit) {
        enqueue(Request.Builder().url(url).headers(headers).post(body).build(), callback)
    }

    /**
     * Writes null map values and fields as JSON null instead of dropping them; parsing is
     * unaffected.
     */
    fun createGsonWithNulls(): Gson = GsonBuilder().serializeNulls().create()

    private fun enqueue(request: Request, callback: (Result<Response>) -> Unit) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(Result.failure(e))
            }

            override fun onResponse(call: Call, response: Response) {
                // Every HTTP status, 3xx and 5xx included, arrives as success; only transport
                // failures reach onFailure, as IOException.
                response.use { callback(Result.success(it)) }
            }
        })
    }
}
