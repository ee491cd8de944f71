/*
 * Sends a consent receipt for a user's purposes to the collection-point URL and, on success,
 * stores the consent data locally. updateConsentReceipts builds a client and headers, turns the
 * purposes into JSON through buildConsentReceiptJson and posts it. The outcome reaches the caller
 * only through the two callbacks, never through a return value or a thrown exception.
 */
package com.se.module.seconsent.helpers

import android.content.Context
import com.google.gson.Gson
import com.se.module.seconsent.ConsentConfig
import com.se.module.seconsent.exceptions.SEConsentException
import com.se.module.seconsent.models.ConsentData
import com.se.module.seconsent.models.CorePurpose
import com.se.module.seconsent.models.request.ConsentReceipt
import com.se.module.seconsent.models.request.PurposeStatus
import com.se.module.seconsent.models.request.TransactionType
import com.se.module.seconsent.services.onetrust.DataElements
import app.consent.service.ConsentModule
import app.consent.service.ConsentStorage
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Response

internal object ConsentReceiptHelper {

    fun updateConsentReceipts(
        userConsentData: ConsentData,
        config: ConsentConfig,
        additionalData: Map<DataElements, String>,
        context: Context,
        onSuccessCallback: () -> Unit,
        onFailureCallback: (Throwable) -> Unit
    ) {
        // Exceptions raised while building the client, headers, JSON or request are wrapped in
        // SEConsentException and passed to onFailureCallback rather than thrown to the caller.
        try {
            val httpClient = OkHttpClient().newBuilder().build()
            val headers = Headers.Builder()
                .add("apikey", config.apiKey)
                .add("X-BFO-Authorization", ConsentModule.getToken().toString())
                .build()

            val apiClient = ConsentApiClient(httpClient, headers)
            val json = buildConsentReceiptJson(
                config,
                userConsentData.purposes,
                userConsentData.userId,
                additionalData
            )

            apiClient.post(config.collectionPointsUrl, json, object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // A successful result carries no exception, so each handled response leads to
                    // either the save plus onSuccessCallback, or onFailureCallback, never both.
                    ResponseHandler.handleResponse(response) {result ->
                        if (result.isSuccess) {
                            // The purposes are saved before onSuccessCallback runs.
                            val dataStorage = ConsentStorage(context)
                            // store the consent with both flags reset to false
                            dataStorage.savePurposeList(
                                userConsentData.copy(
                                    isUpdateNeeded = false,
                                    isNeedToShowConsent = false
                                )
                            )
                            onSuccessCallback()
                        }
                        result.exceptionOrNull()?.let {
                            onFailureCallback(it)
                        }
                    }
                }

                // Transport failures such as a lost connection arrive here and are passed on
                // unwrapped, unlike setup errors, which are wrapped.
                override fun onFailure(call: Call, e: IOException) {
                    onFailureCallback(e)
                }
            })
        } catch (e: Exception) {
            onFailureCallback(SEConsentException("callUpdateConsentReceipts exception", e))
        }
    }

    /**
     * Each purpose becomes a PurposeStatus, and any whose TransactionType is NOTGIVEN is dropped.
     * For example, three purposes with one NOTGIVEN give a receipt with two statuses. An empty
     * purpose list still yields a receipt, with an empty status list. The data elements are placed
     * in the receipt unchanged.
     */
    fun buildConsentReceiptJson(
        config: ConsentConfig,
        purposes: List<CorePurpose>,
        userId: String,
        dataElements: Map<DataElements, String>
    ): String {
        val purposeStatuses: MutableList<PurposeStatus> = mutableListOf()
        for (purpose in purposes) {
            val purposeData = PurposeStatus(purpose.id, purpose.transactionStatus)
            if (purposeData.TransactionType != TransactionType.NOTGIVEN) {
                purposeStatuses.add(purposeData)
            }
        }

        // The receipt is made from the user id, config.authToken, the filtered statuses and the
        // data elements, in that order.
        return Gson().toJson(
            ConsentReceipt(
                userId,
                config.authToken,
                purposeStatuses,
                dataElements
            )
        )
    }

}
