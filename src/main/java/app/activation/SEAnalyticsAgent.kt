/*
 * Analytics agent whose named constructor registers it with the AnalyticsModule singleton and then
 * activates it; sendEvent forwards events only while active and stamps each with the agent's name.
 * Screen tracking bypasses the agent and goes straight to the module. activate and deactivate only
 * set the inherited state field.
 */
package app.activation

import android.app.Activity
import android.os.Bundle
import analytics.AnalyticsAgent
import analytics.AnalyticsModule
import com.se.module.exception.SEModuleException
import com.se.module.semodulemanager.model.ActivationState

/**
 * Analytics agent that, once built with a name, registers with the shared AnalyticsModule and tags
 * each event it sends with that name.
 */
class SEAnalyticsAgent() : AnalyticsAgent() {

    /**
     * Merged into every sent event; the named constructor stores the name under se_module_name,
     * while an agent built with the no-argument constructor sends nothing extra.
     */
    var extras: Bundle = Bundle()

    /**
     * Throws SEModuleException when no AnalyticsModule instance exists. If an agent with this name
     * is already registered, this instance is not registered but is still activated.
     */
    constructor(name: String) : this() {
        this.name = name
        extras.putString("se_module_name", name)

        if (AnalyticsModule.peekInstance() == null) {
            throw SEModuleException("No instance of the module found", "seanalytics", null)
        } else if (AnalyticsModule.peekInstance()!!.agents[name] == null) {
            AnalyticsModule.peekInstance()!!.registerAgent(this)
        }

        // This will activate the Analytics agent module: one way to do it
        // In other words, tracking will be live on this module
        activate()
    }

    override fun activate() {
        state = ActivationState.ACTIVATED
    }

    override fun deactivate(reason: String) {
        state = ActivationState.DEACTIVATED
    }

    /**
     * putAll writes into the caller's bundle, and extras wins over a caller key of the same name,
     * e.g. a caller's se_module_name is replaced by the agent name.
     */
    fun sendEvent(name: String, bundle: Bundle) {
        // Here, filter out disabled features, we do not track when inactive.
        if (isActive()) {
            // Add the module name as part of the payload
            bundle.putAll(extras)

            // Dropped silently when no AnalyticsModule instance exists.
            AnalyticsModule.peekInstance()?.logEvent(name, bundle)
        }
    }

    companion object ScreenTracker {
        /**
         * Ignores activation state.
         */
        fun trackScreen(activity: Activity, screenName: String, screenClass: String?) {
            AnalyticsModule.peekInstance()?.trackScreen(activity, screenName, screenClass);
        }
    }
}
