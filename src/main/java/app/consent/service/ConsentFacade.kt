package app.consent.service

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.se.module.seconsent.exceptions.SEConsentException
import com.se.module.seconsent.exceptions.SEInvalidConfigurationNameException
import com.se.module.seconsent.exceptions.SEInvalidIdentityTypeException
import com.se.module.seconsent.exceptions.SEMissingUserIDException
import com.se.module.seconsent.models.ConsentStatus
import com.se.module.seconsent.services.onetrust.DataElements
import com.se.module.semodulemanager.model.ActivationState

/**
 * Entry point for consent operations, delegating to the consent service of the [ConsentModule].
 */
object ConsentFacade {
    /**
     * Emits a failure result because the module is not activated.
     *
     * @param callback Callback receiving the failure result
     */
    private fun notifyDeactivated(callback: (Result<Any?>) -> Unit) {
        // Same failure that updateConsents reports when the module is not activated.
        callback(Result.failure(SEConsentException("Module_deactivated", null)))
    }

    /** Returns the language of the consent module. */
    fun getLanguage(): String = ConsentModule.getLanguage()

    /** Returns the current consent status for [context], or null if not activated. */
    @Throws(SEInvalidIdentityTypeException::class, SEMissingUserIDException::class)
    fun getConsentStatus(context: Context): ConsentStatus? {
        val module = ConsentModule.getInstanceOrNull()
        // A missing module compares as null here, so an uninitialized module and any state other
        // than ACTIVATED both return null.
        if (module?.activationState != ActivationState.ACTIVATED) return null
        return module.getConsentService().getConsentStatus(context)
    }

    /** Returns `true` if consent has been granted for [context]. */
    @Throws(SEInvalidIdentityTypeException::class, SEMissingUserIDException::class)
    fun hasConsent(context: Context): Boolean {
        val module = ConsentModule.getInstanceOrNull()
        // Returns false when not activated, so callers cannot tell an inactive module from missing
        // consent.
        if (module?.activationState != ActivationState.ACTIVATED) return false
        return module.getConsentService().hasMatchingConsent(context)
    }

    /**
     * Fetches the consent status asynchronously and posts the result to [handler].
     *
     * @param context Android context passed to the consent service
     * @param handler Handler used to post status result
     * @param callback Callback receiving the resolved consent status
     */
    fun getConsentStatusAsync(
        context: Context,
        handler: Handler,
        callback: (Result<Any?>) -> Unit,
    ) {
        val module = ConsentModule.getInstanceOrNull()
        if (module?.activationState == ActivationState.ACTIVATED) {
            module.getConsentService().refreshConsent(context, handler, callback)
        } else {
            // Posted through the handler rather than called directly, so the deactivated result
            // never reaches the callback from inside this call.
            handler.post { notifyDeactivated(callback) }
        }
    }

    /** Returns the active consent config name. */
    fun getConfigName(): String? = ConsentModule.getInstanceOrNull()?.getConsentService()?.getConfigName()

    /**
     * Asks the consent service to request consent from [activity].
     *
     * @param activity Activity launching consent UI
     * @param requestCode Request code for the consent activity
     */
    @Throws(SEInvalidIdentityTypeException::class, SEMissingUserIDException::class)
    fun requestConsent(
        activity: Activity,
        requestCode: Int,
    ) {
        val module = ConsentModule.getInstanceOrNull()
        // When the module is not activated, nothing happens and the caller gets no signal.
        if (module?.activationState == ActivationState.ACTIVATED) {
            module.getConsentService().openSettings(activity, requestCode)
        }
    }

    /**
     * Asks the consent service to update the stored consents from [activity].
     *
     * @param activity Activity launching consent UI
     * @param requestCode Request code for the consent activity
     */
    @Throws(SEInvalidIdentityTypeException::class, SEMissingUserIDException::class)
    fun requestUpdate(
        activity: Activity,
        requestCode: Int,
    ) {
        val module = ConsentModule.getInstanceOrNull()
        if (module?.activationState == ActivationState.ACTIVATED) {
            module.getConsentService().openLogin(activity, requestCode)
        }
    }

    /**
     * Submits the selected purposes to the consent service.
     *
     * @param purposes User's selected consent purposes
     * @param context Android context passed to the consent service
     * @param callback Callback receiving the update result
     */
    fun updateConsents(
        purposes: List<*>,
        context: Context,
        callback: (Result<Any?>) -> Unit,
    ) {
        val module = ConsentModule.getInstanceOrNull()
        if (module?.activationState == ActivationState.ACTIVATED) {
            module.getConsentService().updateConsent(purposes, context, callback)
        } else {
            // Unlike getConsentStatusAsync, this failure is delivered synchronously on the
            // caller's thread.
            callback(Result.failure(SEConsentException("Module_deactivated", null)))
        }
    }

    /**
     * Stores additional data for the consent service.
     *
     * @param additionalData Additional metadata for the consent service
     */
    fun setAdditionalData(additionalData: HashMap<DataElements, String>) {
        // No activation check; this is a no-op only when the module has not been initialized.
        ConsentModule.getInstanceOrNull()?.getConsentService()?.setAdditionalData(additionalData)
    }

    /**
     * Stores the active consent config name via the consent service.
     *
     * If the config name changes, shared preferences are cleared to avoid stale consent data.
     *
     * @param context Context used to clear shared preferences when config changes
     * @param configName Consent config name
     */
    @Throws(SEInvalidConfigurationNameException::class)
    fun setConfigName(
        context: Context,
        configName: String,
    ) {
        val module = ConsentModule.getInstanceOrNull()
        // With no module, current is null, so any name counts as a change and preferences are
        // cleared.
        val current = module?.getConsentService()?.getConfigName()
        // Exact string comparison; preferences are cleared before the new name is applied.
        if (current != configName) {
            ConsentStorage(context).clearPreferences()
        }
        // Skipped when the module is missing, even though preferences were already cleared above.
        module?.getConsentService()?.selectConfiguration(configName)
    }

    /**
     * Sets the language for the consent module.
     *
     * @param language Language code
     */
    fun setLanguage(language: String) {
        ConsentModule.setLanguage(language)
    }

    @Throws(SEInvalidIdentityTypeException::class, SEMissingUserIDException::class)
    fun setUserId(
        userId: String?,
        context: Context,
    ) {
        // No activation check, unlike requestConsent and requestUpdate.
        ConsentModule.getInstanceOrNull()?.getConsentService()?.initializeUserId(userId, context)
    }
}
