/*
 * Drives the app under Robolectric as the device and its user would. start installs a key store, a
 * browser, a camera and signatures, then builds MainActivity from the launcher intent; every later
 * action runs the main looper through step and tick. Plugin calls enter through cordova,
 * capacitor, bus or otherApp and return a Pending whose queue fills from callbacks, and await
 * pumps the looper until an answer arrives. step passes each activity the top screen started to
 * open, which records it for another app, hands it to MainActivity or a running screen, or pushes
 * a new screen; closeFinished pops finished screens and delivers their results to the screen
 * below. When a printer is set, report turns toasts, dialogs, permission requests, page scripts
 * and flash changes into printed lines, while show, click, type and the web helpers read and act
 * on the visible view tree.
 */
package com.se.eeo.host

import android.accounts.AccountManager
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.bus.BusMessage
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.journeyapps.barcodescanner.CameraPreview
import com.se.eeo.MainActivity
import com.se.module.seidms.helpers.SignatureHelper
import com.se.module.seidms.model.TokenStorage
import com.se.module.semodulemanager.bus.SEBus
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginManager
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The host's part, as Android and the web page play it, under Robolectric: it starts the app from
 * its launcher intent, hands plugin calls to the running bridge (Cordova plugins through its plugin
 * manager, Capacitor plugins through the bridge), starts each activity the app asks for, hands
 * results back to the activity that asked, and records what other apps are asked to open.
 * The start (HostExample) and the tests run the app through it.
 */
class Host private constructor(val main: ActivityController<MainActivity>) {

    /**
     * One answer of a plugin: its status name ("OK", "ERROR", ...) and its message as JSON text; a
     * bus reply also keeps its data as [value].
     */
    data class Answer(val status: String, val message: String?, val keep: Boolean = false, val value: Any? = null) {
        /**
         * Capacitor answers are also named OK or ERROR, so this test covers both kinds of plugin.
         */
        val ok get() = status == "OK"
        /**
         * Printed as the status and then the message, for example "OK null" for an answer without
         * a message.
         */
        override fun toString() = "$status $message"
    }

    /**
     * A call still waiting for its answers. A [reply] (of the bus, of AccountManager to another app)
     * is shown as its message alone when it is OK.
     */
    class Pending(val reply: Boolean = false) {
        /**
         * A blocking queue, so callbacks can add from any thread while await polls and moves each
         * answer into received one at a time.
         */
        internal val answers = LinkedBlockingQueue<Answer>()
        /**
         * Answers already handed out by await, in order; done looks only at the last one.
         */
        val received = mutableListOf<Answer>()
        /** True once the last answer came (one not kept for more). */
        val done get() = received.isNotEmpty() && !received.last().keep
        /** True while the call is kept for answers that come when something happens (a listener). */
        var listening: () -> Boolean = { false }
            /**
             * capacitor sets this to follow the call's keep-alive flag, and bus sets it to always
             * true.
             */
            internal set
    }

    /**
     * A screen opened above MainActivity, with the request code it was started with; the code is
     * negative when no result is wanted.
     */
    private class Screen(val controller: ActivityController<out Activity>, val requestCode: Int)

    /**
     * The stack of opened screens, bottom first; MainActivity is never in it and stands below them
     * all.
     */
    private val screens = ArrayList<Screen>()

    /** Intents the app sent to other apps (browsers, store pages, share sheets). */
    val external = mutableListOf<Intent>()

    /**
     * When this is null nothing is printed, and report also leaves page scripts queued and skips
     * the flash.
     */
    var printer: ((String) -> Unit)? = null

    val activity: MainActivity get() = main.get()
    val bridge: Bridge get() = activity.bridge
    /**
     * The screen the user sees: the last opened screen, or else MainActivity.
     */
    val top: Activity get() = screens.lastOrNull()?.controller?.get() ?: activity

    /**
     * These remember what report has already printed, so each toast, dialog and permission request
     * prints once.
     */
    private var lastToast: String? = null
    private var lastDialog: Dialog? = null
    private var lastPermissionRequest: ShadowActivity.PermissionsRequest? = null
    /**
     * The permission request the user last answered, so the same request cannot be answered twice.
     */
    private var answeredPermissionRequest: ShadowActivity.PermissionsRequest? = null

    private fun print(line: String) {
        printer?.invoke(line)
    }

    /** The Cordova plugin manager of the running bridge. */
    val pluginManager: PluginManager get() = cordovaWebView.pluginManager

    /**
     * Read by reflection from Bridge's declared cordovaWebView field on each access, so it always
     * follows the current bridge.
     */
    private val cordovaWebView: CordovaWebView
        get() = Bridge::class.java.getDeclaredField("cordovaWebView").let {
            it.isAccessible = true
            it.get(bridge) as CordovaWebView
        }

