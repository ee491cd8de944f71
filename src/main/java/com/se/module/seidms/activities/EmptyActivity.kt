/*
 * Transparent activity that refreshes the access token with itself as context, posts the outcome
 * to the ResultReceiver from its "resultReceiverExtra" extra, then finishes. Success sends the
 * three token strings, while a failed refresh sends its exception under "seError". Every send uses
 * RESULT_OK, so receivers must tell the outcomes apart by the bundle keys.
 */
package com.se.module.seidms.activities

import android.app.Activity
import android.os.Bundle
import android.os.ResultReceiver
import com.se.module.seidms.AuthentModule
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.eeo.R
import com.se.module.seidms.helpers.SEIDMSLog

class EmptyActivity : Activity() {

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.seidms_Theme_Transparent)
        // When the extra is absent, every send below is skipped by the safe call, but the activity
        // still finishes.
        val resultReceiver = intent.getParcelableExtra<ResultReceiver>("resultReceiverExtra")
        // Without a module the receiver gets the error, and this activity closes.
        val module = AuthentModule.peekInstance() ?: run {
            resultReceiver?.send(Activity.RESULT_OK, Bundle().apply {
                putSerializable("seError", SEAuthentModuleException("Module instance is null"))
            })
            finish()
            return
        }

        // The activity stays open until this callback runs and calls finish.
        module.refreshAccessToken(this) { result ->

            SEIDMSLog.info("Token refreshed through bus event in activity")
            val resultBundle = if (result.isSuccess) {
                Bundle().apply {
                    putString("accessToken", result.getOrNull()?.accessToken)
                    putString("refreshToken", result.getOrNull()?.refreshToken)
                    putString("idToken", result.getOrNull()?.idToken)
                }
            } else {
                Bundle().apply {
                    putSerializable("seError", result.exceptionOrNull())
                }
            }

            resultReceiver?.send(Activity.RESULT_OK, resultBundle)
            finish()
        }
    }

}
