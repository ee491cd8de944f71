/*
 * Activity result contract for login that builds a ResultManagerActivity login intent from the
 * stored client credential and turns the returned result into a token Result.
 */
package com.se.module.seidms.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import input.LoginInput
import com.se.module.seidms.exception.LoginCanceledException
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.model.SSOAuthStateToken
import com.se.module.seidms.storage.CredentialStorage

internal class LoginContract : ActivityResultContract<LoginInput?, Result<SSOAuthStateToken>>() {
    override fun createIntent(context: Context, input: LoginInput?): Intent {
        // Fails before any intent is built when no client credential is stored.
        CredentialStorage.clientCredential ?: throw SEAuthentModuleException("[LoginContract] null clientCredential")
        // Tab color and additional parameters are null when no input is given.
        return ResultManagerActivity
            .createLoginIntent(context, CredentialStorage.clientCredential!!, input?.customTabColor, input?.additionalParameters)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Result<SSOAuthStateToken> {
        // Any other code, such as RESULT_CANCELED, becomes LoginCanceledException, and on
        // RESULT_OK the token is read from the intent by SSOAuthStateToken.fromIntent.
        if (resultCode == Activity.RESULT_OK) {
            return SSOAuthStateToken.fromIntent(intent)
        } else {
            return Result.failure(
                LoginCanceledException()
            )
        }
    }
}
