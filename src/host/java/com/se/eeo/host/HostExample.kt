/*
 * Drives the app from a JSON script and prints what happens. The run reads the steps file and
 * optionally trusts certificate files, then starts `Host`. For each step it does the one thing the
 * step's first matching key names. Requests that answer later go into `waiting`, and after every
 * step each waiting request is drained until it is done or goes quiet; one that is not yet done
 * stays in the list for the following steps.
 */
package com.se.eeo.host

import android.content.Intent
import android.net.Uri
import com.getcapacitor.JSObject
import com.google.zxing.BarcodeFormat
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: runs the app under Robolectric and plays the calls file given as -Dcalls=FILE, a JSON
 * array of steps:
 *   {"call": "Service.action", "args": [...]}       a Cordova plugin call, as cordova.exec makes it
 *   {"capacitor": "Plugin.method", "options": {}}   a Capacitor plugin call
 *   {"tap": "text"}, {"type": "hint", "text": "value"}, {"menu": "id name"}, {"back": true},
 *   {"scroll": true}
 *                                                   the user, on the screen the app shows
 *   {"rate": stars}                                 the user, on the screen the app shows
 *   {"comeBack": true}                              the user, back from another app the app opened
 *   {"standin": "Class.method", "args": [...]}      the user (or device) on a stand-in's side: a
 *                                                   static method, each argument as text
 *   {"permission": "grant" or "deny"}              the user, on the screen the app shows
 *   {"camera": "text", "format": "QR_CODE"}         the camera sees a code made from the text
 *   {"browse": true}                                the browser loads the page the app sent it
 *   {"web": true}, {"link": "text"}                 the web view on the screen loads its page; a
 *                                                   link of the page is tapped
 *   {"script": "Name.method", "args": [...]}        the page's script calls the app's JS interface
 *   {"toggle": "text"}                              the user flips the switch in the row showing text
 *   {"intent": {"action": "...", "data": "..."}}    Android hands the running app a new intent
 *   {"night": true or false}                        the user switches the device's dark mode
 *   {"rotate": true}                                the device turns: the app's screens are recreated
 *   {"bus": "topic", "data": {}}                    another module sends a request over the bus; a
 *                                                   value {"enum": "EnumClass", "name": "CONSTANT"}
 *                                                   is that enum constant
 *   {"otherApp": "package", "name": "App name", "asks": "token", "clientId": "id"}
 *                                                   another app asks the account (sso, refresh,
 *                                                   token or logout)
 *   {"wait": millis}                                time for calls that answer later
 * -Dtrust=FILE[,FILE] trusts the certificates of the stand-in servers the calls point at.
 * It prints each call, each answer, each screen the app opens and what it shows, and each script
 * the app runs in its page.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        // If `calls` is unset or empty, the path defaults to examples/calls.json.
        val file = System.getProperty("calls").orEmpty().ifEmpty { "examples/calls.json" }
        val steps = JSONArray(File(file).readText())
        // A comma-separated list in which blank entries are dropped, so an empty property trusts
        // nothing.
        System.getProperty("trust").orEmpty().split(",").filter { it.isNotBlank() }.let { files ->
            if (files.isNotEmpty()) Host.trust(*files.map { File(it) }.toTypedArray())
        }
        val host = Host.start()
        host.printer = { println(it) }
        println("== started ${host.activity.javaClass.simpleName}")
        host.show().forEach { println("   $it") }
        // The scripts the app ran in its page while it started.
        host.settle(0)
        // Pairs of a printed label and its pending request, carried across steps until each is
        // done.
        val waiting = mutableListOf<Pair<String, Host.Pending>>()
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            // The checks run in this order, so a step holding several keys does only the first:
            // {"tap": "OK", "wait": 100} only taps.
            when {
                step.has("call") -> {
                    // Split at the first dot only: "A.b.c" gives service "A" and action "b.c". A
                    // name without a dot fails here.
                    val (service, action) = step.getString("call").split(".", limit = 2)
                    val args = step.optJSONArray("args") ?: JSONArray()
                    println(">> ${step.getString("call")} $args")
                    waiting += step.getString("call") to host.cordova(service, action, args)
                }
                step.has("capacitor") -> {
                    val (plugin, method) = step.getString("capacitor").split(".", limit = 2)
                    val options = step.optJSONObject("options") ?: JSONObject()
                    println(">> ${step.getString("capacitor")} $options")
                    waiting += step.getString("capacitor") to host.capacitor(plugin, method, JSObject.fromJSONObject(options))
                }
                step.has("bus") -> {
                    val data = step.optJSONObject("data") ?: JSONObject()
                    println(">> bus ${step.getString("bus")} $data")
                    // `value` turns the JSON into maps, lists and enum constants before it goes on
                    // the bus.
                    waiting += "bus ${step.getString("bus")}" to host.bus(step.getString("bus"), @Suppress("UNCHECKED_CAST") (value(data) as Map<String, Any?>))
                }
                // Printed under the app's name, not its package.
                step.has("otherApp") -> waiting += step.getString("name") to
                    host.otherApp(step.getString("otherApp"), step.getString("name"), step.getString("asks"), step.getString("clientId"))
                step.has("intent") -> {
                    val intent = step.getJSONObject("intent")
                    // The action defaults to VIEW, and missing or empty data sets no Uri.
                    host.intent(Intent(intent.optString("action", Intent.ACTION_VIEW)).setData(intent.optString("data").takeIf { it.isNotEmpty() }?.let(Uri::parse)))
                }
                step.has("night") -> host.night(step.getBoolean("night"))
                step.has("rotate") -> host.rotate()
                step.has("toggle") -> host.toggle(step.getString("toggle"))
                step.has("tap") -> host.click(step.getString("tap"))
                step.has("type") -> host.type(step.getString("type"), step.getString("text"))
                step.has("menu") -> host.menu(step.getString("menu"))
                step.has("back") -> host.back()
                step.has("scroll") -> host.scroll()
                // Any value other than "grant" denies.
                step.has("permission") -> host.permission(step.getString("permission") == "grant")
                // The format defaults to QR_CODE; a name that isn't a BarcodeFormat constant
                // throws.
                step.has("camera") -> host.camera(step.getString("camera"), BarcodeFormat.valueOf(step.optString("format", "QR_CODE")))
                // Waits up to the step's "timeout", 10000 ms by default.
                step.has("browse") -> host.browse(step.optLong("timeout", 10_000))
                step.has("web") -> host.web()
                step.has("link") -> host.link(step.getString("link"))
                step.has("script") -> {
                    val args = step.optJSONArray("args") ?: JSONArray()
                    // Arguments are passed as their JSON values: numbers, strings, JSONObject or
                    // JSONArray.
                    host.script(step.getString("script"), *(0 until args.length()).map { args.get(it) }.toTypedArray())
                }
                step.has("wait") -> host.settle(step.getLong("wait"))
                // Stars may be fractional, for example 3.5.
                step.has("rate") -> host.rate(step.getDouble("rate").toFloat())
                step.has("comeBack") -> host.comeBack()
                step.has("standin") -> {
                    val name = step.getString("standin")
                    val args = step.optJSONArray("args") ?: JSONArray()
                    // Prints only the class and method, so "a.b.Pay.done" prints "Pay.done".
                    println("-- ${name.split('.').takeLast(2).joinToString(".")} $args")
                    // Picks the first public method with that name and argument count and invokes
                    // it with a null receiver, so it must be static. Each argument is passed as
                    // text, so 3 becomes "3".
                    Class.forName(name.substringBeforeLast('.')).methods
                        .first { it.name == name.substringAfterLast('.') && it.parameterCount == args.length() }
                        .invoke(null, *Array(args.length()) { args.get(it).toString() })
                    // A short settle so that whatever the call triggers gets printed.
                    host.settle(50)
                }
            }
            for ((name, pending) in waiting) {
                while (!pending.done) {
                    // A listener's answers come when something happens: it holds no step up.
                    val millis = if (pending.listening()) 20L else if (pending.received.isEmpty()) 3000L else 100L
                    // A null answer ends the wait for this request, which stays pending for later
                    // steps.
                    val answer = host.await(pending, step.optLong("timeout", millis)) ?: break
                    // A successful reply prints only its message; anything else prints the whole
                    // answer.
                    println("<< $name: ${if (pending.reply && answer.ok) answer.message else answer}")
                }
            }
            // Only finished requests leave, so answers still due are collected after later steps.
            waiting.removeAll { it.second.done }
        }
    }

    /** A JSON value as the app's Kotlin code takes it: maps, lists, and {"enum", "name"} constants. */
    private fun value(json: Any?): Any? = when {
        // The first constant whose name matches; a missing name throws.
        json is JSONObject && json.has("enum") ->
            Class.forName(json.getString("enum")).enumConstants.first { (it as Enum<*>).name == json.getString("name") }
        // Keys keep their JSON order, and each value is converted recursively.
        json is JSONObject -> json.keys().asSequence().associateWith { value(json.get(it)) }
        json is JSONArray -> (0 until json.length()).map { value(json.get(it)) }
        // JSON null becomes Kotlin null instead of the JSONObject.NULL marker.
        json == JSONObject.NULL -> null
        else -> json
    }
}
