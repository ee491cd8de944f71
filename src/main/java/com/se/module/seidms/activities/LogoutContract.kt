/*
 * Activity result contract for logout that builds a ResultManagerActivity logout intent from the
 * stored client credential and an optional tab color.
 */
package com.se.module.seidms.activities

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import input.LogoutInput
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.storage.CredentialStorage

internal class LogoutContract : ActivityResultContract<LogoutInput?, Unit>() {
    override fun createIntent(context: Context, input: LogoutInput?): Intent {
        // Throws before any intent is built when no client credential is stored.
        CredentialStorage.clientCredential ?: throw SEAuthentModuleException("[LogoutContract] null clientCredential")
        return ResultManagerActivity.createLogoutIntent(context, CredentialStorage.clientCredential!!, input?.customTabColor)

    }

    /**
     * The result is discarded, so callers get no sign of success.
     */
    override fun parseResult(resultCode: Int, intent: Intent?) {
    }
}
