/*
 * Declares callbacks for HTTP/2 stream events (request headers, response headers, data and stream
 * resets), each keyed by stream id. The headers and data callbacks return a Boolean. The
 * companion's shared default listener returns true from each of them and discards the data.
 */
package app.http2

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

/**
 * Listener for HTTP/2 stream events.
 */
interface StreamListener {

    fun onRequestHeaders(id: Int, requestHeaders: List<Header>): Boolean

    fun onResponseHeaders(id: Int, responseHeaders: List<Header>, inFinished: Boolean): Boolean

    fun onData(id: Int, source: BufferedSource, length: Int, inFinished: Boolean): Boolean

    fun onRstStream(id: Int, errorCode: ErrorCode)

    companion object {
        /**
         * Listener that accepts every event and discards incoming data.
         */
        @JvmField
        val DEFAULT_LISTENER: StreamListener = NoOpListener()

        class NoOpListener : StreamListener {
            override fun onRequestHeaders(id: Int, requestHeaders: List<Header>): Boolean = true
            override fun onResponseHeaders(id: Int, responseHeaders: List<Header>, inFinished: Boolean): Boolean = true
            override fun onData(id: Int, source: BufferedSource, length: Int, inFinished: Boolean): Boolean {
                // Consumes exactly length bytes from the source, so the caller's next read starts
                // just after this data.
                source.skip(length.toLong())
                return true
            }
            override fun onRstStream(id: Int, errorCode: ErrorCode) {}
        }
    }
}
