package com.se.module.sefeedback

import android.content.Context
import app.feedback.config.FeedbackConfig
import app.feedback.events.FeedbackEventConverter
import app.feedback.events.FeedbackParamsFactory
import app.feedback.contract.FeedbackHandler
import app.feedback.contract.FeedbackSink
import app.logging.Logger
import app.module.SEModule
import app.module.ModuleMode
import com.se.module.sefeedback.bus.handler.SEFeedbackRequestHandler
import com.se.module.sefeedback.exceptions.SEFeedbackException
import com.se.module.semodulemanager.model.ActivationState
import feedback.model.FeedbackFormData
import review.StoreReviewResultHandler

/**
 * Feedback module singleton. While activated it answers "sefeedback.runFeedbackFlow" requests and
 * notifies a [FeedbackSink] service about activation changes.
 */
class SEFeedbackModule private constructor(
    context: Context,
    name: String,
    val service: FeedbackHandler,
    var configuration: FeedbackConfig,
    val busDelegate: FeedbackParamsFactory
) : SEModule(context, name), FeedbackParamsFactory {

    /**
     * Handles feedback flow request messages.
     */
    private val requestHandler = SEFeedbackRequestHandler()

    /**
     * Subscribes the request handler to feedback flow requests, dropping any earlier subscription first.
     */
    private fun registerHandlers() {
        unregisterHandlers()
        subscribeRequest("sefeedback.runFeedbackFlow", "sefeedback.runFeedbackFlow", requestHandler)
    }

    private fun unregisterHandlers() {
        unsubscribe("sefeedback.runFeedbackFlow")
    }

    companion object {
        /**
         * Writes from getOrCreate and destroyModule become visible to getInstanceOrNull on other
         * threads without locking.
         */
        @Volatile
        private var instance: SEFeedbackModule? = null

        fun getOrCreate(context: Context, service: FeedbackHandler, configuration: FeedbackConfig, busDelegate: FeedbackParamsFactory = FeedbackEventConverter()): SEFeedbackModule {
            // Once an instance exists, it is returned as is and all passed arguments are ignored.
            return instance ?: synchronized(this) {
                instance ?: SEFeedbackModule(context, "sefeedback", service, configuration, busDelegate)
                    .apply { instance = this }
            }
        }

        fun getInstanceOrNull(): SEFeedbackModule? {
            return instance
        }

        /**
         * The [currentLanguage] of the module instance.
         *
         * @throws SEFeedbackException if there is no module instance
         */
        val language: String get() {
            return requireInstance().currentLanguage
        }

        /**
         * The [currentCountry] of the module instance.
         *
         * @throws SEFeedbackException if there is no module instance
         */
        val country: String get() {
            return requireInstance().currentCountry
        }

        /**
         * Returns the module instance.
         *
         * @return instance of the module.
         * @throws SEFeedbackException if there is no module instance
         */
        fun requireInstance(): SEFeedbackModule = getInstanceOrNull() ?: throw SEFeedbackException("Module instance is null", null)
    }

    /**
     * Reports the end result of a feedback flow: logs it, then passes it to the store review
     * result handler and to the service.
     *
     * @param result end result of the feedback flow.
     */
    fun handleResult(result: Result<Any>) {
        Logger.logInfo("sefeedback", "Feedback flow handle result: $result", getInstanceOrNull())
        // Order is fixed: log, store review handling, then the service's own processing.
        StoreReviewResultHandler.handle(result)
        service.process(result)
    }

    override fun buildFormData(eventData: Map<String, Any?>): FeedbackFormData? {
        // Event building is delegated entirely; by default this is a FeedbackEventConverter.
        return busDelegate.buildFormData(eventData)
    }

    override fun activate(mode: ModuleMode) {
        // Subscribes only when leaving DEACTIVATED, so activating an already active module keeps
        // its single subscription.
        if (activationState == ActivationState.DEACTIVATED) {
            registerHandlers()
        }
        // The mode is stored before the state flips, because SEFeedback reads it to decide whether
        // to open the store.
        this.mode = mode
        activationState = ActivationState.ACTIVATED
        // The sink is notified on every activate call, even when the module was already activated.
        if (service is FeedbackSink) {
            service.onActivated(context)
        }
        Logger.logInfo("sefeedback", "Module_activated", this)
    }

    fun deactivate(reason: String) {
        // Requests stop being handled before the state changes and the sink is told.
        unregisterHandlers()
        activationState = ActivationState.DEACTIVATED
        if (service is FeedbackSink) {
            service.onDeactivated(context)
        }
        Logger.logInfo("sefeedback", "Module_deactivated", this)
    }

    fun destroyModule() {
        // Deactivating first removes the subscription and notifies the sink; afterwards SEFeedback
        // calls fail and getOrCreate builds a new instance.
        deactivate("destroy")
        instance = null
    }


}
