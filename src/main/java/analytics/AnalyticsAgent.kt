/*
 * Base for named analytics agents; each starts DEACTIVATED and counts as active only while its
 * state equals ACTIVATED.
 */
package analytics

import com.se.module.semodulemanager.model.ActivationState

abstract class AnalyticsAgent {
    /**
     * Must be assigned before it is read, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var name: String
    var state: ActivationState = ActivationState.DEACTIVATED

    fun isActive(): Boolean {
        return state == ActivationState.ACTIVATED
    }

    abstract fun activate()

    abstract fun deactivate(reason: String)
}
