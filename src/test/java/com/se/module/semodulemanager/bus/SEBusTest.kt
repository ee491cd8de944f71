/*
 * Checks the bus request/reply contract. A RequestHandler on a topic answers from a new thread,
 * and subscribeWithResponse hands the reply to its own callback only. Plain listeners on the same
 * topic still see each request, and reply topics are removed once answered. Messages are not
 * replayed to late subscribers, and a reply topic equal to the request topic is refused.
 */
package com.se.module.semodulemanager.bus

import app.bus.BusListener
import app.bus.BusMessage
import app.bus.RequestHandler
import com.se.eeo.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SEBusTest {

    /**
     * Reads the name from the request and echoes it back, so each reply can be matched to its
     * request.
     */
    private val handler = object : RequestHandler {
        override fun handleMessage(message: Any?, callback: (response: Any?) -> Unit) {
            val name = (message as BusMessage).data["name"]
            // Answers from a worker thread, as OkHttp callbacks and Cordova's thread pool do.
            Thread { callback(mutableMapOf<String, Any?>("greeting" to "hello $name")) }.start()
        }
    }

    /**
     * Sends one request, either directly or from a joined worker thread. It then pumps the host's
     * main looper in 20 ms steps for up to 5 seconds until the callback has set reply, and returns
     * null if time runs out.
     */
    private fun request(host: Host, name: String, fromWorker: Boolean): BusMessage? {
        var reply: BusMessage? = null
        val send = {
            SEBus.subscribeWithResponse(BusMessage("test.greet", mutableMapOf<String, Any?>("name" to name)), mutableMapOf()) { reply = it }
        }
        // join only waits for the send to be made; the reply still arrives later through the
        // looper.
        if (fromWorker) Thread(send).apply { start(); join() } else send()
        val end = System.currentTimeMillis() + 5000
        while (reply == null && System.currentTimeMillis() < end) host.settle(20)
        return reply
    }

    @Test
    fun requestReachesItsHandlerAndTheReplyOnlyItsSender() {
        val host = Host.start()
        SEBus.subscribe("test.greet", handler)
        val seen = mutableListOf<String>()
        // A second subscriber on the request topic, an ordinary listener, records each request's
        // name.
        SEBus.subscribe("test.greet", object : BusListener {
            override fun onMessage(message: Any?) {
                seen += (message as BusMessage).data["name"] as String
            }
        })

        assertEquals("hello main", request(host, "main", fromWorker = false)!!.data["greeting"])
        assertEquals("hello worker", request(host, "worker", fromWorker = true)!!.data["greeting"])
        // A plain listener of the topic saw both requests.
        assertEquals(listOf("main", "worker"), seen)
        // Each reply topic is dropped once its sender has its answer.
        assertEquals(setOf("test.greet"), SEBus.getSubscriptions().keys)

        // A new subscriber does not get the message its topic held before it subscribed.
        SEBus.sendMessage(BusMessage("test.event", mutableMapOf<String, Any?>("n" to 1)))
        val late = mutableListOf<Any?>()
        // subscribe returns the subscription handle that unsubscribe takes below.
        val subscription = SEBus.subscribe("test.event", object : BusListener {
            override fun onMessage(message: Any?) {
                late += (message as BusMessage).data["n"]
            }
        })
        SEBus.sendMessage(BusMessage("test.event", mutableMapOf<String, Any?>("n" to 2)))
        // Lets the second message be delivered before checking; only n=2 must appear.
        host.settle(20)
        assertEquals(listOf<Any?>(2), late)
        SEBus.unsubscribe(subscription)

        // A reply addressed to the request's own topic is not sent.
        var answer: BusMessage? = BusMessage("x")
        // answer starts non-null, so the assertion passes only if the callback runs at once and
        // receives null.
        SEBus.subscribeWithResponse(BusMessage("test.greet", mutableMapOf<String, Any?>("seResponse" to "test.greet")), mutableMapOf()) { answer = it }
        assertNull(answer)
    }
}
