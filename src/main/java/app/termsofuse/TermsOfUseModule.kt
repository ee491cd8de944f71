package app.termsofuse

import app.module.ModuleMode
import android.content.Context
import app.logging.Logger
import app.module.SEModule
import com.se.module.exception.SEModuleInfoException
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.mode.SEModuleMode
import services.SeTermsService

/**
 * The `TermsOfUseModule` class is responsible for managing and presenting Terms of Use information.
 * It extends the `SEModule` class.
 * The class follows a singleton pattern to ensure only one instance is active at any time.
 *
 * @param context The Android Context.
 * @param name The name of the module.
 * @throws SEModuleInfoException If there's an error with module information retrieval.
 */
class TermsOfUseModule @Throws(SEModuleInfoException::class)
/**
 * The constructor is private, so instances come only from create.
 */
private constructor(context: Context, name: String) : SEModule(context, name) {

    /**
     * Service that handles the terms of use operations.
     */
    lateinit var seTermsService: SeTermsService

    /**
     * Configuration containing settings used by the terms of use module.
     */
    lateinit var config: SETermsOfUseConfiguration

    /**
     * Activates the module in standard mode.
     */
    override fun setStandardMode() {
        // Standard mode goes through activate, so it also marks the module ACTIVATED.
        activate(SEModuleMode.STANDARD)
    }

    public override fun activate(mode: ModuleMode) {
        this.mode = mode
        // TermsOfUseFacade.isActive checks this state, so facade calls start delegating to the
        // service after this.
        activationState = ActivationState.ACTIVATED
        Logger.info("setermsofuse", "Module_activated", this)
    }

    /**
     * Deactivates the module, sets the activation state to DEACTIVATED, and logs the deactivation.
     *
     * @param reason The reason for deactivating the module.
     */
    fun deactivate(reason: String) {
        // After this, facade getters return null, showTerms only logs, and accept fails its
        // callback with Module_deactivated.
        activationState = ActivationState.DEACTIVATED
        Logger.info("setermsofuse", "Module_deactivated", this)
    }

    /**
     * Clears the singleton instance of the module.
     */
    fun clearInstance() {
        // This drops the companion reference without changing the activation state. The next
        // create builds a fresh module, and until then the facade treats the module as inactive.
        seModule = null
    }

    companion object {

        /**
         * Singleton instance of the TermsOfUseModule.
         */
        @Volatile
        private var seModule: TermsOfUseModule? = null

        /**
         * Factory method to create or retrieve the singleton instance of the TermsOfUseModule; either
         * way the instance takes the given service and configuration.
         *
         * @param context The Android Context, used to initialize the module.
         * @param termsService The service handling terms of use operations.
         * @param configuration The configuration settings for the module.
         * @return The singleton instance of the TermsOfUseModule.
         * @throws SEModuleInfoException If there's an error retrieving modules' configuration.
         */
        @Throws(SEModuleInfoException::class)
        fun create(context: Context, termsService: SeTermsService, configuration: SETermsOfUseConfiguration): TermsOfUseModule {
            // An existing instance is reused without taking the lock. Otherwise a new module is
            // built under the companion's lock.
            val module = getInstance() ?: synchronized(this) {
                val seModule = getInstance() ?: TermsOfUseModule(context, "setermsofuse")
                this.seModule = seModule
                seModule
            }
            module.seTermsService = termsService
            module.config = configuration
            return module
        }

        /**
         * Gets the singleton instance of the TermsOfUseModule.
         *
         * @return The instance, or null if it hasn't been created.
         */
        fun getInstance(): TermsOfUseModule? {
            // The field is volatile, so a read here sees the latest assignment from any thread. It
            // is null before create or after clearInstance.
            return seModule
        }
    }
}
