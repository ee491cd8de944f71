/*
 * Robolectric shadow for WebView that keeps every evaluated script, in call order, in a
 * process-wide queue until it is polled.
 */
package com.se.eeo.host

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Robolectric's WebView, which also keeps each script the app runs in a web view (Robolectric's
 * own keeps only the last), for the host to show.
 */
@Implements(WebView::class)
class HostWebView : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // Added only after Robolectric's own handling returns; scripts from every shadowed web
        // view share this one thread-safe queue.
        scripts.add(script)
    }

    companion object {
        /** The scripts run and not yet shown. */
        val scripts = ConcurrentLinkedQueue<String>()
    }
}
