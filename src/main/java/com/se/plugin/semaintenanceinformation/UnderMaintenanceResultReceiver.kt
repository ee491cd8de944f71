/*
 * Adapts ResultReceiver to a lambda, passing an empty Bundle when a result carries none.
 */
package com.se.plugin.semaintenanceinformation

import android.os.Bundle
import android.os.ResultReceiver

class UnderMaintenanceResultReceiver(var receiver: (Bundle) -> Unit): ResultReceiver(null) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
      receiver(resultData ?: Bundle())
    }
}
