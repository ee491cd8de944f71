/*
 * Holds one process-wide manager, created lazily with double-checked locking on the companion, and
 * a map of registered modules keyed by their info name. Registering marks an unregistered module
 * as registered and stores it.
 */
package app.module

import android.content.Context
import com.se.module.exception.SEModuleInfoException
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.RegisterState

class SEModuleManager @Throws( SEModuleInfoException::class ) private constructor( context: Context, name: String ) : SEModule( context, name ) {

	/**
	 * All registered modules
	 * ModuleName-ModuleInstance
	 */
	val registeredModules = HashMap<String, SEModule>()

	init {
		registerState = RegisterState.UNREGISTERED
		setStandardMode()
		/** automatically register module */
		registerModule( this )
	}

	companion object {
		@Volatile
		private var instance: SEModuleManager? = null

		@Throws( SEModuleInfoException::class )
		fun getOrCreate( context: Context ): SEModuleManager {
			if( null == instance )
				synchronized( this ) {
					if( null == instance )
						instance = SEModuleManager( context, "semodulemanager" )
				}
			return instance as SEModuleManager
		}
	}

	override fun activate( mode: ModuleMode ) {
		super.activationState = ActivationState.ACTIVATED
		super.mode = mode
	}

	/**
	 * Register SE Module
	 * @param seModule [SEModule]
	 */
	fun registerModule( seModule: SEModule ): RegisterState
	{
		// Only the first registration stores the module; a repeat call just returns REGISTERED,
		// and a different module with the same info name replaces the earlier map entry.
		if( seModule.registerState == RegisterState.UNREGISTERED ) {
			seModule.registerState = RegisterState.REGISTERED
			registeredModules[seModule.info.name] = seModule
		}
		return seModule.registerState
	}
}
