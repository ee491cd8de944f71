package com.se.module.seconsent.helpers

import android.content.Context
import com.google.gson.Gson
import com.se.module.exception.SEModuleException
import com.se.module.seconsent.ConsentConfig
import com.se.module.seconsent.exceptions.SEConsentException
import com.se.module.seconsent.models.response.CollectionPointToken
import java.io.IOException
import java.io.Reader
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import app.logging.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Response
import com.google.gson.JsonParseException
import app.securestore.SecurePrefs
import app.consent.service.ConsentModule

/**
 * Token Helper to generate API token for Consent SDK
 */
internal object TokenHelper {

    /**
     * Generate API token for Consent SDK using API key and user profile token
     *
     * @param config SDK config. Base url, Api Key is used to generate token
     * @param onSuccessCallback callback function to get token value on success. must have String argument
     * @param onFailureCallback callback function to inform error
     */
    fun generateAPIToken(
        config: ConsentConfig,
        onSuccessCallback: (String) -> Unit,
        onFailureCallback: (Throwable) -> Unit
    ) {
        // create get query http request
        val baseUrl = config.getTokenURL
        val okClient = OkHttpClient().newBuilder().build()
        var headers = Headers.Builder().add("apikey", config.apiKey)
        // ConsentModule.getToken() may be null; toString on a nullable value does not throw, so the
        // header then carries the text "null".
        headers = headers.add("X-BFO-Authorization", ConsentModule.getToken().toString())

        val apiClient = ConsentApiClient(okClient, headers.build())
        val query = mapOf("state" to "ACTIVE")

        // call get method with query
        apiClient.get(baseUrl, query, object : Callback {
            // OkHttp calls this on its own thread, not on the caller's.
            override fun onFailure(call: Call, e: IOException) {


                Logger.error("TokenHelper", "generateAPIToken error: $e", ConsentModule.getInstanceOrNull())
                onFailureCallback(e)
            }

            override fun onResponse(call: Call, response: Response) {

                // A failed result goes to onFailureCallback; the body is read only when isSuccess
                // holds.
                ResponseHandler.handleResponse(response = response, {
                    it.exceptionOrNull()?.let { ex ->
                        // The unread error body is closed, which frees the connection.
                        response.close()
                        onFailureCallback(ex)
                    }

                    if (it.isSuccess) {
                        var reader: Reader? = null
                        try {
                            // read body
                            val body = response.body
                            // A null body leaves reader null, which is reported as an empty
                            // response instead of parsed.
                            reader = body?.charStream()

                            if (reader != null) {
                                // An empty body parses to null and is reported as a JSON error.
                                val collectionPointToken =
                                    Gson().fromJson(reader, CollectionPointToken::class.java)
                                        ?: throw JsonParseException("CollectionPointToken Response is empty.")
                                // call success callback function with token value
                                onSuccessCallback(collectionPointToken.token)
                            } else {
                                // report error if the response body is null
                                onFailureCallback(SEConsentException("CollectionPointToken Response is empty.", null))
                            }
                        } catch (e: JsonParseException) {

                            Logger.error(
                                "TokenHelper",
                                "generateAPIToken json error: $e",
                                ConsentModule.getInstanceOrNull()
                            )
                            // report error if there's a JSON processing problem
                            onFailureCallback(e)
                        } finally {
                            // Closing the reader closes the response body, which frees the
                            // connection.
                            reader?.close()
                        }
                    }
                })
            }
        })
    }

    /**
     * get token from storage when the given token is empty
     */
    fun resolveToken(context: Context, token: String?): String? {
        // An empty string falls back to storage just like null. The result is still null if
        // nothing is stored.
        return if (token.isNullOrEmpty()) {
            SecurePrefs.getString(context, "ciam_userprofile_preferences", "accessToken", null)
        } else {
            token
        }
    }

    /**
     * Get token from Consent API using config.
     *
     * @param config SDK config. Base url, Api Key is used to generate token
     *
     * @return token
     *
     * @throws SEConsentException if token is empty or error occurs
     */
    fun getToken(config: ConsentConfig): String = runBlocking {
        // Stays "" unless the success callback runs before the wait ends; the empty check below
        // relies on this. runBlocking holds the calling thread for up to 10 seconds.
        var token = ""
        var exception: SEModuleException? = null
        // Count of 1: whichever callback fires first releases the wait.
        val latch = CountDownLatch(1)


        Logger.debug("TokenHelper", "getToken started", ConsentModule.getInstanceOrNull())
        // generate API token using config
        generateAPIToken(
            config,
            {
                // Runs on the OkHttp callback thread, and the value is assigned before countDown.
                // A successful await therefore sees it.
                token = it
                latch.countDown()
            },
            {
                exception =
                    SEConsentException("Unable to get API Token. Please check Configuration.", it)
                latch.countDown()
            })
        // The 10-second wait runs while this log message is built, because latch.await sits inside
        // the string template. Moving or dropping the log would remove the wait. The logged value
        // is false when the wait timed out.
        Logger.debug(
            "TokenHelper",
            "getToken => generateAPIToken complete. latch await result: ${
                latch.await(
                    10,
                    TimeUnit.SECONDS
                )
            }", ConsentModule.getInstanceOrNull()
        )

        // throw error if exists
        exception?.let {
            // A reported failure is thrown before the token is checked, so an error wins over a
            // late token.
            throw it
        }
        // throw exception if token is empty
        if (token.isEmpty()) {
            // Covers both a timeout and a success that delivered an empty token.
            throw SEConsentException("Token is empty. Possible reason: a timeout occurred during getToken call", null)
        } else {
            token
        }
    }

    fun isTokenEmpty(): Boolean {
        val token = ConsentModule.getToken();

        return token.isNullOrEmpty()

    }

}
