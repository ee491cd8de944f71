package com.se.eeo.host

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.journeyapps.barcodescanner.CameraPreview
import com.se.eeo.MainActivity
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginManager
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/**
 * The host's part, as Android and the web page play it, under Robolectric: it starts the app from
 * its launcher intent, hands plugin calls to the running bridge (Cordova plugins through its plugin
 * manager, Capacitor plugins through the bridge), starts each activity the app asks for, hands
 * results back to the activity that asked, and records what other apps are asked to open.
 * The start (HostExample) and the tests run the app through it.
 */
class Host private constructor(val main: ActivityController<MainActivity>) {

    /** One answer of a plugin: its status name ("OK", "ERROR", ...) and its message as JSON text. */
    data class Answer(val status: String, val message: String?, val keep: Boolean = false) {
        val ok get() = status == "OK"
        override fun toString() = "$status $message"
    }

    /** A call still waiting for its answers. */
    class Pending {
        internal val answers = LinkedBlockingQueue<Answer>()
        val received = mutableListOf<Answer>()
        /** True once the last answer came (one not kept for more). */
        val done get() = received.isNotEmpty() && !received.last().keep
    }

    private class Screen(val controller: ActivityController<out Activity>, val requestCode: Int)

    private val screens = ArrayList<Screen>()

    /** Intents the app sent to other apps (browsers, store pages, share sheets). */
    val external = mutableListOf<Intent>()

    var printer: ((String) -> Unit)? = null

    val activity: MainActivity get() = main.get()
    val bridge: Bridge get() = activity.bridge
    val top: Activity get() = screens.lastOrNull()?.controller?.get() ?: activity

    private var lastToast: String? = null
    private var lastDialog: Dialog? = null
    private var lastPermissionRequest: ShadowActivity.PermissionsRequest? = null
    private var answeredPermissionRequest: ShadowActivity.PermissionsRequest? = null

    private fun print(line: String) {
        printer?.invoke(line)
    }

    /** The Cordova plugin manager of the running bridge. */
    val pluginManager: PluginManager get() = cordovaWebView.pluginManager

    private val cordovaWebView: CordovaWebView
        get() = Bridge::class.java.getDeclaredField("cordovaWebView").let {
            it.isAccessible = true
            it.get(bridge) as CordovaWebView
        }

