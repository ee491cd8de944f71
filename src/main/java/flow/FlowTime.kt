/*
 * Records when a flow starts and recomputes the elapsed time on every read of duration.
 */
package flow

/**
 * Start of a login or logout flow, in wall-clock millis; duration is the time since.
 */
class FlowTime(val startMillis: Long) {
    val duration: Long
        get() = System.currentTimeMillis() - startMillis
}
