/*
 * Forwards a received bundle to a callback that is assigned after construction, using an empty
 * bundle when none is sent.
 */
package com.se.plugin.semaintenanceinformation

import android.os.Bundle
import android.os.ResultReceiver

class PlannedDecommissionResultReceiver protected constructor() : ResultReceiver(null) {

    /**
     * Must be assigned before any result arrives, because reading an unset lateinit property
     * throws.
     */
    lateinit var callback: (Bundle) -> Unit

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        callback(resultData ?: Bundle())
    }
}
