/*
 * Adapts a Kotlin callback to ResultReceiver, forwarding each result's bundle.
 */
package com.se.module.sebarcode.activities.receiver

import android.os.Bundle
import android.os.ResultReceiver

class SEBarcodeResultReceiver(private var receiver: (result: Bundle) -> Unit): ResultReceiver(null) {

	override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
		// A null bundle becomes an empty Bundle for the callback.
		val resultBundle = resultData ?: Bundle()
		receiver.invoke(resultBundle)
	}
}
