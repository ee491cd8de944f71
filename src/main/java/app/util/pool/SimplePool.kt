/*
 * Stores up to maxPoolSize released instances in an array used as a stack, so acquire returns the
 * most recently released one first.
 */
package app.util.pool

import androidx.core.util.Pools.Pool

/**
 * Simple (non-synchronized) pool of objects.
 *
 * @param <T> The pooled type.
 */
open class SimplePool<T : Any>(
    maxPoolSize: Int
) : Pool<T> {


    private val pool: Array<Any?>

    /**
     * Count of filled slots; slots 0 until size hold instances and the rest are null.
     */
    private var size: Int = 0

    init {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        pool = arrayOfNulls(maxPoolSize)
    }

    override fun release(instance: T): Boolean {
        // Identity check over the filled slots, so releasing the same object twice throws.
        if (isInPool(instance)) {
            throw IllegalStateException("Already in the pool!")
        }
        if (size < pool.size) {
            pool[size] = instance
            size++
            return true
        }
        // A full pool drops the instance.
        return false
    }

    override fun acquire(): T? {
        return if (size > 0) {
            val lastPooledIndex = size - 1
            val instance = pool[lastPooledIndex] as T
            pool[lastPooledIndex] = null
            size--
            instance
        } else null

    }


    private fun isInPool(instance: Any?): Boolean =
            (0 until size).any { pool[it] === instance }

}
