/*
 * Resolves the Android account type string for a deployment environment, read from string
 * resources. The no-argument form takes the environment from the stored client credential and
 * otherwise assumes production. It then delegates to the explicit-environment form.
 */
package com.se.module.seidms.accountmanager

import android.content.res.Resources
import com.se.eeo.R
import com.se.module.seidms.Environments
import com.se.module.seidms.storage.CredentialStorage

object AccountTypes {
    /**
     * Reads CredentialStorage.clientCredential on every call, so the result follows whatever
     * credential is stored at that moment.
     */
    fun getAccountType(res: Resources): String {
        val baseCredentials = CredentialStorage.clientCredential
        // Without stored credentials the production account type is used
        var environment = Environments.ENV_PROD
        if (baseCredentials != null) {
            environment = baseCredentials.environment
        }
        return getAccountType(environment, res);
    }

    fun getAccountType(environment: Int, res: Resources): String {
        // Any environment value outside the four named constants falls back to the same string as
        // ENV_DEV.
        val accountType = when(environment) {
            Environments.ENV_DEV -> res.getString(R.string.seidms_account_type_sit)
            Environments.ENV_UAT -> res.getString(R.string.seidms_account_type_uat)
            Environments.ENV_PREPROD -> res.getString(R.string.seidms_account_type_ppr)
            Environments.ENV_PROD -> res.getString(R.string.seidms_account_type)
            else -> res.getString(R.string.seidms_account_type_sit)
        }
        return accountType;
    }
}
