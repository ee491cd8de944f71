package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

/**
 * The caller's Intent is launched unchanged, and the raw result code and data are returned for the
 * caller to read.
 */
class OpenDocumentContract : ActivityResultContract<Intent, ActivityResult>() {

    companion object {}

    override fun createIntent(context: Context, input: Intent) = input

    override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)

}
