/*
 * Bridges a caller and the maintenance screen through an intermediate activity. createIntent packs
 * the screen options and a ResultReceiver that wraps the caller's callback. onCreate unpacks them
 * and opens the screen through MaintenanceFacade with the launcher. handleResult turns the
 * returned ActivityResult into a Bundle that holds either DID_PROCEED or ERROR, sends it to the
 * receiver and finishes the activity.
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

class UnderMaintenanceLauncherActivity : AppCompatActivity() {
  /**
   * Registered in a field initializer, which runs before onCreate; the Activity Result API
   * requires registration before the activity is started.
   */
  private val launcher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      handleResult(it)
    }

  private var resultReceiver: ResultReceiver? = null

  private fun handleResult(result: ActivityResult) {
    if (result.resultCode == RESULT_OK) {
      // didProceed is null only when the result carries no data Intent.
      val didProceed = result.data?.getBooleanExtra(DID_PROCEED, false)
      if (didProceed != null) {
        sendDidProceed(didProceed)
      } else {
        sendError("Internal Error: Missing DID_PROCEED extra")
      }
    } else {
      sendError("Error: finished activity with a non-OK result")
    }
    finish()
  }

  private fun sendDidProceed(didProceed: Boolean) {
    // Both outcomes are sent with RESULT_OK, so the receiver tells them apart by the Bundle key,
    // DID_PROCEED or ERROR.
    resultReceiver?.send(Activity.RESULT_OK, Bundle().apply { putBoolean(DID_PROCEED, didProceed) })
  }

  private fun sendError(error: String) {
    resultReceiver?.send(Activity.RESULT_OK, Bundle().apply { putString(ERROR, error) })
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val allowToProceed = intent.getBooleanExtra(ALLOW_TO_PROCEED, false)
    val isBackEnabled = intent.getBooleanExtra(IS_BACK_ENABLED, false)
    // Stays null if the caller omitted the extra, and then the send calls do nothing.
    resultReceiver = intent.getParcelableExtra(RESULT_RECEIVER)
    // A recreated activity waits for the screen it already opened.
    if (savedInstanceState == null) MaintenanceFacade.showMaintenanceScreen(
      this,
      isBackEnabled,
      allowToProceed,
      launcher
    )
  }

  companion object {
    const val IS_BACK_ENABLED: String = "isBackEnabled"
    const val ALLOW_TO_PROCEED: String = "allowToProceed"
    const val RESULT_RECEIVER: String = "resultReceiver"
    const val DID_PROCEED: String = "didProceed"
    const val ERROR: String = "error"

    fun createIntent(
      activity: Activity,
      isBackEnabled: Boolean,
      allowToProceed: Boolean,
      onResult: (Bundle) -> Unit,
    ) = Intent(activity, UnderMaintenanceLauncherActivity::class.java)
      .apply {
        putExtra(ALLOW_TO_PROCEED, allowToProceed)
        putExtra(IS_BACK_ENABLED, isBackEnabled)
        putExtra(RESULT_RECEIVER, UnderMaintenanceResultReceiver { onResult(it) })
      }
  }
}
