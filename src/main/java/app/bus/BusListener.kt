/*
 * Subscriber callback; message may be null and of any type.
 */
package app.bus

/**
 * Listener of a bus topic: receives every message sent on the topic while subscribed.
 */
interface BusListener {
	fun onMessage( message: Any? )
}
