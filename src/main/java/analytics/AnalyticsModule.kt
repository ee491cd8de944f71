package analytics

import app.module.ModuleMode
import app.service.AnalyticsService
import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.activation.SEAnalyticsAgent
import app.logging.Logger
import app.module.SEModule
import app.securestore.SecurePrefs
import com.se.module.seanalytics.helper.ConsentHelper
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.mode.SEModuleMode
import eventrelay.AgentEventHandler
import eventrelay.ConsentStoreHandler
import eventrelay.ScreenTrackHandler

/**
 * Forwards events, screen changes, errors and user data to an [AnalyticsService] while activated.
 * The single shared instance is created by [initialize]; [peekInstance] returns null until then.
 */
class AnalyticsModule(context: Context, moduleName: String) : SEModule(context, moduleName) {
    val agents: MutableMap<String, AnalyticsAgent> = mutableMapOf()

    // Analytics-specific listeners for log events, screen tracking, and consent changes
    private val logEventListener = AgentEventHandler()
    private val screenChangeListener = ScreenTrackHandler()
    private val consentListener = ConsentStoreHandler()

    /**
     * Deactivate the service, unregister the event listeners, and mark as deactivated.
     */
    fun deactivate(deactivationReason: String) {
        // The service is told first, then the event listeners are removed; the consent
        // subscription stays registered, and only release removes it.
        seAnalyticsService.deactivate(deactivationReason)
        unregisterEventListeners()
        activationState = ActivationState.DEACTIVATED
        Logger.logModuleStatus("seanalytics", "Module_deactivated", this)
    }

    /**
     * Deactivates if an instance exists, unregisters the consent listener and sets the instance to null
     */
    fun release() {
        // This checks the shared instance, not this object: deactivate runs only while one is set,
        // and the consent listener is removed either way.
        instance?.let { deactivate("destroy") }
        unregisterConsentListener()
        // After this, peekInstance returns null and the next initialize builds a new module.
        instance = null
    }

    fun subscribeConsentChanges() {
        subscribe(
            "seconsent.storedconsents.changed",
            "seconsent.storedconsents.changed",
            consentListener
        )
    }

    private fun registerEventListeners() {
        subscribe("seanalytics.logevent", "seanalytics.logevent", logEventListener)
        subscribe("seanalytics.logscreenchange", "seanalytics.logscreenchange", screenChangeListener)
    }

    private fun unregisterEventListeners() {
        unsubscribe("seanalytics.logevent")
        unsubscribe("seanalytics.logscreenchange")
    }

    private fun unregisterConsentListener() {
        unsubscribe("seconsent.storedconsents.changed")
    }

    fun logEvent(eventName: String, eventParams: Bundle) {
        // Calls made while not activated are dropped, not queued; the same check guards every
        // forwarding method below.
        if (activationState === ActivationState.ACTIVATED) {
            seAnalyticsService.logEvent(eventName, eventParams)
        }
    }

    fun trackScreen(activity: Activity, screenName: String, className: String? = null) {
        if (activationState === ActivationState.ACTIVATED) {
            seAnalyticsService.logScreen(activity, screenName, className)
        }
    }

    fun reportError(throwable: Exception) {
        if (activationState === ActivationState.ACTIVATED) {
            seAnalyticsService.logError(throwable)
        }
    }

    fun setUserId(userId: String?) {
        if (activationState === ActivationState.ACTIVATED) {
            seAnalyticsService.setUserId(userId)
        }
    }

    fun setUserProperty(key: String, value: String?) {
        if (activationState === ActivationState.ACTIVATED) {
            seAnalyticsService.setUserProperty(key, value)
        }
    }

    /**
     * Lazy getter for a named analytics agent.
     * Returns existing if already created, or creates and registers a new one.
     */
    fun getAgent(agentName: String): SEAnalyticsAgent {
        val existing = agents[agentName]
        return if (existing != null) {
            // An agent stored under this name must be a SEAnalyticsAgent, or this cast throws
            // ClassCastException.
            existing as SEAnalyticsAgent
        } else {
            val created = SEAnalyticsAgent(agentName)
            registerAgent(created)
            created
        }
    }

    fun registerAgent(newAgent: AnalyticsAgent) {
        val name = newAgent.name
        // A second agent with the same name replaces the first in the map.
        agents[name] = newAgent
        Logger.logInfo(
            "Agent Registered",
            "agent $name has been added ",
            this
        )
    }

    /**
     * Reads the stored consents from preferences and passes them to [ConsentHelper].
     * @return always `null`.
     */
    private fun readStoredConsent(): Boolean? {
        // Null when nothing is stored; that null is passed on to ConsentHelper as is.
        val consentsJson = SecurePrefs.getString(
            context, "seconsent_preferences", "stored_consent", null
        )

        ConsentHelper.parseAndFindAnalyticsConsent(consentsJson)
        return null
    }

    override fun setStandardMode() {
        activate(SEModuleMode.STANDARD)
    }

    /**
     * Activates the analytics module, enabling event logging.
     */
    override fun activate(mode: ModuleMode) {
        // if no consent we wont activate the module
        if (readStoredConsent() == false) return

        // The base activation runs before the service starts, and the state becomes ACTIVATED only
        // after the listeners are registered, so forwarding starts last.
        super.activate(mode)
        seAnalyticsService.activate(mode, context)
        registerEventListeners()
        activationState = ActivationState.ACTIVATED
        Logger.logModuleStatus("seanalytics", "Module_activated", this)
    }

    /**
     * Service that receives the analytics calls; set by [initialize].
     */
    lateinit var seAnalyticsService: AnalyticsService
        /**
         * Reading this before initialize assigns it throws UninitializedPropertyAccessException.
         */
        private set

    companion object {

        /**
         * Volatile so a module set under the lock is seen by the unlocked read in peekInstance.
         */
        @Volatile
        internal var instance: AnalyticsModule? = null

        /** Initialize and return the shared [AnalyticsModule] singleton. */
        fun initialize(context: Context, analyticsService: AnalyticsService): AnalyticsModule {
            val existing = peekInstance()
            // A module that already exists is returned unchanged, and the new context and service
            // are not used.
            if (existing != null) return existing
            return synchronized(this) {
                val module = AnalyticsModule(context, "seanalytics")
                instance = module
                module.seAnalyticsService = analyticsService

                // Only the consent subscription is made here; the event listeners wait for
                // activate.
                module.subscribeConsentChanges()
                module
            }
        }

        /**
         * Returns existing [AnalyticsModule] instance or null if not already initialized.
         */
        fun peekInstance(): AnalyticsModule? {
            return instance
        }
    }

}
