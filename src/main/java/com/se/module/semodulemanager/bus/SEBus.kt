package com.se.module.semodulemanager.bus

import androidx.lifecycle.Observer
import app.bus.BusListener
import app.bus.RequestHandler
import app.module.SEModule
import app.bus.BusMessageLiveData
import com.se.module.semodulemanager.bus.message.SEBusMessage
import kotlin.random.Random

/**
 * Bus  -- Communication through data
 * @property subscriptions MutableMap<String, BusMessageLiveData>
 */
abstract class SEBus {
    companion object {
        /**
         * One map for the whole process: each topic key holds exactly one channel, shared by every
         * sender and subscriber.
         */
        private var subscriptions = mutableMapOf<String, BusMessageLiveData>()

        fun getSubscriptions() = subscriptions

        fun sendMessage(busMessage: SEBusMessage) {
            getOrCreateChannel(busMessage.topic).eventData = busMessage
        }

        fun getSubscriptionMap() = getSubscriptions()

        /**
         * Never returns null; an unknown topic gets a channel seeded with an empty message for
         * that topic.
         */
        fun getOrCreateChannel(messageTopic: String): BusMessageLiveData {
            var channel = getSubscriptionMap()[messageTopic]
            if (channel == null) {
                val message = SEBusMessage(messageTopic, mutableMapOf())
                channel = BusMessageLiveData(message)
                getSubscriptionMap()[messageTopic] = channel
            }
            return channel
        }

        // subscribe to a channel
        fun subscribe(messageTopic: String, messageHandler: BusListener): Subscription {
            val observer = Observer<Any?> { message ->
                messageHandler.dispatchMessage(message)
            }
            val subscription = Subscription(messageTopic, observer)
            // The observer is not bound to a lifecycle, so the caller keeps the returned
            // Subscription and passes it to unsubscribe.
            getOrCreateChannel(messageTopic).observeForever(subscription.observer)
            return subscription
        }

        // subscribe to a channel with a request handler
        fun subscribe(messageTopic: String, requestHandler: RequestHandler): Subscription {
            val observer = Observer<Any?> { message ->
                handleRequest(requestHandler, messageTopic, message)
            }
            val subscription = Subscription(messageTopic, observer)
            getOrCreateChannel(messageTopic).observeForever(subscription.observer)

            return subscription
        }

        // remove the whole channel of `topic`
        fun unsubscribeTopic(messageTopic :String) {
            // Only drops the map entry; a later send or subscribe on this topic starts a new
            // channel.
            getSubscriptionMap().remove(messageTopic)
        }

        // remove the subscription's observer from its channel
        fun unsubscribe(subscription: Subscription) {
            getOrCreateChannel(subscription.topic).removeObserver(subscription.observer)
        }

        // subscribe to a topic and listen for a response
        fun subscribeWithResponse(
            busMessage: SEBusMessage,
            subscriptionMap: MutableMap<String, Subscription>,
            callback: (SEBusMessage?) -> Unit
        ) {
            val responseTopic = getResponseTopic(busMessage)
            // If seResponse already names the request's own topic, a reply would land on the
            // request itself, so the callback gets null and nothing is sent.
            if (busMessage.topic == responseTopic) {
                callback(null)
            } else {
                busMessage.data["seResponse"] = responseTopic
                val sub: Subscription = subscribe(responseTopic, object : BusListener {
                    override fun onMessage(message: Any?) {
                        // The listener fires once: the first reply removes its observer and map
                        // entry before the callback runs.
                        if(subscriptionMap.isNotEmpty()) {
                            val subscription: Subscription? = subscriptionMap.get(responseTopic)
                            if (subscription != null) {
                                unsubscribe(subscription)
                                subscriptionMap.remove(responseTopic)
                            }
                        }
                        callback(message as SEBusMessage)
                    }
                })
                // Stored before sending, so a reply that arrives during sendMessage still finds
                // the entry to remove.
                subscriptionMap.put(
                    responseTopic,
                    sub
                )
                sendMessage(busMessage)
            }
        }

        fun getResponseTopic(busMessage: SEBusMessage): String {
            val responseTopic = busMessage.data["seResponse"]
            return if (null != responseTopic && responseTopic is String) {
                responseTopic
            } else {
                // For topic "login" this gives "login_seResponse_" plus a random int, keeping
                // concurrent requests on separate reply topics.
                busMessage.topic + "_seResponse_" + Random.nextInt()
            }
        }




        // handle a Request. will call `RequestHandler.handle`
        // will auto resond to the `seResponse` topic if not null and the result hashmap has data

        private fun handleRequest(requestHandler: RequestHandler,messageTopic: String, message: Any?) {
            requestHandler.handle(message){
                val responseMessage = createResponseMessage(it, message as SEBusMessage)
                if (responseMessage != null ) {
                    // A reply addressed to the handler's own topic is not sent, so a handler never
                    // receives its own answer.
                    if(messageTopic != responseMessage.topic) {
                        sendMessage(responseMessage)
                    }
                }
            }
        }


        // dispatchMessage -> this -> MessageHandler implemented code
        private fun BusListener.dispatchMessage(message: Any?) {
            this.onMessage(message)
        }

        fun createResponseMessage(responseData: MutableMap<String, Any?>?, originalMessage: SEBusMessage): SEBusMessage? {
            // No reply unless the result has data and the request carried a non-empty seResponse
            // string.
            if(responseData != null && !responseData.isEmpty()) {
                val responseTopic  = originalMessage.data["seResponse"]
                if(null != responseTopic && responseTopic is String && responseTopic.length > 0) {
                    var returnMessage: SEBusMessage = SEBusMessage(responseTopic,responseData)
                    val seMessageFrom = responseData["seMessageFrom"]

                    // The sender is attached only when the result's "seMessageFrom" value is an
                    // SEModule.
                    if (seMessageFrom != null && seMessageFrom is SEModule) {
                        returnMessage = SEBusMessage(responseTopic, seMessageFrom, responseData)

                    }
                    return returnMessage
                }
            }
            return null
        }
    }
}
