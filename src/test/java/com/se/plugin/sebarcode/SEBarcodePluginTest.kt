/*
 * Tests the barcode plugin's Cordova actions and bus topic against a host that drives the camera,
 * the permission prompt and the views. It covers lifecycle and errors, scans filtered by format,
 * denied permission and aborts, manual entry fields, the help dialog, the torch, translations and
 * config parsing. Every test starts the plugin with initialize then activate, and dropModule
 * clears the singleton module afterwards so the next test starts without one.
 */
package com.se.plugin.sebarcode

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import app.barcode.SEBarcodeModule
import com.google.zxing.BarcodeFormat
import com.se.eeo.R
import com.se.eeo.host.Host
import com.se.module.seconstants.barcode.SEBarcodeStatus
import com.se.module.semodulemanager.bus.SEBus
import com.se.module.semodulemanager.model.ActivationState
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SEBarcodePluginTest {

    private fun started(): Host {
        val host = Host.start()
        // Both lifecycle calls answer the plain string OK.
        assertEquals("OK \"OK\"", host.call("SEBarcodePlugin", "initialize").toString())
        assertEquals("OK \"OK\"", host.call("SEBarcodePlugin", "activate").toString())
        return host
    }

    /** showReader with [config]; the camera permission is granted when asked. */
    private fun reader(host: Host, config: JSONObject): Host.Pending {
        val pending = host.cordova("SEBarcodePlugin", "showReader", JSONArray().put(config))
        assertNull(host.await(pending))
        host.permission(true)
        return pending
    }

    private fun formats(vararg names: String) = JSONObject().put("formats", JSONArray(names.toList()))

    /**
     * A mandatory NUMBER field and an optional lowercase "email" field. Both spellings are mapped,
     * so type names are matched regardless of case.
     */
    private fun fields() = JSONArray()
        .put(JSONObject().put("hint", "Serial").put("type", "NUMBER").put("mandatory", true))
        .put(JSONObject().put("hint", "Email").put("type", "email").put("mandatory", false))

    /**
     * host.top is the activity currently in front, which is the reader once it is open.
     */
    private fun visible(host: Host, id: Int) = host.top.findViewById<View>(id).visibility == View.VISIBLE

    @After
    fun dropModule() {
        SEBarcodeModule.getInstance()?.clearInstance()
    }

    @Test
    fun lifecycle() {
        val host = started()
        val module = SEBarcodeModule.getInstance()!!
        assertEquals(ActivationState.ACTIVATED, module.activationState)
        // Activation subscribes the module to sebarcode.showreader; destroy removes that observer
        // again.
        assertTrue(SEBus.getOrCreateChannel("sebarcode.showreader").hasObservers())

        assertEquals("OK \"OK\"", host.call("SEBarcodePlugin", "deactivate", "screen closed").toString())
        assertEquals(ActivationState.DEACTIVATED, module.activationState)
        // While deactivated, showReader fails at once with SEBarcodeModuleException instead of
        // asking for the camera.
        assertEquals("ERROR \"com.se.module.sebarcode.exception.SEBarcodeModuleException: [sebarcode] DEACTIVATED\"",
            host.call("SEBarcodePlugin", "showReader", formats("QR_CODE")).toString())

        host.call("SEBarcodePlugin", "activate")
        assertEquals("OK \"OK\"", host.call("SEBarcodePlugin", "destroy").toString())
        // Lets destroy finish on the main looper before the singleton and channel are checked.
        host.settle(50)
        assertNull(SEBarcodeModule.getInstance())
        assertFalse(SEBus.getOrCreateChannel("sebarcode.showreader").hasObservers())
        // After destroy an unknown action such as "scan" is reported as an invalid action.
        assertEquals("ERROR \"Invalid action \\\"scan\\\"\"", host.call("SEBarcodePlugin", "scan").toString())
    }

    @Test
    fun scanAnswersTheCodeOfAnAskedFormat() {
        val host = started()
        val pending = reader(host, formats("CODE_128"))
        // With no manualEntryFields the manual entry button stays hidden.
        assertFalse(visible(host, R.id.manualEntry))
        // A QR code is refused while only CODE_128 is asked, and the reader stays open; the
        // matching format then ends the call with status SCAN.
        assertFalse(host.camera("SN-1234", BarcodeFormat.QR_CODE, 1500))
        assertTrue(host.camera("SN-1234", BarcodeFormat.CODE_128))
        assertEquals("OK {\"status\":\"SCAN\",\"code\":\"SN-1234\"}", host.await(pending).toString())
    }

    @Test
    fun deniedRunningAndAbortedReaders() {
        val host = started()
        val denied = host.cordova("SEBarcodePlugin", "showReader", JSONArray().put(formats()))
        host.await(denied)
        // Denying the prompt ends the pending call with CameraPermissionDeniedException.
        host.permission(false)
        assertEquals("ERROR \"com.se.module.sebarcode.exception.CameraPermissionDeniedException: [sebarcode] Camera permission denied\"",
            host.await(denied).toString())

        val first = reader(host, formats("QR_CODE"))
        // A second showReader while one is open fails at once with AlreadyRunningException. Going
        // back ends the first call with status ABORTED.
        assertEquals("ERROR \"com.se.module.sebarcode.exception.AlreadyRunningException: [sebarcode] Reader already running\"",
            host.call("SEBarcodePlugin", "showReader", formats("QR_CODE")).toString())
        host.back()
        assertEquals("OK {\"status\":\"ABORTED\"}", host.await(first).toString())
    }

    @Test
    fun manualEntryAnswersTheValuesOfEachField() {
        val host = started()
        val pending = reader(host, formats("QR_CODE").put("manualEntryFields", fields()))
        host.click("Enter manually")
        val edits = host.views().filterIsInstance<EditText>()
        // Mandatory hints get an asterisk, and the tests type into fields by that starred hint.
        assertEquals(listOf("Serial*", "Email"), edits.map { it.hint.toString() })
        assertEquals(listOf(InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
            edits.map { it.inputType })
        // Submit is enabled only while every mandatory field has text, and clearing it disables
        // Submit again.
        assertTrue(host.show().contains("button (disabled): Submit"))
        host.type("Serial*", "4")
        assertTrue(host.show().contains("button: Submit"))
        host.type("Serial*", "")
        assertTrue(host.show().contains("button (disabled): Submit"))
        host.type("Serial*", "42")
        host.click("Submit")
        // The answer lists one value per field in order, with "" for the untouched optional one.
        assertEquals("OK {\"status\":\"MANUAL_ENTRY\",\"manualEntries\":[\"42\",\"\"]}", host.await(pending).toString())
    }

    @Test
    fun helpDialogAndTorch() {
        val host = started()
        // helpData with a title but no description is rejected before the reader opens.
        assertTrue(host.call("SEBarcodePlugin", "showReader", formats().put("helpData", JSONObject().put("title", "How"))).toString()
            .startsWith("ERROR \"com.se.module.sebarcode.exception.InvalidHelpParametersException: [sebarcode] Invalid help parameters."))

        val help = JSONObject().put("title", "How to scan").put("description", "Hold the code in the frame").put("image", "sebarcode_ic_help.png")
        reader(host, formats().put("helpData", help))
        // The help menu item shows only because helpData was given.
        assertTrue(host.top.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.btn_help).isVisible)
        host.menu("btn_help")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(host.show().containsAll(listOf("How to scan", "Hold the code in the frame")))
        val image = dialog.findViewById<ImageView>(R.id.help_image)
        // The image file name is resolved to the drawable of the same base name.
        assertEquals(R.drawable.sebarcode_ic_help, shadowOf(image.drawable).createdFromResId)
        host.click("Close")
        assertFalse(dialog.isShowing)

        val torch = host.top.findViewById<ImageButton>(R.id.flashlight)
        // Each click toggles the torch and swaps the icon between on and off.
        host.click("Flashlight")
        assertEquals(R.drawable.sebarcode_ic_flash_on_black_24dp, shadowOf(torch.drawable).createdFromResId)
        host.click("Flashlight")
        assertEquals(R.drawable.sebarcode_ic_flash_off_black_24dp, shadowOf(torch.drawable).createdFromResId)
    }

    @Test
    fun translationsOverrideTheTexts() {
        val host = started()
        val translations = JSONObject().put("sebarcode_title", "Scanner").put("sebarcode_manualentry_button", "Type it")
            .put("sebarcode_manualentry_title", "Type the code").put("sebarcode_manualentry_submit", "Send")
        val help = JSONObject().put("title", "How").put("description", "Hold it still")
        reader(host, formats().put("manualEntryFields", fields()).put("translations", translations).put("helpData", help))
        // Translation keys replace the default toolbar and button texts, and also the manual entry
        // title and submit label.
        assertTrue(host.show().containsAll(listOf("toolbar: Scanner", "button: Type it")))
        host.click("Type it")
        assertTrue(host.show().containsAll(listOf("toolbar: Type the code", "button (disabled): Send")))
        // Help without an image shows no empty image.
        host.menu("btn_help")
        assertTrue(host.show().contains("Hold it still"))
        // The help image view is hidden rather than shown empty.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.help_image).visibility)
    }

    @Test
    fun busRequestOpensTheReaderAndReplies() {
        val host = started()
        val failed = host.bus("sebarcode.showreader", mapOf("helpTitle" to "How"))
        // On the bus a help title alone is not an exception: the reply map carries status FAILED.
        assertEquals(SEBarcodeStatus.FAILED, (host.await(failed)!!.value as Map<*, *>)["status"])

        // The bus form differs from the Cordova one. Formats are a list, the title comes under its
        // translation key, and manualEntryFields is a JSON string using numeric InputType values.
        val scan = host.bus("sebarcode.showreader", mapOf("formats" to listOf("QR_CODE"), "sebarcode_title" to "Bus scan",
            "manualEntryFields" to "[{\"hint\":\"Serial\",\"type\":${InputType.TYPE_CLASS_NUMBER},\"mandatory\":true}]"))
        // The reader is opened through the main looper, so the permission prompt exists only after
        // this settle.
        host.settle(50)
        host.permission(true)
        assertTrue(host.show().containsAll(listOf("toolbar: Bus scan", "button: Enter manually")))
        assertTrue(host.camera("BUS-1"))
        assertEquals(mapOf("status" to SEBarcodeStatus.SCAN, "code" to "BUS-1"), host.await(scan)!!.value)
    }

    @Test
    fun configParsing() {
        val host = started()
        val plugin = host.pluginManager.getPlugin("SEBarcodePlugin") as SEBarcodePlugin
        // An unknown type such as "planet" falls back to TYPE_CLASS_TEXT with mandatory false. The
        // image "sebarcode_ic_help.v2.png" resolves to sebarcode_ic_help, so everything from the
        // first dot is dropped.
        val config = plugin.createSEBarcodeConfigFromJs(formats("QR_CODE", "CODE_128")
            .put("manualEntryFields", fields().put(JSONObject().put("hint", "Where").put("type", "planet").put("mandatory", false)))
            .put("helpData", JSONObject().put("title", "t").put("image", "sebarcode_ic_help.v2.png")))
        assertEquals(listOf("QR_CODE", "CODE_128"), config.formats)
        assertEquals(listOf(InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_CLASS_TEXT),
            config.manualEntryFields!!.map { it.type })
        assertEquals(listOf(true, false, false), config.manualEntryFields!!.map { it.mandatory })
        assertEquals(R.drawable.sebarcode_ic_help, config.helpData!!.image)
        // A file name with no matching drawable gives 0.
        assertEquals(0, plugin.getDrawableFromFilename(host.activity, "missing.png"))
        // A config without formats fails with JSONException.
        assertTrue(runCatching { plugin.createSEBarcodeConfigFromJs(JSONObject()) }.exceptionOrNull() is JSONException)
    }
}
