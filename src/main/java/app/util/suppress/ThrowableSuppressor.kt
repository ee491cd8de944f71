/*
 * Calls Throwable.addSuppressed through a method found by reflection, so nothing happens when that
 * method is absent. The class also supplies a RandomSource as its Random, and both methods are
 * open to override.
 */
package app.util.suppress

import app.util.random.RandomSource
import java.lang.reflect.Method
import kotlin.random.Random

open class ThrowableSuppressor {

    open fun addSuppressedSafely(
            cause: Throwable,
            exception: Throwable) {
        // A null method reference means the call is skipped and the exception is not attached.
        MethodCache.addSuppressedMethod?.invoke(cause, exception)
    }

    private object MethodCache {
        val getSuppressedMethod: Method? = Throwable::class.java.methods
                .firstOrNull { it.name == "getSuppressed" }
        /**
         * The method is found on the first access to MethodCache and reused for all later calls.
         */
        val addSuppressedMethod: Method? = Throwable::class.java
                .methods
                .firstOrNull { it.name == "addSuppressed" && it.parameterTypes.first() == Throwable::class.java }
    }

    open fun createRandom(): Random =
            RandomSource()
}