    /** A call as the page makes it through cordova.exec(success, error, service, action, args). */
    fun cordova(service: String, action: String, args: JSONArray): Pending {
        val pending = Pending()
        val webView = cordovaWebView
        val callback = object : CallbackContext("$service${System.nanoTime()}", webView) {
            override fun sendPluginResult(pluginResult: PluginResult) {
                super.sendPluginResult(pluginResult)
                pending.answers.add(Answer(statusName(pluginResult.status), pluginResult.message, pluginResult.keepCallback))
            }
        }
        val plugin = pluginManager.getPlugin(service)
        if (plugin == null) {
            callback.sendPluginResult(PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION))
        } else if (!plugin.execute(action, args.toString(), callback)) {
            callback.sendPluginResult(PluginResult(PluginResult.Status.INVALID_ACTION))
        }
        return pending
    }

    private fun statusName(status: Int) = PluginResult.Status.values()[status].name

    /** A call as the page makes it through Capacitor.Plugins[pluginId][method](options). */
    fun capacitor(pluginId: String, method: String, options: JSObject): Pending {
        val pending = Pending()
        val handler = object : MessageHandler(bridge, bridge.webView, pluginManager) {
            override fun sendResponseMessage(call: PluginCall, successResult: com.getcapacitor.PluginResult?, errorResult: com.getcapacitor.PluginResult?) {
                if (errorResult != null) {
                    pending.answers.add(Answer("ERROR", errorResult.toString(), call.isKeptAlive))
                } else {
                    pending.answers.add(Answer("OK", successResult?.toString(), call.isKeptAlive))
                }
            }
        }
        bridge.callPluginMethod(pluginId, method, PluginCall(handler, pluginId, "cap${System.nanoTime()}", method, options))
        return pending
    }

    /**
     * Runs the main looper until the call has an answer (or a screen the app opened waits for the
     * user), at most [millis]. Returns the next answer, or null while none came.
     */
    fun await(pending: Pending, millis: Long = 10_000): Answer? {
        val end = System.currentTimeMillis() + millis
        while (true) {
            val openedScreen = step()
            pending.answers.poll()?.let {
                pending.received.add(it)
                return it
            }
            if (openedScreen || System.currentTimeMillis() > end) return null
            tick()
        }
    }

    /** A call and its first answer. */
    fun call(service: String, action: String, vararg args: Any?): Answer? =
        await(cordova(service, action, JSONArray(args.toList())))

    /** Runs the main looper and the activity hand-offs while [millis] pass for the app. */
    fun settle(millis: Long = 200) {
        var left = millis
        do {
            step()
            tick()
            left -= 5
        } while (left > 0)
    }

    /** 5 ms pass, for the host and for the app's delayed work on the main looper. */
    private fun tick() {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
    }

    /** One turn: the main looper, then started and finished activities. True when a screen opened. */
    private fun step(): Boolean {
        shadowOf(Looper.getMainLooper()).idle()
        var opened = false
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val started = shadowOf(top).nextStartedActivityForResult ?: break
            app.nextStartedActivity
            opened = open(started.intent, started.requestCode) || opened
        }
        closeFinished()
        report()
        return opened
    }

    private fun open(intent: Intent, requestCode: Int): Boolean {
        // The system's permission dialog: the user answers it with permission().
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return false
        val component = intent.component
        val resolved = component?.className ?: activity.packageManager.resolveActivity(intent, 0)
            ?.activityInfo?.takeIf { it.packageName == activity.packageName }?.name
        if (resolved == null) {
            external.add(intent)
            print("-- another app is asked to open: ${intent.action} ${intent.dataString ?: ""} ${describeExtras(intent)}".trimEnd())
            return false
        }
        val cls = Class.forName(resolved).asSubclass(Activity::class.java)
        if (cls == MainActivity::class.java) {
            main.newIntent(intent)
            return false
        }
        currentController().pause()
        val controller = Robolectric.buildActivity(cls, intent).setup()
        screens.add(Screen(controller, requestCode))
        shadowOf(Looper.getMainLooper()).idle()
        print("== screen ${cls.simpleName}")
        show().forEach { print("   $it") }
        return true
    }

    private fun describeExtras(intent: Intent): String {
        val extras = intent.extras ?: return ""
        return extras.keySet().joinToString(", ", "{", "}") { "$it=${extras.get(it)}" }
    }

    private fun currentController(): ActivityController<out Activity> = screens.lastOrNull()?.controller ?: main

    private fun closeFinished() {
        while (true) {
            val index = screens.indexOfLast { it.controller.get().isFinishing }
            if (index < 0) return
            val screen = screens.removeAt(index)
            val finished = screen.controller.get()
            screen.controller.pause().stop().destroy()
            print("== closed ${finished.javaClass.simpleName}")
            if (index == screens.size) {
                val caller = currentController()
                if (screen.requestCode >= 0) {
                    val shadow = shadowOf(finished)
                    shadowOf(caller.get()).callOnActivityResult(screen.requestCode, shadow.resultCode, shadow.resultIntent)
                }
                caller.resume()
            }
        }
    }

    private fun report() {
        val request = shadowOf(top).lastRequestedPermission
        if (request != null && request !== lastPermissionRequest) {
            lastPermissionRequest = request
            print("-- permission asked: ${request.requestedPermissions.joinToString()}")
        }
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast != lastToast) {
            lastToast = toast
            print("-- toast: $toast")
        }
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog !== lastDialog && dialog.isShowing) {
            lastDialog = dialog
            print("== dialog")
            lines(dialog.window!!.decorView).forEach { print("   $it") }
        }
    }

    /** The window the user sees: a showing dialog, else the top activity. */
    private fun window(): View {
        val dialog = ShadowDialog.getLatestDialog()
        return if (dialog != null && dialog.isShowing) dialog.window!!.decorView else top.window.decorView
    }

    /** What the user sees: the title and each visible text, field, switch and button. */
    fun show(): List<String> = listOfNotNull(top.title?.toString()?.let { "title: $it" }) + lines(window())

    private fun lines(root: View): List<String> = views(root).mapNotNull { view ->
        when (view) {
            is Toolbar -> view.title?.let { "toolbar: $it" }
            is EditText -> "field [${view.hint ?: ""}]: ${view.text}"
            is CompoundButton -> "${view.javaClass.simpleName.lowercase()} ${if (view.isChecked) "on" else "off"}: ${view.text}"
            is android.widget.Button -> "button${if (view.isEnabled) "" else " (disabled)"}: ${view.text}"
            is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }
            is android.webkit.WebView -> "web page: ${shadowOf(view).lastLoadedUrl}"
            else -> null
        }
    }

    /** Visible views of [root], depth first. */
    fun views(root: View = window()): List<View> {
        if (root.visibility != View.VISIBLE) return emptyList()
        val out = mutableListOf(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) out += views(root.getChildAt(i))
        return out
    }

    /** Taps the visible view whose text (or content description) is [text] (or its clickable parent). */
    fun click(text: String) {
        val view = views().lastOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
            ?: throw IllegalStateException("Nothing shows \"$text\"; the screen shows ${show()}")
        print("-- tap \"$text\"")
        // As a touch does, the tap goes to the view or its nearest clickable parent.
        (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick()
        settle(50)
    }

    /** Types [value] into the visible field whose hint is [hint]. */
    fun type(hint: String, value: String) {
        val field = views().filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint }
            ?: throw IllegalStateException("No field \"$hint\"; the screen shows ${show()}")
        print("-- type \"$value\" into \"$hint\"")
        field.setText(value)
        settle(50)
    }

    /** The user scrolls the screen's web pages and scroll views down to their end. */
    fun scroll() {
        print("-- scroll to the end")
        views().filter { it is android.webkit.WebView || it is android.widget.ScrollView }
            .forEach { it.scrollTo(0, it.scrollY + 100_000) }
        settle(50)
    }

    /** The back button. */
    fun back() {
        print("-- back")
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) dialog.onBackPressed() else top.onBackPressed()
        settle(50)
    }

    /** Touches the visible rating bar inside the half star that gives it [stars], as a finger does. */
    fun rate(stars: Float) {
        val bar = views().filterIsInstance<RatingBar>().firstOrNull()
            ?: throw IllegalStateException("No rating bar; the screen shows ${show()}")
        print("-- rate $stars")
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (stars - 0.25f) / bar.numStars
        val time = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, bar.height / 2f, 0))
        }
        settle(50)
    }

    /** The user comes back from the other app the app opened: the screen on top pauses, then shows again. */
    fun comeBack() {
        print("-- back from the other app")
        currentController().pause().stop().restart().resume()
        settle(50)
    }

    /** A menu or toolbar item, by its id name. */
    fun menu(idName: String) {
        val id = top.resources.getIdentifier(idName, "id", top.packageName)
        print("-- menu $idName")
        shadowOf(top).clickMenuItem(id)
        settle(50)
    }

    /** The user answers the permission dialog of the top screen: [grant] or deny what it asks. */
    fun permission(grant: Boolean) {
        val request = shadowOf(top).lastRequestedPermission?.takeIf { it !== answeredPermissionRequest }
            ?: throw IllegalStateException("No permission is asked; the screen shows ${show()}")
        answeredPermissionRequest = request
        val permissions = request.requestedPermissions
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (grant) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        print("-- permission ${if (grant) "granted" else "denied"}: ${permissions.joinToString()}")
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        top.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        settle(50)
    }

    /**
     * The device's camera is held to a [format] code made from [text]: the code fills the preview's
     * framing area of the top screen, and each frame the camera preview asks for gets it (the display
     * gives the preview's TextureView its surface first, as Android would). Returns true once the screen finished,
     * false if it was still open after [millis].
     */
    fun camera(text: String, format: BarcodeFormat = BarcodeFormat.QR_CODE, millis: Long = 5_000): Boolean {
        print("-- camera sees $format \"$text\"")
        val screen = top
        val end = System.currentTimeMillis() + millis
        var frame: ByteArray? = null
        while (System.currentTimeMillis() < end) {
            step()
            if (screen.isFinishing || screen.isDestroyed || top !== screen) return true
            val preview = views(screen.window.decorView).filterIsInstance<CameraPreview>().firstOrNull()
                ?: throw IllegalStateException("No camera preview; the screen shows ${show()}")
            if (!preview.isPreviewActive) {
                views(preview).filterIsInstance<TextureView>().filter { it.width > 0 && it.surfaceTexture == null }.forEach {
                    val texture = SurfaceTexture(0)
                    it.setSurfaceTexture(texture)
                    it.surfaceTextureListener?.onSurfaceTextureAvailable(texture, it.width, it.height)
                }
            } else {
                val camera = openedCamera(preview)
                if (camera != null && preview.previewFramingRect != null) {
                    frame = frame ?: frame(text, format, camera.parameters.previewSize, preview.previewFramingRect)
                    shadowOf(camera).invokePreviewCallback(frame)
                }
            }
            Thread.sleep(20)
        }
        return false
    }

    private fun openedCamera(preview: CameraPreview): Camera? {
        val instance = preview.cameraInstance ?: return null
        val manager = instance.javaClass.getDeclaredMethod("getCameraManager").apply { isAccessible = true }.invoke(instance)
        return manager.javaClass.getMethod("getCamera").invoke(manager) as Camera?
    }

    /** An NV21 frame of the camera's preview size: white, with the code drawn black inside [area]. */
    private fun frame(text: String, format: BarcodeFormat, size: Camera.Size, area: android.graphics.Rect): ByteArray {
        val code = MultiFormatWriter().encode(text, format, area.width(), minOf(area.width(), area.height()))
        val left = area.left + (area.width() - code.width) / 2
        val top = area.top + (area.height() - code.height) / 2
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        for (y in 0 until code.height) for (x in 0 until code.width) {
            val fx = left + x
            val fy = top + y
            if (code[x, y] && fx in 0 until size.width && fy in 0 until size.height) frame[fy * size.width + fx] = 0
        }
        return frame
    }

    companion object {
        /** Starts the app as the launcher does: MainActivity through its MAIN/LAUNCHER intent. */
        fun start(): Host {
            AndroidKeyStore.install()
            // Robolectric has no WebView package; Capacitor checks its version before it builds.
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "120.0.0.0"
            })
            // The device has one back camera, and a speaker that plays any sound given (200 ms).
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
            val context = RuntimeEnvironment.getApplication()
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: throw IllegalStateException("No launcher activity in the manifest")
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(launch.component!!.className) as Class<MainActivity>
            val host = Host(Robolectric.buildActivity(cls, launch).setup())
            host.settle(50)
            return host
        }
    }
}
