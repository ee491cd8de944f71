package app.consent.service

import app.module.ModuleMode
import consentapi.ConsentPreferences
import android.content.Context
import android.content.Intent
import com.se.module.exception.SEModuleInfoException
import com.se.module.seconsent.exceptions.SEConsentException
import com.se.module.seconsent.helpers.TokenHelper
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.mode.SEModuleMode
import app.logging.Logger
import app.module.SEModule

/** SE consent module for Android. */
class ConsentModule @Throws(SEModuleInfoException::class) private constructor(
    context: Context,
    moduleName: String,
) : SEModule(context, moduleName) {
    /**
     * Assigned by initialize right after construction; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var seConsentService: ConsentPreferences

    /**
     * Deactivates the module, transitioning state to DEACTIVATED.
     *
     * @param reason The message describing why the module was deactivated
     */
    fun deactivate(reason: String) {
        Logger.log(info.name, "Module_deactivated", this)
        activationState = ActivationState.DEACTIVATED
    }

    fun reset() {
        setLanguage("")
        updateAccessToken(null)
        privacyNoticeEnabled = false
        // Clearing the instance makes the next initialize call build a new module with the service
        // passed then.
        instance = null
    }

    /**
     * Returns the consent service for this module instance.
     *
     * @return [ConsentPreferences] instance
     */
    fun getConsentService(): ConsentPreferences = seConsentService

    /**
     * Activates the module in [SEModuleMode.STANDARD] mode.
     */
    fun activate() {
        activate(SEModuleMode.STANDARD)
    }

    /**
     * Stores the provided mode and activates the module without additional preparation.
     *
     * @param mode Operational mode to use
     */
    override fun activate(mode: ModuleMode) {
        Logger.log(info.name, "Module_activated", this)
        this.mode = mode
        activationState = ActivationState.ACTIVATED
    }

    companion object {
        /**
         * Volatile so the unlocked read in initialize sees an instance published by another
         * thread.
         */
        @Volatile private var instance: ConsentModule? = null
        private var accessToken: String? = null
        private var privacyNoticeEnabled = false

        /**
         * Initializes the consent module instance and attaches the consent service.
         *
         * @param context Context used for module initialization
         * @param consentService Consent service used for operations
         * @return Initialized module instance
         */
        @Throws(SEModuleInfoException::class)
        fun initialize(
            context: Context,
            consentService: ConsentPreferences,
        ): ConsentModule {
            // When an instance already exists, it is returned as is and the consentService
            // argument is ignored.
            var result = getInstanceOrNull()
            if (result == null) {
                synchronized(this) {
                    // Checked again under the lock, so two first callers share one module.
                    result = getInstanceOrNull() ?:
                        ConsentModule(
                            context = context,
                            moduleName = "seconsent",
                        ).also {
                            // The service is attached before the instance is published, so a
                            // reader outside the lock never sees a module without one.
                            it.seConsentService = consentService
                            instance = it
                        }
                }
            }
            return result!!
        }

        /** Returns a resolved authentication token. */
        fun getToken(): String? = TokenHelper.resolveToken(requireInstance().context, getAccessToken())

        fun isPrivacyNoticeEnabled() = privacyNoticeEnabled

        fun getAccessToken(): String? = accessToken

        fun getInstanceOrNull(): ConsentModule? = instance

        /**
         * Returns the consent module instance.
         *
         * @throws SEConsentException if the module has not been initialized
         * @return Consent module instance
         */
        fun requireInstance(): ConsentModule = getInstanceOrNull() ?: throw SEConsentException("Module instance is null", null)

        /**
         * Returns the configured language for this module instance.
         *
         * Delegates to [getLanguage] from the parent [SEModule].
         *
         * @return The configured language
         */
        fun getLanguage(): String = requireInstance().getLanguage()

        fun setAccessToken(token: String?) {
            accessToken = token
        }

        fun updateAccessToken(token: String?) {
            setAccessToken(token)
        }

        fun setPrivacyNoticeEnabled(enabled: Boolean) {
            privacyNoticeEnabled = enabled
        }

        /**
         * Throws SEConsentException when the module has not been initialized.
         */
        fun setLanguage(value: String) = requireInstance().setLanguage(value)

        /**
         * Restarts the application to force a refresh of the module state.
         *
         * @param context Android context to trigger the restart
         */
        fun restartApp(context: Context) {
            val packageManager = context.packageManager
            // Launch intent for this app's own package; the !! below throws if the package
            // declares no launcher activity.
            val intent = packageManager.getLaunchIntentForPackage(context.packageName)
            val componentName = intent!!.getComponent()
            // makeRestartActivityTask clears the existing task so the launcher activity becomes
            // its root.
            val mainIntent = Intent.makeRestartActivityTask(componentName)
            context.startActivity(mainIntent)
            // Ends the process so the started activity comes up in a fresh process with companion
            // state reset.
            Runtime.getRuntime().exit(0)
        }
    }
}
