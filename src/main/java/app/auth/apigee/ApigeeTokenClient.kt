/*
 * Fetches an Apigee access token with the client_credentials grant and builds the headers that
 * pair such a token with an IDMS token. requestAccessToken posts a form to baseUrl/token through a
 * new OkHttpClient, whose BasicAuthInterceptor adds the client id and secret as Basic
 * authentication. It then turns OkHttp's asynchronous callback into the result of a suspend call.
 * The object keeps no state between calls, so every token request builds its own client.
 */
package app.auth.apigee

import app.auth.apigee.model.ApigeeCredentials
import app.auth.apigee.model.ApigeeErrorResponse
import app.auth.apigee.model.ApigeeTokenResponse
import com.se.module.seidms.exception.ApigeeRequestException
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.helpers.OkHttpHelper
import com.se.module.seidms.helpers.SEIDMSLog
import java.io.IOException
import java.io.Reader
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal object ApigeeTokenClient {

    /**
     * Builds the headers that carry both the Apigee token (Bearer) and the IDMS token.
     */
    internal fun buildAuthHeaders(
        apigeeAccessToken: String,
        idmsAccessToken: String
    ): Headers =
        Headers.Builder()
            .add("Authorization", "Bearer $apigeeAccessToken")
            .add("X-CIAM-Authorization", idmsAccessToken)
            .build()

    /**
     * Requests a token from Apigee's /token endpoint with client_credentials.
     * A failure resumes with ApigeeRequestException / SEAuthentModuleException;
     * a successful answer with an access_token resumes with the parsed response, one without it
     * with SEAuthentModuleException.
     */
    internal suspend fun requestAccessToken(
        credentials: ApigeeCredentials
    ): ApigeeTokenResponse = suspendCoroutine { cont ->
        val bodyForm = FormBody.Builder()
            .add("grant_type", "client_credentials")
            .build()
        val request = Request.Builder()
            .url("${credentials.baseUrl}/token")
            .post(bodyForm)
            .build()
        // The interceptor puts the credentials on the request as it goes out, so the Request built
        // above carries no Authorization header of its own.
        val client = OkHttpClient().newBuilder()
            .addInterceptor(BasicAuthInterceptor(credentials.clientId, credentials.clientSecret))
            .build()
        // enqueue returns at once and OkHttp calls back on its own thread. Each branch below
        // resumes the continuation exactly once, because suspendCoroutine throws if a continuation
        // is resumed twice.
        client.newCall(request).enqueue(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // isSuccessful covers status codes 200 to 299; any other status takes the
                    // error branch even when the body holds JSON.
                    if (response.isSuccessful) {
                        var reader: Reader? = null
                        // A missing body or a parse exception is logged and becomes null. The
                        // check below then reports that null in the same way as a missing token.
                        val tokenResponse = try {
                            reader = response.body?.charStream()
                            if (reader != null) {
                                OkHttpHelper.createGsonWithNulls().fromJson(reader, ApigeeTokenResponse::class.java)
                            } else {
                                SEIDMSLog.error("reader is null")
                                null
                            }
                        } catch (e: Exception) {
                            SEIDMSLog.error(e.toString())
                            null
                        } finally {
                            // The reader is closed in finally so the response body is released on
                            // both the parse path and the exception path.
                            reader?.close()
                        }
                        // isNullOrEmpty on the safe call is true both when tokenResponse is null
                        // and when its accessToken is null or "".
                        if (tokenResponse?.accessToken.isNullOrEmpty()) {
                            cont.resumeWith(
                                Result.failure(
                                    SEAuthentModuleException(
                                        "Apigee token request was successful but access_token is null or empty"
                                    )
                                )
                            )
                        } else {
                            // tokenResponse cannot be null here, since the check above already
                            // sent a null response to the failure branch.
                            cont.resumeWith(Result.success(tokenResponse!!))
                        }
                    } else {
                        var reader: Reader? = null
                        val parsed = try {
                            reader = response.body?.charStream()
                            if (reader != null) {
                                OkHttpHelper.createGsonWithNulls().fromJson(reader, ApigeeErrorResponse::class.java)
                            } else {
                                SEIDMSLog.error("reader is null")
                                null
                            }
                        } catch (e: Exception) {
                            SEIDMSLog.error(e.toString())
                            null
                        } finally {
                            reader?.close()
                        }
                        // Whatever the error body holds, a non-2xx status resumes with
                        // ApigeeRequestException and no cause.
                        cont.resumeWith(
                            Result.failure(
                                ApigeeRequestException("Apigee token request failed", null)
                            )
                        )
                    }
                }

                // Transport errors, such as no connection or a cancelled call, arrive here instead
                // of onResponse and keep the IOException as the cause.
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWith(
                        Result.failure(SEAuthentModuleException("Apigee token request failed", e))
                    )
                }
            }
        )
    }


    /**
     * Adds the Basic authentication header of clientId:clientSecret to every request.
     */
    private class BasicAuthInterceptor(
        clientId: String,
        clientSecret: String
    ) : Interceptor {

        /**
         * Credentials.basic Base64-encodes clientId:clientSecret behind a "Basic " prefix once,
         * when the interceptor is created, rather than on every request.
         */
        private val credential: String = Credentials.basic(clientId, clientSecret)

        override fun intercept(chain: Interceptor.Chain): Response {
            // header replaces any Authorization value already on the request instead of adding a
            // second one.
            val request = chain.request().newBuilder()
                .header("Authorization", credential)
                .build()
            return chain.proceed(request)
        }
    }
}
