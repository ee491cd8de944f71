/*
 * Adapts a Kotlin lambda to a ResultReceiver, ignoring the result code and replacing a null bundle
 * with an empty one.
 */
package com.se.plugin.semaintenanceinformation

import android.os.Bundle
import android.os.ResultReceiver

/**
 * With a null handler, onReceiveResult runs on whatever thread delivers the result, not
 * necessarily the main thread.
 */
class ForceUpdateResultReceiver(val callback: (Bundle) -> Unit): ResultReceiver(null) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        callback(resultData ?: Bundle())
    }
}
