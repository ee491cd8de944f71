/*
 * Adapts ResultReceiver to a lambda: each result's bundle goes to receiver, and the result code is
 * dropped.
 */
package com.se.module.seidms.activities

import android.os.Bundle
import android.os.ResultReceiver

class AuthResultReceiver(var receiver: (Bundle?) -> Unit) : ResultReceiver(null) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        receiver(resultData)
    }
}
