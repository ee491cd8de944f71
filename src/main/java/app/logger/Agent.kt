/*
 * Base for named agents that start deactivated and report whether they are activated.
 */
package app.logger

import com.se.module.semodulemanager.model.ActivationState

abstract class Agent {
    /**
     * Must be assigned before any read, or access throws.
     */
    lateinit var name: String
    var activationState: ActivationState = ActivationState.DEACTIVATED
    abstract fun deactivate(reason: String)

    fun isActivated(): Boolean {
        return activationState == ActivationState.ACTIVATED
    }
}
