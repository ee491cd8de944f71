package app.coroutine.debug

import kotlin.coroutines.Continuation

/**
 * These probes do nothing: creation returns the completion unchanged.
 */
public fun probeCoroutineCreated(completion: Continuation<*>): Continuation<*> =
    completion

public fun probeCoroutineResumed(frame: Continuation<*>) = Unit

public fun probeCoroutineSuspended(frame: Continuation<*>) = Unit
