/*
 * Sends tagged messages at a chosen level to the logger module's service, and only while the agent
 * is activated. Each level helper uses the agent's own name as the tag. The name-taking
 * constructor registers with the module singleton only when no agent holds that name, and it
 * activates in either case.
 */
package app.logger

import com.se.module.selogger.SELogLevel
import com.se.module.semodulemanager.model.ActivationState

class LoggerAgent() : Agent() {

    // Registers itself with the module unless an agent of that name already exists, then activates.
    constructor(name: String) : this() {
        this.name = name
        // The non-null assertion throws if initialize has not run or destroy has cleared the
        // instance.
        val agent = SELoggerModule.getInstance()!!.agents[name]
        if (agent === null) {
            SELoggerModule.getInstance()!!.registerAgent(this)
        }
        activate()
    }

    fun activate() {
        activationState = ActivationState.ACTIVATED
    }

    override fun deactivate(reason: String) {
        activationState = ActivationState.DEACTIVATED
    }

    fun log(tag: String, message: String, seLogLevel: SELogLevel) {
        if (isActivated()) {
            // Unlike the constructor, a missing module or service here just drops the message.
            SELoggerModule.getInstance()?.loggerService?.log(tag, message, seLogLevel)
        }
    }
    fun debug(message: String) {
        log(name, message, SELogLevel.DEBUG)
    }
    fun error(message: String) {
        log(name, message, SELogLevel.ERROR)
    }
    fun fatal(message: String) {
        log(name, message, SELogLevel.FATAL)
    }
    fun info(message: String) {
        log(name, message, SELogLevel.INFO)
    }
    fun warn(message: String) {
        log(name, message, SELogLevel.WARN)
    }
}
