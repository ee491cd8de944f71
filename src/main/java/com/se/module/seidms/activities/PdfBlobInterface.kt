/*
 * JavaScript bridge for a WebView: a page passes a PDF as a base64 data URL, which has its prefix
 * stripped and is decoded and opened.
 */
package com.se.module.seidms.activities

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import documents.PdfOpener

class PdfBlobInterface(private val context: Context) {
    @JavascriptInterface
    fun getBase64FromBlobData(base64Data: String?) {
        // Null input is ignored.
        base64Data?.let { b64 ->
            val pdfAsBytes = Base64.decode(b64.replace("data:application/pdf;base64,", ""), Base64.DEFAULT)
            PdfOpener.openPdf(context, pdfAsBytes)
        }
    }
}
