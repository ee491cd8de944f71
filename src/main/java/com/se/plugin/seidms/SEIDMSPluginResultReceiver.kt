/*
 * Adapts a Bundle callback into a ResultReceiver, invoking it with every result and substituting
 * an empty Bundle for null.
 */
package com.se.plugin.seidms

import android.os.Bundle
import android.os.ResultReceiver

/**
 * With a null Handler, the callback runs on whichever thread delivers send, not the main thread.
 */
class SEIDMSPluginResultReceiver(private var receiver: ((Bundle) -> Unit)) : ResultReceiver(null) {
    public override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        receiver(resultData ?: Bundle())
    }
}
