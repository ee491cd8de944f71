/*
 * Base for a module that, on construction, loads its info by name and registers itself with the
 * single manager instance. It then tracks its register state, activation state and mode. It also
 * keeps its bus subscriptions in a map under keys the caller chooses, so they can be dropped by
 * key later. Country and language are not cached; each read resolves them again through a chain of
 * fallbacks.
 */
package app.module

import android.content.Context
import app.bus.BusListener
import app.bus.RequestHandler
import com.se.module.exception.SEModuleInfoException
import com.se.module.semodulemanager.bus.SEBus
import com.se.module.semodulemanager.bus.Subscription
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.RegisterState
import com.se.module.semodulemanager.model.mode.SEModuleMode
import com.se.module.semodulemanager.parser.model.SEModuleInfo
import moduleinfo.ModuleInfoReader
import app.securestore.SecurePrefs
import java.util.Locale

/**
 * SEModule
 */
abstract class SEModule @Throws( SEModuleInfoException::class ) constructor( context: Context, name: String ) {

	val context = context
	open val subscriptions = mutableMapOf<String, Subscription>()
	val name = name
	var registerState = RegisterState.UNREGISTERED
	var activationState = ActivationState.DEACTIVATED
	var mode: ModuleMode = SEModuleMode.STANDARD
	val info: SEModuleInfo = ModuleInfoReader.loadModuleInfo( context, name )
	private var language = ""
	private var country = ""

	val currentCountry: String
		get() = getCountry()

	val currentLanguage: String
		get() = getLanguage()

	/**
	 * Runs after the property initializers above, so info is already loaded when the manager keys
	 * this module by info.name; subclass properties are not yet initialized at this point.
	 */
	init {
		register( context, this )
	}

	open fun setStandardMode()
	{
		activate( SEModuleMode.STANDARD )
	}

	open fun activate( mode: ModuleMode )
	{
		activationState = ActivationState.ACTIVATED
		this.mode = mode
	}

	fun getCountry(): String {
		// A non-blank in-memory value wins, else a non-blank stored preference, else the device
		// locale; a stored value of null or blank both end at Locale.getDefault().country.
		return this.country.ifBlank {
			SecurePrefs.getString( context, "settings_preferences", "secountry", "" )?.ifBlank {
				Locale.getDefault().country
			} ?: Locale.getDefault().country
		}
	}

	fun getLanguage(): String {
		return this.language.ifBlank {
			SecurePrefs.getString( context, "settings_preferences", "selanguage", "" )?.ifBlank {
				Locale.getDefault().language
			} ?: Locale.getDefault().language
		}
	}

	fun setLanguage( value: String )
	{
		language = value
	}

	@Throws( SEModuleInfoException::class )
	fun register( context: Context, seModule: SEModule )
	{
		// The manager is itself an SEModule; without this return its own construction would call
		// getOrCreate while the instance is still null and recurse into building another manager.
		if( this is SEModuleManager ) return
		SEModuleManager.getOrCreate( context ).registerModule( seModule )
	}

	/** subscribe topic with handler */
	fun subscribe( messageTopic: String, subscriptionKey: String, messageHandler: BusListener )
	{
		val subscription = SEBus.subscribe( messageTopic, messageHandler )
		subscriptions[subscriptionKey] = subscription
	}

	fun subscribeRequest( messageTopic: String, subscriptionKey: String, requestHandler: RequestHandler )
	{
		val subscription = SEBus.subscribe( messageTopic, requestHandler )
		subscriptions[subscriptionKey] = subscription
	}

	/** unsubscribe by subscription key */
	fun unsubscribe( subscriptionKey: String ): Boolean
	{
		val subscription = subscriptions[subscriptionKey]
		if( subscription != null ) {
			SEBus.unsubscribe( subscription )
			subscriptions.remove( subscriptionKey )
		}
		// Returns false, without calling the bus, when no subscription is stored under the key.
		return subscription != null
	}

	override fun toString(): String
	{
		return javaClass.name
	}
}
