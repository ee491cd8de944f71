/*
 * Runs the forced-update check inside its own short-lived activity and reports the outcome to the
 * caller through a parcelled ResultReceiver. createIntent packs the version threshold, the
 * back-button flag and the receiver into the intent. onCreate unpacks them and hands the
 * registered launcher to MaintenanceFacade.checkUpdate. handleActivityResult turns whatever that
 * launch returns into a bundle and finishes.
 */
package com.se.plugin.semaintenanceinformation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.maintenance.MaintenanceFacade

class ForceUpdateLauncherActivity : AppCompatActivity() {
    companion object {
        /**
         * The callback is wrapped in a ForceUpdateResultReceiver so it can travel as a parcelable
         * extra. It later gets a bundle holding either "shouldUpdate" or "error".
         */
        fun createIntent(activity: Activity, androidStoreMinVersionCode: Int, isBackButtonEnabled: Boolean, callback: (Bundle) -> Unit): Intent {
            return Intent(activity, ForceUpdateLauncherActivity::class.java).apply {
                putExtra("minVersionCode", androidStoreMinVersionCode)
                putExtra("isBackEnabled", isBackButtonEnabled)
                putExtra("resultReceiver", ForceUpdateResultReceiver {
                    callback(it)
                })
            }
        }
    }

    private var resultReceiver: ResultReceiver? = null

    /**
     * Registered in a property initializer so it exists before the activity is started, as
     * registerForActivityResult requires. Launches made by the facade report back here.
     */
    private val activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        handleActivityResult(it)
    }

    private fun handleActivityResult(activityResult: ActivityResult) {
        // Only RESULT_OK yields shouldUpdate=true. Any other code, such as RESULT_CANCELED from a
        // back press, becomes an error.
        if (activityResult.resultCode == RESULT_OK) {
            sendResult(true)
        } else {
            sendError("Error: finished activity with a non-OK result")
        }
        finish()
    }

    // Errors are reported with RESULT_OK as well; the caller reads the "error" key.
    private fun sendError(e: String) {
        resultReceiver?.send(RESULT_OK, Bundle().apply {
            putString("error", e)
        })
    }

    fun sendResult(shouldUpdate: Boolean) {
        resultReceiver?.send(RESULT_OK, Bundle().apply {
            putBoolean("shouldUpdate", shouldUpdate)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras fall back to 0 and false.
        val minVersionCode = intent.getIntExtra("minVersionCode", 0)
        val isBackButtonEnabled = intent.getBooleanExtra("isBackEnabled", false)
        // If this extra is absent, resultReceiver stays null and every send is silently skipped.
        resultReceiver = intent.getParcelableExtra("resultReceiver")
        // A false return means nothing was launched, so report shouldUpdate=false and close now.
        // Otherwise the activity waits for the launcher result; a recreated one waits for the
        // screen it already opened.
        if (savedInstanceState == null && !MaintenanceFacade.checkUpdate(this, minVersionCode, isBackButtonEnabled, activityLauncher)) {
            sendResult(false)
            finish()
        }
    }
}
