package com.se.plugin.sebarcode

import com.se.eeo.host.Host
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SEBarcodePluginTest {

    private fun started(): Host {
        val host = Host.start()
        host.printer = { println(it) }
        assertEquals("OK \"OK\"", host.call("SEBarcodePlugin", "initialize").toString())
        assertEquals("OK \"OK\"", host.call("SEBarcodePlugin", "activate").toString())
        return host
    }

    @Test
    fun scanAnswersTheCode() {
        val host = started()
        val pending = host.cordova("SEBarcodePlugin", "showReader",
            JSONArray().put(JSONObject().put("formats", JSONArray().put("QR_CODE").put("CODE_128"))))
        host.await(pending)
        host.permission(true)
        assertTrue(host.camera("SN-1234"))
        assertEquals("OK {\"status\":\"SCAN\",\"code\":\"SN-1234\"}", host.await(pending).toString())
    }
}
