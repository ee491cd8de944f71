package app.maintenance

import android.content.Context
import app.logging.Logger
import app.maintenance.config.MaintenanceConfiguration
import app.module.ModuleMode
import app.module.SEModule
import com.se.module.exception.SEModuleInfoException
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.mode.SEModuleMode

/**
 * The constructor is private; instances come only from getOrCreate, which publishes the one held
 * in instance.
 */
class SeMaintenanceModule @Throws(SEModuleInfoException::class) private constructor(context: Context, name: String) : SEModule(context, name)
{
    lateinit var seMaintenanceInformationService: MaintenanceInformationService
    lateinit var config: MaintenanceConfiguration

    /**
     * Standard mode goes through activate, so it also marks the module ACTIVATED.
     */
    override fun setStandardMode()
    {
        activate(SEModuleMode.STANDARD)
    }

    /**
     * Activates the module
     * @param mode mode to activate the module in
     */
    override fun activate(mode: ModuleMode)
    {
        Logger.log(info.name, "Module_activated", this)
        this.mode = mode
        activationState = ActivationState.ACTIVATED
    }

    /**
     * Deactivates the module
     * @param reason reason for deactivating the module
     */
    fun deactivate(reason: String)
    {
        Logger.log(info.name, "Module_deactivated", this)
        activationState = ActivationState.DEACTIVATED
    }

    /**
     * The state is set to DEACTIVATED before instance is cleared. After this the facade sees no
     * instance and forwards nothing.
     */
    fun destroy()
    {
        deactivate("destroy")
        instance = null
    }

    companion object
    {
        @Volatile
        var instance: SeMaintenanceModule? = null
            private set

        /**
         * Returns the instance of this class, creating it with the given service and configuration if there is none yet.
         * @return Instance of this class
         */
        @Throws(SEModuleInfoException::class)
        fun getOrCreate(context: Context, service: MaintenanceInformationService, configuration: MaintenanceConfiguration): SeMaintenanceModule
        {
            return instance ?: synchronized(this) {
                val result = SeMaintenanceModule(context, "semaintenanceinformation")
                instance = result
                instance!!.seMaintenanceInformationService = service
                instance!!.config = configuration
                result
            }
        }
    }
}
