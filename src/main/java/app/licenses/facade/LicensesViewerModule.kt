package app.licenses.facade

import android.content.Context
import app.licenses.LicensesViewer
import app.logging.Logger
import app.module.SEModule
import app.module.ModuleMode
import com.se.module.exception.SEModuleInfoException
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.mode.SEModuleMode
import kotlin.jvm.Volatile

/**
 * Construction may throw SEModuleInfoException, which getOrCreate passes on to its caller.
 */
public class LicensesViewerModule @Throws(SEModuleInfoException::class) constructor(
    context: Context,
    name: String,
) : SEModule(
    context = context,
    name = name,
) {
    /**
     * Lateinit service of type [LicensesViewer] that provides various license-related
     * functionalities.
     */
    public lateinit var seLicensesViewerService: LicensesViewer

    /**
     * Destroys the current module instance and sets the `instance` to null.
     */
    public fun destroy() {
        // Deactivates before clearing the instance so the log entry and state change apply to this
        // object. Afterwards LicensesViewerApi sees no instance.
        deactivate("destroy")
        instance = null
    }

    /**
     * Sets the module to its standard mode.
     */
    override fun setStandardMode() {
        activate(SEModuleMode.STANDARD)
    }

    /**
     * Activates the module with the specified mode.
     *
     * @param mode [ModuleMode] The mode to be set for the module.
     */
    override fun activate(mode: ModuleMode) {
        // Logs before the state changes, so the event is recorded even for an already active
        // module.
        Logger.logEvent(
            info.name,
            "Module_activated",
            this,
        )
        this.mode = mode
        // LicensesViewerApi checks this state before every call to the service.
        this.activationState = ActivationState.ACTIVATED
    }

    /**
     * Deactivates the module with a given reason.
     *
     * @param reason The reason for deactivation.
     */
    public fun deactivate(reason: String) {
        Logger.logEvent(
            info.name,
            "Module_deactivated",
            this,
        )
        // Only the state changes. The service stays assigned, so a later activate makes the API
        // usable again.
        this.activationState = ActivationState.DEACTIVATED
    }

    public companion object {
        /**
         * Volatile so that getInstance, which reads without the lock, sees an instance published
         * by another thread.
         */
        @Volatile
        private var instance: LicensesViewerModule? = null

        /**
         * Gets or creates an instance of [LicensesViewerModule].
         *
         * @param context The application context used for initializing the module.
         * @param service An instance of [LicensesViewer] to be used by the module.
         * @return The singleton instance of [LicensesViewerModule].
         */
        @Throws(SEModuleInfoException::class)
        public fun getOrCreate(
            context: Context,
            service: LicensesViewer,
        ): LicensesViewerModule {
            // Fast path: an existing instance is returned without locking, and the service
            // argument is then ignored.
            var module = getInstance()
            if (module == null) {
                synchronized(this) {
                    // Checked again under the lock, so two first callers share one module.
                    module = getInstance() ?: LicensesViewerModule(
                        context = context,
                        name = "selicensesviewer",
                    ).also {
                        // The service is lateinit, so it is set before the module is published and
                        // any API call uses it. getOrCreate does not call activate.
                        it.seLicensesViewerService = service
                        instance = it
                    }
                }
            }
            return module!!
        }

        /**
         * Gets the current instance of [LicensesViewerModule] or null if it doesn't exist.
         *
         * @return The instance of [LicensesViewerModule] or null.
         */
        public fun getInstance(): LicensesViewerModule? = instance
    }
}
