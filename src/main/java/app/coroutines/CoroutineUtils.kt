package app.coroutines

import app.coroutine.debug.probeCoroutineCreated
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

object CoroutineUtils {

    /**
     * Runs [block] directly in the current thread with the context of [completion] installed,
     * and resumes [completion] with its result unless the block suspended.
     */
    @Suppress("UNCHECKED_CAST")
    fun <R, T> startCoroutineCancellable(
        block: suspend (R) -> T,
        receiver: R,
        completion: Continuation<T>
    ) {
        // Both resume paths below use the returned continuation, not the original completion.
        val actualCompletion = probeCoroutineCreated(completion)
        val value = try {
            val context = completion.context
            // The context is installed only around the block call and restored in finally, even
            // when the block throws.
            val oldState = updateThreadContext(context, null)
            try {
                (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
            } finally {
                restoreThreadContext(context, oldState)
            }
        } catch (e: Throwable) {
            // A throwing block completes the continuation with failure instead of throwing to the
            // caller.
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        // A suspended block resumes the continuation itself later, so it is not resumed here.
        if (value !== COROUTINE_SUSPENDED) {
            actualCompletion.resumeWith(Result.success(value as T))
        }
    }

    /**
     * Runs [block] directly and completes [coroutine] with its outcome. Returns
     * [COROUTINE_SUSPENDED] if the block suspended or the coroutine still waits for children,
     * throws the failure cause, or returns the unboxed result.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T, R> runProducerBlock(coroutine: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
        val value = try {
            (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
        } catch (e: Throwable) {
            // Wrapping the exception lets it complete the coroutine like any other outcome.
            CompletedExceptionally(e)
        }
        if (value === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        val state = coroutine.makeCompletingOnce(value)
        // This state is reported to the caller as suspended.
        if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
        if (state is CompletedExceptionally) {
            // The stored cause is rethrown to the caller.
            throw state.cause
        }
        return state.unboxState()
    }
}
