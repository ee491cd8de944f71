package com.se.module.semodulemanager.bus

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import app.bus.BusListener
import app.bus.RequestHandler
import app.module.SEModule
import app.bus.BusMessageLiveData
import app.bus.BusMessage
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

        fun sendMessage(busMessage: BusMessage) {
            onMainThread { getOrCreateChannel(busMessage.topic).setEventData(busMessage) }
        }

        /**
         * Channels are LiveData, which only the main thread may touch: work asked from another
         * thread (OkHttp callbacks, Cordova's thread pool) is posted there, in order.
         */
        private fun onMainThread(work: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) work() else Handler(Looper.getMainLooper()).post(work)
        }

        /**
         * Never returns null; an unknown topic gets a channel seeded with an empty message for
         * that topic.
         */
        fun getOrCreateChannel(messageTopic: String): BusMessageLiveData {
            var channel = getSubscriptions()[messageTopic]
            if (channel == null) {
                val message = BusMessage(messageTopic, mutableMapOf())
                channel = BusMessageLiveData(message)
                getSubscriptions()[messageTopic] = channel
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
            observe(subscription)
            return subscription
        }

        // subscribe to a channel with a request handler
        fun subscribe(messageTopic: String, requestHandler: RequestHandler): Subscription {
            val observer = Observer<Any?> { message ->
                handleRequest(requestHandler, messageTopic, message)
            }
            val subscription = Subscription(messageTopic, observer)
            observe(subscription)

            return subscription
        }

        /**
         * Observes the subscription's channel from now on: the message the channel held before is
         * not handed to the new subscriber, so a module that subscribes again does not get an old
         * request or event a second time.
         */
        private fun observe(subscription: Subscription) = onMainThread {
            val channel = getOrCreateChannel(subscription.topic)
            val observer = subscription.observer
            var held: Any? = channel.value
            subscription.observer = Observer { message ->
                if (message !== held) observer.onChanged(message)
                held = null
            }
            channel.observeForever(subscription.observer)
        }

        // remove the whole channel of `topic`
        fun unsubscribeTopic(messageTopic :String) {
            // Only drops the map entry; a later send or subscribe on this topic starts a new
            // channel.
            getSubscriptions().remove(messageTopic)
        }

        // remove the subscription's observer from its channel
        fun unsubscribe(subscription: Subscription) {
            onMainThread { getOrCreateChannel(subscription.topic).removeObserver(subscription.observer) }
        }

        // subscribe to a topic and listen for a response
        fun subscribeWithResponse(
            busMessage: BusMessage,
            subscriptionMap: MutableMap<String, Subscription>,
            callback: (BusMessage?) -> Unit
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
                        callback(message as BusMessage)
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

        fun getResponseTopic(busMessage: BusMessage): String {
            val responseTopic = busMessage.data["seResponse"]
            return if (null != responseTopic && responseTopic is String) {
                responseTopic
            } else {
                // For topic "login" this gives "login_seResponse_" plus a random int, keeping
                // concurrent requests on separate reply topics.
                busMessage.topic + "_seResponse_" + Random.nextInt()
            }
        }




        // handle a Request. will call `RequestHandler.handleMessage`
        // will auto resond to the `seResponse` topic if not null and the result hashmap has data

        private fun handleRequest(requestHandler: RequestHandler,messageTopic: String, message: Any?) {
            requestHandler.handleMessage(message){
                @Suppress("UNCHECKED_CAST")
                val responseMessage = createResponseMessage((it as? Map<String, Any?>)?.toMutableMap(), message as BusMessage)
                if (responseMessage != null ) {
                    // A reply addressed to the handler's own topic is not sent, so a handler never
                    // receives its own answer.
                    if(messageTopic != responseMessage.topic) {
                        sendMessage(responseMessage)
                    }
                }
            }
        }


        // dispatchMessage -> this -> BusListener implemented code
        private fun BusListener.dispatchMessage(message: Any?) {
            this.onMessage(message)
        }

        fun createResponseMessage(responseData: MutableMap<String, Any?>?, originalMessage: BusMessage): BusMessage? {
            // No reply unless the result has data and the request carried a non-empty seResponse
            // string.
            if(responseData != null && !responseData.isEmpty()) {
                val responseTopic  = originalMessage.data["seResponse"]
                if(null != responseTopic && responseTopic is String && responseTopic.length > 0) {
                    var returnMessage: BusMessage = BusMessage(responseTopic,responseData)
                    val seMessageFrom = responseData["seMessageFrom"]

                    // The sender is attached only when the result's "seMessageFrom" value is an
                    // SEModule.
                    if (seMessageFrom != null && seMessageFrom is SEModule) {
                        returnMessage = BusMessage(responseTopic, seMessageFrom, responseData)

                    }
                    return returnMessage
                }
            }
            return null
        }
    }
}
