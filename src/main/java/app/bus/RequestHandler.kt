/*
 * Asynchronous answer contract: the handler must call callback, possibly later, with its response.
 */
package app.bus

/**
 * Handler of a bus request: answers through callback; SEBus sends a non-empty map answer to the
 * request's "seResponse" topic.
 */
interface RequestHandler {
	fun handleMessage( message: Any?, callback: ( response: Any? ) -> Unit )
}
