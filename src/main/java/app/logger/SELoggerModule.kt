/*
 * Keeps one process-wide logger module that owns a LoggerService, the application it serves, a
 * file sink and a name-keyed map of agents. initialize must run before getInstance returns
 * non-null and before any LoggerAgent is built. activate starts the service and subscribes the
 * file sink. deactivate stops the service, unsubscribes the sink and passes its reason to every
 * registered agent. destroy deactivates and then clears the singleton, so a later initialize
 * builds a fresh module.
 */
package app.logger

import android.app.Application
import android.content.Context
import app.module.ModuleMode
import app.module.SEModule
import app.service.LoggerService
import app.sink.LogFileSink
import com.se.module.exception.SEModuleInfoException
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.mode.SEModuleMode

class SELoggerModule @Throws(SEModuleInfoException::class) private constructor(context: Context, name: String) : SEModule(context, name) {

    lateinit var loggerService: LoggerService
        private set

    lateinit var workingApplication: Application

    val agents: MutableMap<String, Agent> = mutableMapOf()

    private val logSink = LogFileSink()

    companion object {
        @Volatile
        private var instance: SELoggerModule? = null

        @Throws(SEModuleInfoException::class)
        fun initialize(context: Context, application: Application, loggerService: LoggerService): SELoggerModule =
            getInstance() ?: synchronized(this) {
                val module = SELoggerModule(context, "selogger")
                instance = module
                module.loggerService = loggerService
                module.workingApplication = application
                module
            }

        fun getInstance(): SELoggerModule? = instance
    }

    fun deactivateAllAgents(reason:String){
        SELogger.log("SELoggerModule", "deactivateAllAgents")
        agents.forEach { agent ->
            agent.value.deactivate(reason)
        }
    }

    fun destroy(){
        deactivate("destroy")
        // After this, getInstance returns null, so constructing a LoggerAgent throws until
        // initialize runs again.
        SELoggerModule.instance = null
    }

    fun getOrCreateAgent(agentName: String): LoggerAgent {
        val agent = agents[agentName]
        if (agent == null) {
            val loggerAgent = LoggerAgent(agentName)
            registerAgent(loggerAgent)
            return loggerAgent
        }
        // Throws ClassCastException if the name belongs to an Agent that is not a LoggerAgent.
        return agent as LoggerAgent
    }

    fun registerAgent(agent: Agent) {
        val agentName = agent.name
        // Registering a name that is already present replaces the earlier agent.
        agents[agentName] = agent
        SELogger.log("Agent Registered", "agent $agentName has been added")
    }

    private fun attachLogFile() {
        subscribe("selogger.log", "selogger.log", logSink)
    }

    private fun detachLogFile() {
        unsubscribe("selogger.log")
    }

    override fun activate(mode: ModuleMode) {
        this.mode = mode
        activationState = ActivationState.ACTIVATED
        loggerService.start(workingApplication, context)
        attachLogFile()
    }

    override fun setStandardMode() {
        activate(SEModuleMode.STANDARD)
    }

    fun deactivate(reason:String) {
        loggerService.stop(workingApplication, context)
        activationState = ActivationState.DEACTIVATED
        detachLogFile()
        deactivateAllAgents(reason)
    }

}
