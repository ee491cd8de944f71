/*
 * Contract of the consent module. Network-bound work reports back through callbacks that wrap
 * Kotlin Result, so failures arrive as Result.failure rather than as exceptions. The two screen
 * openers take a request code from the caller.
 */
package consentapi

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.se.module.seconsent.models.ConsentStatus
import com.se.module.seconsent.services.onetrust.DataElements

/**
 * Consent service of the consent module: user, configuration, stored and remote consent, screens.
 */
interface ConsentPreferences {
    fun initializeUserId(sourceUserId: String?, context: Context)

    fun openSettings(activity: Activity, requestCode: Int)

    fun openLogin(activity: Activity, requestCode: Int)

    fun hasMatchingConsent(context: Context): Boolean

    fun selectConfiguration(configName: String)

    /**
     * May return null, so callers must handle the case where no status is returned.
     */
    fun getConsentStatus(context: Context): ConsentStatus?

    fun setAdditionalData(additionalData: HashMap<DataElements, String>)

    /**
     * The callback receives either the refreshed status or the failure that stopped it.
     */
    fun refreshConsent(context: Context, handler: Handler, callback: (Result<ConsentStatus>) -> Unit)

    fun getConfigName(): String

    /**
     * purposes is an untyped list, so its element type is left to the implementation; the callback
     * gets a Boolean or a failure.
     */
    fun updateConsent(purposes: List<*>, context: Context, callback: (Result<Boolean>) -> Unit)
}