    /** A call as the page makes it through cordova.exec(success, error, service, action, args). */
    fun cordova(service: String, action: String, args: JSONArray): Pending {
        // Marks where browse starts looking: only pages sent to other apps after this call count
        // as the browser's.
        browsed = external.size
        val pending = Pending()
        val webView = cordovaWebView
        // The callback id is made unique for each call from the service name and the current
        // nanosecond time.
        val callback = object : CallbackContext("$service${System.nanoTime()}", webView) {
            override fun sendPluginResult(pluginResult: PluginResult) {
                // The result still takes Cordova's own path to the web view, and is also queued
                // for await.
                super.sendPluginResult(pluginResult)
                // A null message reaches the page as null (Cordova's getMessage would quote it as "").
                val message = if (pluginResult.messageType == PluginResult.MESSAGE_TYPE_NULL) "null" else pluginResult.message
                // With keepCallback set the answer is not final, so Pending.done stays false until
                // a result arrives without it.
                pending.answers.add(Answer(statusName(pluginResult.status), message, pluginResult.keepCallback))
            }
        }
        val plugin = pluginManager.getPlugin(service)
        if (plugin == null) {
            // An unknown service answers CLASS_NOT_FOUND_EXCEPTION, and a false return from
            // execute answers INVALID_ACTION.
            callback.sendPluginResult(PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION))
        } else if (!plugin.execute(action, args.toString(), callback)) {
            callback.sendPluginResult(PluginResult(PluginResult.Status.INVALID_ACTION))
        }
        return pending
    }

    /**
     * The integer status is an ordinal of PluginResult.Status, so it indexes values() directly to
     * get the name.
     */
    private fun statusName(status: Int) = PluginResult.Status.values()[status].name

    /** A call as the page makes it through Capacitor.Plugins[pluginId][method](options). */
    fun capacitor(pluginId: String, method: String, options: JSObject): Pending {
        val pending = Pending()
        // This handler does not call the base method, so what the plugin sends back is caught here
        // instead of being posted to the page.
        val handler = object : MessageHandler(bridge, bridge.webView, pluginManager) {
            override fun sendResponseMessage(call: PluginCall, successResult: com.getcapacitor.PluginResult?, errorResult: com.getcapacitor.PluginResult?) {
                // An error wins when both results are given; isKeptAlive marks answers that more
                // answers may follow.
                if (errorResult != null) {
                    pending.answers.add(Answer("ERROR", errorResult.toString(), call.isKeptAlive))
                } else {
                    pending.answers.add(Answer("OK", successResult?.toString(), call.isKeptAlive))
                }
            }
        }
        val call = PluginCall(handler, pluginId, "cap${System.nanoTime()}", method, options)
        // Read lazily, so listening tells whether the plugin keeps the call alive at the moment it
        // is asked.
        pending.listening = { call.isKeptAlive }
        bridge.callPluginMethod(pluginId, method, call)
        return pending
    }

    /**
     * Runs the main looper until the call has an answer (or a screen the app opened waits for the
     * user), at most [millis]. Returns the next answer, or null while none came.
     */
    fun await(pending: Pending, millis: Long = 10_000): Answer? {
        val end = System.currentTimeMillis() + millis
        while (true) {
            // Each round runs step first, so the looper and screen hand-offs happen, and then
            // takes at most one answer; a later answer needs another call to await.
            val openedScreen = step()
            pending.answers.poll()?.let {
                pending.received.add(it)
                return it
            }
            // When a screen opens, await returns null at once so the caller can act on that screen
            // before the answer comes.
            if (openedScreen || System.currentTimeMillis() > end) return null
            // Time advances by 5 ms only in rounds where nothing came.
            tick()
        }
    }

    /** A call and its first answer. */
    fun call(service: String, action: String, vararg args: Any?): Answer? =
        await(cordova(service, action, JSONArray(args.toList())))

    /** Runs the main looper and the activity hand-offs while [millis] pass for the app. */
    fun settle(millis: Long = 200) {
        // The loop runs in 5 ms slices: the default 200 ms gives 40 rounds, and any value of 5 or
        // less still gives one round.
        var left = millis
        do {
            step()
            tick()
            left -= 5
        } while (left > 0)
    }

    /** 5 ms pass, for the host and for the app's delayed work on the main looper. */
    private fun tick() {
        // The real sleep lets other threads make progress, while idleFor moves the paused main
        // looper's clock by the same 5 ms so delayed posts come due.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
    }

    /** One turn: the main looper, then started and finished activities. True when a screen opened. */
    private fun step(): Boolean {
        // Everything due on the main looper runs first, so activities started by that work are
        // seen in the loop below.
        shadowOf(Looper.getMainLooper()).idle()
        var opened = false
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // All activities the top screen started are drained, and top is read again each round,
            // so a screen that open just pushed becomes the source of the next start.
            val started = shadowOf(top).nextStartedActivityForResult ?: break
            // The application's record of the same start is consumed and dropped, keeping its
            // queue in step with the screen's.
            app.nextStartedActivity
            // open is called before the or, so every started activity is handled even after one
            // returned true.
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
        // An explicit component is taken as it is; an implicit intent counts as the app's own only
        // when it resolves to an activity in the app's package, and otherwise it goes to another
        // app.
        val resolved = component?.className ?: activity.packageManager.resolveActivity(intent, 0)
            ?.activityInfo?.takeIf { it.packageName == activity.packageName }?.name
        if (resolved == null) {
            external.add(intent)
            // Only a start for a result is remembered, together with the asking screen, so reply
            // can later deliver the other app's answer.
            if (requestCode >= 0) awaitingReply = top to requestCode
            print("-- another app is asked to open: ${intent.action} ${intent.dataString ?: ""} ${describeExtras(intent)}".trimEnd())
            return false
        }
        val cls = Class.forName(resolved).asSubclass(Activity::class.java)
        // MainActivity is never stacked as a screen; it gets the intent through onNewIntent
        // instead.
        if (cls == MainActivity::class.java) {
            main.newIntent(intent)
            return false
        }
        val running = screens.indexOfLast { it.controller.get().javaClass == cls }
        // With FLAG_ACTIVITY_CLEAR_TOP and a running screen of that class (the topmost one if
        // there are several), that screen is reused instead of a new one being built.
        if (running >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            // The running screen comes back with the new intent; the screens above it close.
            val screen = screens[running].controller
            val onTop = running == screens.size - 1
            // A screen on top is paused for the new intent and resumed afterwards; a screen lower
            // down is already paused.
            if (onTop) screen.pause()
            screen.newIntent(intent)
            // The screens above are only marked as finishing here; closeFinished removes and
            // destroys them in a later step.
            screens.drop(running + 1).forEach { it.controller.get().finish() }
            if (onTop) screen.resume()
            print("== screen ${cls.simpleName} gets a new intent")
            return false
        }
        // The covered screen pauses before the new one is created.
        currentController().pause()
        // An activity that finishes in onCreate is never started, as on Android.
        val controller = Robolectric.buildActivity(cls, intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        // A screen that finished in onCreate is still pushed, so closeFinished later removes it
        // and hands back its result.
        screens.add(Screen(controller, requestCode))
        // Lets the new screen's posted startup work run before its content is printed.
        shadowOf(Looper.getMainLooper()).idle()
        print("== screen ${cls.simpleName}")
        show().forEach { print("   $it") }
        // true tells await to stop waiting, because the user now has a screen to act on.
        return true
    }

    private fun describeExtras(intent: Intent): String {
        val extras = intent.extras ?: return ""
        // Each value is printed through Bundle.get, for example {mode=2, name=a}.
        return extras.keySet().joinToString(", ", "{", "}") { "$it=${extras.get(it)}" }
    }

    /**
     * The controller of the screen on top, or MainActivity's when no screen is stacked.
     */
    private fun currentController(): ActivityController<out Activity> = screens.lastOrNull()?.controller ?: main

    private fun closeFinished() {
        while (true) {
            // The topmost finishing screen is taken each time, so a stack of finished screens
            // closes from the top down.
            val index = screens.indexOfLast { it.controller.get().isFinishing }
            if (index < 0) return
            val screen = screens.removeAt(index)
            val finished = screen.controller.get()
            screen.controller.pause().stop().destroy()
            print("== closed ${finished.javaClass.simpleName}")
            // Only when the closed screen was on top does the screen below get its result and
            // resume; after removeAt, its index equals the new size exactly in that case.
            if (index == screens.size) {
                val caller = currentController()
                // A negative request code means a plain start, so no result is delivered.
                if (screen.requestCode >= 0) {
                    val shadow = shadowOf(finished)
                    // The result code and intent are the ones the finished activity set through
                    // setResult.
                    shadowOf(caller.get()).callOnActivityResult(screen.requestCode, shadow.resultCode, shadow.resultIntent)
                }
                caller.resume()
            }
        }
    }

    private fun report() {
        // Robolectric keeps only the last request, so comparing identity with the remembered one
        // tells a new request from a repeat.
        val request = shadowOf(top).lastRequestedPermission
        if (request != null && request !== lastPermissionRequest) {
            lastPermissionRequest = request
            print("-- permission asked: ${request.requestedPermissions.joinToString()}")
        }
        val toast = ShadowToast.getTextOfLatestToast()
        // Toasts are compared by text, so the same message shown twice in a row prints once.
        if (toast != null && toast != lastToast) {
            lastToast = toast
            print("-- toast: $toast")
        }
        val dialog = ShadowDialog.getLatestDialog()
        // A dialog that closed again before this step is not printed.
        if (dialog != null && dialog !== lastDialog && dialog.isShowing) {
            lastDialog = dialog
            print("== dialog")
            lines(dialog.window!!.decorView).forEach { print("   $it") }
        }
        // What follows is only shown: scripts wait to be shown until the host shows what happens.
        if (printer == null) return
        // Scripts that hand a Cordova call its answer are shown as that answer.
        while (true) {
            // This is the only place HostWebView.scripts is drained, so without a printer the
            // scripts stay queued.
            val script = HostWebView.scripts.poll() ?: break
            if (!script.contains("cordova.callbackFromNative")) print("-- page script: $script")
        }
        // The camera's flash, as the user sees it light up or go out.
        val camera = views(top.window.decorView).filterIsInstance<CameraPreview>().firstOrNull()?.let { openedCamera(it) }
        val mode = camera?.parameters?.flashMode
        // A change prints only when the same camera object was seen in the last step with another
        // flash mode; a newly opened camera is recorded without printing.
        if (camera != null && flash?.first === camera && flash?.second != mode) print("-- camera flash: $mode")
        // Remembered for the next step, and null when no camera preview is open.
        flash = camera?.let { it to mode }
    }

    /**
     * The camera and flash mode that the last report saw.
     */
    private var flash: Pair<Camera, String?>? = null

    /** The window the user sees: a showing dialog, else the top activity. */
    private fun window(): View {
        val dialog = ShadowDialog.getLatestDialog()
        // A showing dialog takes the activity's place, so show, click and type act on the dialog
        // alone.
        return if (dialog != null && dialog.isShowing) dialog.window!!.decorView else top.window.decorView
    }

    /** What the user sees: the title and each visible text, field, switch and button. */
    fun show(): List<String> = listOfNotNull(top.title?.toString()?.let { "title: $it" }) + lines(window())

    /**
     * The order of the cases matters: EditText, CompoundButton and Button are all TextViews, so
     * they must match before the plain TextView case. For a web view, the HTML the host loaded has
     * its tags and runs of whitespace collapsed, so <p>Hi</p> <b>you</b> shows as "Hi you".
     */
    private fun lines(root: View): List<String> = views(root).mapNotNull { view ->
        when (view) {
            is Toolbar -> view.title?.let { "toolbar: $it" }
            is EditText -> "field [${view.hint ?: ""}]: ${view.text}"
            is CompoundButton -> "${view.javaClass.simpleName.lowercase()} ${if (view.isChecked) "on" else "off"}: ${view.text}"
            is android.widget.Button -> "button${if (view.isEnabled) "" else " (disabled)"}: ${view.text}"
            is TextView -> view.text?.toString()?.takeIf { it.isNotBlank() }
            is android.webkit.WebView -> "web page: ${shadowOf(view).lastLoadedUrl}" +
                (pages[view]?.let { ": " + it.second.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim() } ?: "")
            else -> null
        }
    }

    /** Visible views of [root], depth first. */
    fun views(root: View = window()): List<View> {
        // An invisible or gone view hides its whole subtree, so a visible child of a hidden group
        // is never listed.
        if (root.visibility != View.VISIBLE) return emptyList()
        val out = mutableListOf(root)
        // Parents come before their children, so the last match in the list is the deepest, or the
        // latest in child order.
        if (root is ViewGroup) for (i in 0 until root.childCount) out += views(root.getChildAt(i))
        return out
    }

    /**
     * Taps the visible view whose text (or content description) is [text] (or its clickable parent),
     * else the link [text] inside a label. A disabled control does nothing, as on a device.
     */
    fun click(text: String) {
        // lastOrNull picks the last-listed match when several views show the same text.
        val view = views().lastOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
        if (view == null) {
            // Otherwise each visible label's ClickableSpans are searched for one whose covered
            // text is exactly the given text; the first label with such a span wins.
            val (label, link) = views().filterIsInstance<TextView>().firstNotNullOfOrNull { label ->
                (label.text as? Spanned)?.let { spanned ->
                    spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
                        .firstOrNull { spanned.substring(spanned.getSpanStart(it), spanned.getSpanEnd(it)) == text }
                }?.let { label to it }
            } ?: throw IllegalStateException("Nothing shows \"$text\"; the screen shows ${show()}")
            print("-- tap the link \"$text\"")
            // The span is clicked directly, with its label as the view, as a tap on the link does.
            link.onClick(label)
            settle(50)
            return
        }
        // As a touch does, the tap goes to the view or its nearest clickable parent.
        press(generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view, "tap", text)
    }

    private fun press(control: View, verb: String, text: String) {
        // performClick would run the listener even on a disabled view, so the check is made here,
        // as a touch on it would do nothing.
        if (!control.isEnabled) {
            print("-- \"$text\" is disabled")
            return
        }
        print("-- $verb \"$text\"")
        control.performClick()
        // 50 ms lets the click's posted work run and any screens it started open.
        settle(50)
    }

    /** Flips the switch or checkbox in the row that shows [text]. */
    fun toggle(text: String) {
        val view = views().lastOrNull { (it as? TextView)?.text?.toString() == text }
            ?: throw IllegalStateException("Nothing shows \"$text\"; the screen shows ${show()}")
        // Walks up from the label through its parents and looks in each for the first visible
        // CompoundButton, so the nearest row that holds a switch wins.
        val control = generateSequence(view) { it.parent as? View }.firstNotNullOfOrNull { row -> views(row).firstOrNull { it is CompoundButton } }
            ?: throw IllegalStateException("No switch beside \"$text\"; the screen shows ${show()}")
        press(control, "toggle", text)
    }

    /** Types [value] into the visible field whose hint is [hint]. */
    fun type(hint: String, value: String) {
        val field = views().filterIsInstance<EditText>().firstOrNull { it.hint?.toString() == hint }
            ?: throw IllegalStateException("No field \"$hint\"; the screen shows ${show()}")
        print("-- type \"$value\" into \"$hint\"")
        // setText fires the field's text watchers as typing would, but sends no key events.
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

    /**
     * The index in external of the first intent browse has not yet looked at; each cordova call
     * moves it to the current size.
     */
    private var browsed = 0

    /**
     * The browser, another app: takes the next web page the app sent to it since the last plugin
     * call (pages sent before went to their own apps: store, ...) (waiting at most
     * [millis]), loads it and follows its redirects; a redirect to a link that an app handles
     * (such as the app's redirect URI) is handed to that app as Android would. Returns the last
     * address it reached, or null when no page came.
     */
    fun browse(millis: Long = 10_000): String? {
        val end = System.currentTimeMillis() + millis
        var page: Intent? = null
        while (page == null) {
            // Only intents from browsed onward with an http or https URI are taken, so store or
            // share intents are skipped.
            val index = (browsed until external.size).firstOrNull { external[it].data?.scheme in setOf("http", "https") }
            if (index != null) {
                page = external[index]
                browsed = index + 1
            } else if (System.currentTimeMillis() > end) {
                return null
            } else {
                // Runs the app between checks so it can still send the page.
                step()
                Thread.sleep(5)
            }
        }
        var address = page.dataString!!
        // Redirects are followed at most 20 times; after that, the last address resolved is
        // returned without being requested.
        repeat(20) {
            val connection = URL(address).openConnection() as HttpURLConnection
            // Redirects are followed by hand, so each hop is printed and an app link among them
            // can be caught.
            connection.instanceFollowRedirects = false
            val status = connection.responseCode
            val location = connection.getHeaderField("Location")
            connection.disconnect()
            print("-- browser: $address -> $status")
            if (status !in 300..399 || location == null) return address
            // A relative Location is resolved against the current address, so /next from a page at
            // /a/x becomes /next on the same host.
            address = URI(address).resolve(location).toString()
            // A scheme other than http or https, such as the app's redirect URI, goes out as a
            // BROWSABLE VIEW intent with no result wanted, so open routes it to the app or records
            // it for another app.
            if (Uri.parse(address).scheme !in setOf("http", "https")) {
                print("-- browser opens the app link $address")
                open(Intent(Intent.ACTION_VIEW, Uri.parse(address)).addCategory(Intent.CATEGORY_BROWSABLE), -1)
                settle(50)
                return address
            }
        }
        return address
    }

    /** The page each web view shows, as the host loaded it: its address and HTML. */
    private val pages = java.util.WeakHashMap<WebView, Pair<String, String>>()

    /**
     * The screen and request code of the last start for a result that went to another app; reply
     * consumes it.
     */
    private var awaitingReply: Pair<Activity, Int>? = null

    /** The web view on the screen, shown or not yet. */
    private fun webView(root: View = top.window.decorView): WebView? =
        root as? WebView ?: (root as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /**
     * A redirect is marked as a redirect without a gesture, and a link tap the other way round, so
     * the app's WebViewClient can tell them apart.
     */
    private fun request(url: String, redirect: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = redirect
        override fun hasGesture() = !redirect
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * The web view on the screen loads a page (by default the one the app asked it to load), as a
     * browser engine would, for Robolectric's loads nothing: with the cookies of the app's
     * CookieManager, offering each redirect to the app's WebViewClient first, and telling it when
     * the page finished. It waits at most [millis] for the app to ask for a page. Returns the address
     * it stopped at.
     */
    fun web(address: String? = null, millis: Long = 10_000): String {
        val end = System.currentTimeMillis() + millis
        // Settles in 20 ms slices until the app has asked the web view to load something, or until
        // time runs out.
        while ((webView()?.let { shadowOf(it).lastLoadedUrl } == null) && System.currentTimeMillis() < end) settle(20)
        val view = webView() ?: throw IllegalStateException("No web view; the screen shows ${show()}")
        val client = shadowOf(view).webViewClient
        var url = address ?: shadowOf(view).lastLoadedUrl ?: throw IllegalStateException("The app loads no page")
        repeat(20) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            // The app's cookies for this address are sent, so a session the app set reaches the
            // server.
            CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
            val status = connection.responseCode
            val location = connection.getHeaderField("Location")
            // An error status reads the error stream, so error pages are stored and shown too; a
            // missing body gives empty HTML.
            val html = (if (status < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText().orEmpty()
            connection.disconnect()
            print("-- web view: $url -> $status")
            // A final page is stored for show and link, and then the WebViewClient hears
            // onPageFinished.
            if (status !in 300..399 || location == null) {
                pages[view] = url to html
                client?.onPageFinished(view, url)
                settle(50)
                show().forEach { print("   $it") }
                return url
            }
            url = URI(url).resolve(location).toString()
            // The app's WebViewClient may take over a redirect, for example to its own redirect
            // URI, and the load then stops there.
            if (client?.shouldOverrideUrlLoading(view, request(url, true)) == true) {
                settle(50)
                return url
            }
        }
        return url
    }

    /** Taps the link [text] of the page the web view shows; the app's WebViewClient sees it first. */
    fun link(text: String) {
        val view = webView() ?: throw IllegalStateException("No web view; the screen shows ${show()}")
        val (address, html) = pages[view] ?: throw IllegalStateException("The web view shows no page yet")
        // Only plain anchors are found: an a tag with a double-quoted href and text without tags
        // inside, matched on the trimmed text.
        val href = Regex("<a [^>]*href=\"([^\"]*)\"[^>]*>([^<]*)</a>").findAll(html)
            .firstOrNull { it.groupValues[2].trim() == text }?.groupValues?.get(1)
            ?: throw IllegalStateException("The page has no link \"$text\"")
        // Any &amp; in the href is unescaped, and the result is resolved against the page's
        // address.
        val url = URI(address).resolve(href.replace("&amp;", "&")).toString()
        print("-- tap the link \"$text\"")
        if (shadowOf(view).webViewClient?.shouldOverrideUrlLoading(view, request(url, false)) == true) {
            settle(50)
            return
        }
        // When the app does not take the link, it goes into the shadow's history and loads like a
        // page.
        shadowOf(view).pushEntryToHistory(url)
        web(url)
    }

    /** The page's script calls name.method(args) of a JavaScript interface the app added. */
    fun script(call: String, vararg args: Any?) {
        val view = webView() ?: throw IllegalStateException("No web view; the screen shows ${show()}")
        // The split is at the first dot only; a call without a dot makes the destructuring throw.
        val (name, method) = call.split(".", limit = 2)
        val target = shadowOf(view).getJavascriptInterface(name) ?: throw IllegalStateException("The app added no \"$name\" to the page")
        // Takes the first public method with that name and argument count that carries
        // @JavascriptInterface, because only those are reachable from a page.
        val function = target.javaClass.methods.first {
            it.name == method && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        print("-- the page calls $call")
        function.invoke(target, *args)
        settle(50)
    }

    /** The other app that the app started for a result (a file picker, ...) answers. */
    fun reply(resultCode: Int, data: Intent?) {
        // One reply per request: it is cleared before the result goes to the screen that asked.
        val (caller, requestCode) = awaitingReply ?: throw IllegalStateException("No other app was asked for a result")
        awaitingReply = null
        print("-- the other app answers $resultCode ${data?.dataString.orEmpty()}")
        shadowOf(caller).callOnActivityResult(requestCode, resultCode, data)
        settle(50)
    }

    /** The back button. */
    fun back() {
        print("-- back")
        val dialog = ShadowDialog.getLatestDialog()
        // A showing dialog takes the back press before the screen does.
        if (dialog != null && dialog.isShowing) dialog.onBackPressed() else top.onBackPressed()
        settle(50)
    }

    /** Touches the visible rating bar inside the half star that gives it [stars], as a finger does. */
    fun rate(stars: Float) {
        val bar = views().filterIsInstance<RatingBar>().firstOrNull()
            ?: throw IllegalStateException("No rating bar; the screen shows ${show()}")
        print("-- rate $stars")
        // x lies a quarter star to the left of where the wanted value ends, inside the bar's
        // content width. For example, width 500 with no padding, 5 stars and a rating of 3.5 give
        // 500 × 3.25 / 5 = 325.
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (stars - 0.25f) / bar.numStars
        // The down and up events share one time, like an instant tap.
        val time = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, bar.height / 2f, 0))
        }
        settle(50)
    }

    /** The user comes back from the other app the app opened: the screen on top pauses, then shows again. */
    fun comeBack() {
        print("-- back from the other app")
        // The screen passes through stop and restart as well as pause and resume, as leaving for
        // another app and returning does.
        currentController().pause().stop().restart().resume()
        settle(50)
    }

    /**
     * The device turns: each screen over the main one (which handles the change itself) is
     * recreated from its saved state, as Android does.
     */
    fun rotate() {
        print("-- the device turns")
        // MainActivity is not in screens, so it is never recreated here.
        screens.forEach { it.controller.recreate() }
        settle(50)
    }

    /** Android hands the running app a new intent, as when one of its shortcuts is tapped. */
    fun intent(intent: Intent) {
        print("-- the app gets the intent ${intent.action} ${intent.dataString.orEmpty()}".trimEnd())
        main.newIntent(intent)
        settle(50)
    }

    /**
     * The user switches the device's dark mode in its settings and comes back: the screen on top
     * stops, the app gets the new configuration, and the screen starts and resumes again.
     */
    fun night(on: Boolean) {
        print("-- dark mode ${if (on) "on" else "off"}")
        val screen = currentController().pause().stop()
        // The +night or +notnight qualifier changes the application's configuration, and
        // MainActivity then receives it through configurationChange.
        RuntimeEnvironment.setQualifiers(if (on) "+night" else "+notnight")
        // Only MainActivity gets the change directly; the screen on top is only stopped and
        // restarted.
        main.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
        screen.restart().resume()
        settle(50)
    }

    /**
     * Another module of the app sends [topic] with [data] over the bus as a request; its reply is
     * the pending's answer.
     */
    fun bus(topic: String, data: Map<String, Any?>): Pending {
        // The reply comes whenever the request is done, if ever (an opened notice is not answered).
        val pending = Pending(reply = true).apply { listening = { true } }
        // Every reply callback adds an OK answer; a null reply gives the text "null" and a null
        // value.
        SEBus.subscribeWithResponse(BusMessage(topic, data.toMutableMap()), mutableMapOf()) {
            pending.answers.add(Answer("OK", it?.data.toString(), value = it?.data))
        }
        return pending
    }

    /**
     * Another app on the device, signed with its own certificate and running this sign-in module,
     * asks the device's account through AccountManager ([asks]: sso, refresh, token or logout, as
     * the module's option bundles do) for [clientId]: the pending gets the token, or the error.
     * A refresh or SSO sends the app's client credentials under [clientId] as its own.
     */
    fun otherApp(packageName: String, name: String, asks: String, clientId: String): Pending {
        // The other app is installed with a signature made from its own package name, so its
        // signatures differ from the app's.
        install(packageName, Signature(packageName.toByteArray()))
        val manager = AccountManager.get(activity)
        // The device must already hold an account; first throws when there is none.
        val account = manager.accounts.first()
        val options = Bundle().apply {
            putString("KEY_OPTION_SECURITY", "safe")
            // The option is the position of asks in the list plus one, so sso gives 1, refresh 2,
            // token 3 and logout 4; an unknown word gives 0.
            putInt("KEY_OPTION_ACTION", listOf("sso", "refresh", "token", "logout").indexOf(asks) + 1)
            putBoolean("ALLOW_ACTIVITY_LAUNCH", true)
            putString("EXTRA_CLIENT_APP_NAME", name)
            // As the module in that app reads its own package's signatures.
            putStringArrayList("KEY_SIGNATURES", ArrayList(SignatureHelper.getApplicationSignature(packageName, activity)))
            if (asks == "sso" || asks == "refresh") {
                // The app's stored client credentials are reused with ClientId replaced by
                // clientId, so the other app presents them as its own.
                val storage = TokenStorage.fromJsonString(manager.getUserData(account, "KEY_TOKEN_STORAGE"))
                storage.getClientCredentialsJsonString(storage.getFirstStoredClientId())?.let {
                    putString("KEY_OPTIONS_CLIENT_CREDENTIALS", JSONObject(it).put("ClientId", clientId).toString())
                }
            }
        }
        print("-- $name ($packageName) asks the account: $asks for $clientId")
        val pending = Pending(reply = true)
        HostAccountManager.asApp(packageName) {
            manager.getAuthToken(account, clientId, options, top, { future ->
                pending.answers.add(try {
                    Answer("OK", future.result.getString(AccountManager.KEY_AUTHTOKEN))
                } catch (e: Exception) {
                    Answer("ERROR", e.javaClass.simpleName)
                })
            }, Handler(Looper.getMainLooper()))
        }
        return pending
    }

    /** A menu or toolbar item, by its id name. */
    fun menu(idName: String) {
        // An unknown id name gives 0 from getIdentifier.
        val id = top.resources.getIdentifier(idName, "id", top.packageName)
        print("-- menu $idName")
        shadowOf(top).clickMenuItem(id)
        settle(50)
    }

    /** The user answers the permission dialog of the top screen: [grant] or deny what it asks. */
    fun permission(grant: Boolean) {
        // Only a request not yet answered counts, so a second call without a new request throws.
        val request = shadowOf(top).lastRequestedPermission?.takeIf { it !== answeredPermissionRequest }
            ?: throw IllegalStateException("No permission is asked; the screen shows ${show()}")
        answeredPermissionRequest = request
        val permissions = request.requestedPermissions
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The permissions are granted or denied for the app before the screen hears the result, so
        // its own checks agree with the answer.
        if (grant) app.grantPermissions(*permissions) else app.denyPermissions(*permissions)
        print("-- permission ${if (grant) "granted" else "denied"}: ${permissions.joinToString()}")
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result.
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
            // The scan counts as done once the screen finishes, is destroyed, or is covered by
            // another screen.
            if (screen.isFinishing || screen.isDestroyed || top !== screen) return true
            val preview = views(screen.window.decorView).filterIsInstance<CameraPreview>().firstOrNull()
                ?: throw IllegalStateException("No camera preview; the screen shows ${show()}")
            // Until the preview runs, each laid-out TextureView without a surface gets one, so its
            // listener can start the preview.
            if (!preview.isPreviewActive) {
                views(preview).filterIsInstance<TextureView>().filter { it.width > 0 && it.surfaceTexture == null }.forEach {
                    val texture = SurfaceTexture(0)
                    it.setSurfaceTexture(texture)
                    it.surfaceTextureListener?.onSurfaceTextureAvailable(texture, it.width, it.height)
                }
            } else {
                val camera = openedCamera(preview)
                if (camera != null && preview.previewFramingRect != null) {
                    // The frame is built once, when the preview size and framing area are both
                    // known, and is fed to every preview callback after that.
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
        // Reflection reaches the Camera through the instance's declared getCameraManager and then
        // the manager's getCamera; the result is null while no camera instance exists.
        val manager = instance.javaClass.getDeclaredMethod("getCameraManager").apply { isAccessible = true }.invoke(instance)
        return manager.javaClass.getMethod("getCamera").invoke(manager) as Camera?
    }

    /** An NV21 frame of the camera's preview size: white, with the code drawn black inside [area]. */
    private fun frame(text: String, format: BarcodeFormat, size: Camera.Size, area: android.graphics.Rect): ByteArray {
        // The code is asked for at the area's width and at its shorter side as the height, for
        // example 400 by 300 for a 400×300 area.
        val code = MultiFormatWriter().encode(text, format, area.width(), minOf(area.width(), area.height()))
        // The code is centred in the area: a 300-wide code in a 400-wide area starting at 100 gets
        // left 150.
        val left = area.left + (area.width() - code.width) / 2
        val top = area.top + (area.height() - code.height) / 2
        // The NV21 layout has width×height luma bytes of -1 (255, white), then half as many chroma
        // bytes of -128 (the neutral 128). For example, 640×480 gives 307,200 + 153,600 bytes.
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        for (y in 0 until code.height) for (x in 0 until code.width) {
            val fx = left + x
            val fy = top + y
            // Dark modules set luma to 0, and any part that falls outside the frame is dropped.
            if (code[x, y] && fx in 0 until size.width && fy in 0 until size.height) frame[fy * size.width + fx] = 0
        }
        return frame
    }

    companion object {
        /**
         * Trusts the TLS certificates in these PEM files for every HTTPS connection of the run (the
         * JDK's and OkHttp's), as a device with them installed would; stand-in servers make them.
         */
        fun trust(vararg certificates: File) {
            // An empty PKCS12 store is built in memory and filled with one entry per file, named
            // trusted0, trusted1, and so on.
            val store = KeyStore.getInstance("PKCS12")
            store.load(null, null)
            certificates.forEachIndexed { i, file ->
                file.inputStream().use { store.setCertificateEntry("trusted$i", CertificateFactory.getInstance("X.509").generateCertificate(it)) }
            }
            // The store is written to a temp file so the javax.net.ssl properties can name it for
            // code that builds its own default trust.
            val file = File.createTempFile("trusted", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "trusted".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "trusted")
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            // Setting the default context and socket factory as well covers code that takes them
            // directly instead of reading the properties.
            val tls = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
            SSLContext.setDefault(tls)
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        }

        /** Installs [packageName], signed with [signature], as the device has each app it runs. */
        private fun install(packageName: String, signature: Signature) {
            val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
            Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(arrayOf(signature))
            val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            // A package is installed only once; an existing one keeps its info and just gets the
            // new signature.
            if (packages.getInternalMutablePackageInfo(packageName) == null) {
                packages.installPackage(PackageInfo().also { it.packageName = packageName })
            }
            packages.getInternalMutablePackageInfo(packageName).apply {
                @Suppress("DEPRECATION")
                signatures = arrayOf(signature)
                // Both the old signatures field and signingInfo are set, so callers of either API
                // see the same certificate.
                this.signingInfo = signingInfo
            }
        }

        /** The device's web browser, another app, for http and https pages (no Custom Tabs service). */
        private fun installBrowser() {
            // Robolectric would bind any service; the browser has none, so binding fails as on a device.
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
            val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
            install(browser.packageName, Signature("0b0b"))
            // The browser activity is declared with a VIEW filter for http and https, so
            // resolveActivity sends web links outside the app and open records them.
            packages.addActivityIfNotPresent(browser)
            packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
            })
        }

        /** Starts the app as the launcher does: MainActivity through its MAIN/LAUNCHER intent. */
        fun start(): Host {
            // The key store is registered first, so encrypted storage works when the activity is
            // created.
            AndroidKeyStore.install()
            installBrowser()
            // Robolectric has no WebView package; Capacitor checks its version before it builds.
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "120.0.0.0"
            })
            // The device has one back camera, and a speaker that plays any sound given (200 ms).
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
            val context = RuntimeEnvironment.getApplication()
            // The camera has a flash; the app is signed, as every installed app is.
            shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
            // The app itself is signed the same way otherApp signs other packages, from its
            // package name's bytes.
            install(context.packageName, Signature(context.packageName.toByteArray()))
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: throw IllegalStateException("No launcher activity in the manifest")
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(launch.component!!.className) as Class<MainActivity>
            // setup runs create, start, postCreate, resume and visible, and settle then lets 50 ms
            // of startup work run.
            val host = Host(Robolectric.buildActivity(cls, launch).setup())
            host.settle(50)
            return host
        }
    }
}
