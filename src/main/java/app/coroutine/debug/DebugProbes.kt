/*
 * No-op probes: creation hands back the same completion, and resume and suspend events are
 * ignored.
 */
package app.coroutine.debug

import kotlin.coroutines.Continuation

public fun <T> probeCoroutineCreated(completion: Continuation<T>): Continuation<T> =
    completion

public fun probeCoroutineResumed(frame: Continuation<*>) = Unit

public fun probeCoroutineSuspended(frame: Continuation<*>) = Unit
