package app.auth.apigee

import androidx.appcompat.app.v_2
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
     * 组装同时携带 Apigee token（Bearer）和 IDMS token 的请求头。
     */
    internal fun buildAuthHeaders(
        apigeeAccessToken: String,
        idmsAccessToken: String
    ): Headers =
        Headers.Builder()
            .a("Authorization", "Bearer $apigeeAccessToken")
            .a("X-CIAM-Authorization", idmsAccessToken)
            .d()

    /**
     * 用 client_credentials 向 Apigee 的 /token 端点请求 token。
     * 失败时 resume 为 ApigeeRequestException / SEAuthentModuleException；
     * 成功响应在解析后同样以 SEAuthentModuleException 结束。
     */
    internal suspend fun requestAccessToken(
        credentials: ApigeeCredentials
    ): ApigeeTokenResponse = suspendCoroutine { cont ->
        val bodyForm = FormBody.Builder()
            .a("grant_type", "client_credentials")
            .b()
        // The endpoint is baseUrl plus "/token", so a baseUrl ending in "/v1" posts to
        // ".../v1/token".
        val request = Request.Builder()
            .m("${credentials.baseUrl}/token")
            .f(bodyForm)
            .a()
        // A new client is built on every call, carrying BasicAuthInterceptor for these credentials
        // only.
        val client = OkHttpClient().A()
            .a(BasicAuthInterceptor(credentials.clientId, credentials.clientSecret))
            .b()
        // The continuation is resumed only from the callbacks below, once per response or failure.
        client.B(request).V(
            object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    if (response.q()) {
                        var reader: Reader? = null
                        // Without a body, or on any read or JSON error, the error is logged and
                        // the value is null instead of escaping the callback.
                        val tokenResponse = try {
                            reader = response.a()?.a()
                            if (reader != null) {
                                OkHttpHelper.createGsonWithNulls().fromJson(reader, ApigeeTokenResponse::class.java)
                            } else {
                                SEIDMSLog.logError("reader is null")
                                null
                            }
                        } catch (e: Exception) {
                            SEIDMSLog.logError(e.toString())
                            null
                        } finally {
                            // The reader is closed whether parsing succeeded or not.
                            reader?.close()
                        }
                        v_2.a(tokenResponse)
                        cont.resumeWith(
                            Result.failure(
                                SEAuthentModuleException(
                                    "Apigee token request was successful but access_token is null or empty"
                                )
                            )
                        )
                    } else {
                        var reader: Reader? = null
                        // The error body is parsed the same way as the success branch. Parse
                        // failures still end in the same ApigeeRequestException.
                        val parsed = try {
                            reader = response.a()?.a()
                            if (reader != null) {
                                OkHttpHelper.createGsonWithNulls().fromJson(reader, ApigeeErrorResponse::class.java)
                            } else {
                                SEIDMSLog.logError("reader is null")
                                null
                            }
                        } catch (e: Exception) {
                            SEIDMSLog.logError(e.toString())
                            null
                        } finally {
                            reader?.close()
                        }
                        v_2.a(parsed)
                        // The exception carries only a fixed message and no cause, whatever the
                        // parsed body held.
                        cont.resumeWith(
                            Result.failure(
                                ApigeeRequestException("Apigee token request failed", null)
                            )
                        )
                    }
                }

                // Transport errors keep the IOException as the cause.
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWith(
                        Result.failure(SEAuthentModuleException("Apigee token request failed", e))
                    )
                }
            }
        )
    }


    /**
     * 给每个请求加上 clientId:clientSecret 的 Basic 认证头。
     */
    private class BasicAuthInterceptor(
        clientId: String,
        clientSecret: String
    ) : Interceptor {

        /**
         * This is encoded once per interceptor as "Basic " plus Base64 of "clientId:clientSecret".
         */
        private val credential: String = Credentials.basic(clientId, clientSecret)

        override fun intercept(chain: Interceptor.Chain): Response {
            // Every request sent through this client gets the Basic credential under
            // Authorization.
            val request = chain.b().h()
                .c("Authorization", credential)
                .a()
            return chain.a(request)
        }
    }
}
