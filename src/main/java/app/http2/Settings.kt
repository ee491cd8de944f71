package app.http2

/**
 * Represents a set of HTTP/2 settings.
 *
 * Uses an int array indexed by setting ID. The flags bitmask tracks which values are present.
 */
class Settings {
    var flags: Int = 0

    /**
     * Values indexed by setting ID.
     */
    val values = IntArray(10)

    /**
     * Returns the raw slot whether or not the ID is set, which is 0 if it was never set. An ID
     * outside 0..9 throws.
     */
    operator fun get(id: Int): Int = values[id]

    /**
     * Returns the header table size (ID 1), or -1 if it is not set.
     */
    fun headerTableSize(): Int = if (flags and (1 shl 1) != 0) values[1] else -1

    /**
     * Returns the initial window size (ID 7), or 65535 if it is not set.
     */
    fun initialWindowSize(): Int = if (flags and (1 shl 7) != 0) values[7] else 65535

    /**
     * Returns the max concurrent streams (ID 4), or Integer.MAX_VALUE if it is not set.
     */
    fun maxConcurrentStreams(): Int = if (flags and (1 shl 4) != 0) values[4] else Integer.MAX_VALUE

    /** Returns the max frame size (ID 5), or [defaultValue] if it is not set. */
    fun maxFrameSize(defaultValue: Int): Int = if (flags and (1 shl 5) != 0) values[5] else defaultValue

    fun isSet(id: Int): Boolean {
        // For example, ID 4 maps to bit 16, so set(4, 100) makes flags include 16.
        val bit = 1 shl id
        return flags and bit != 0
    }

    fun merge(other: Settings) {
        for (i in 0 until 10) {
            // Only IDs set in other overwrite values here. IDs other leaves unset keep their
            // current value.
            if (other.isSet(i)) set(i, other[i])
        }
    }

    operator fun set(id: Int, value: Int): Settings {
        // IDs outside 0..9 are ignored, so flags never holds a bit at or above 10.
        if (id < 0 || id >= values.size) return this
        flags = flags or (1 shl id)
        values[id] = value
        return this
    }

    /** Returns the number of settings values that have been set. */
    fun size(): Int = Integer.bitCount(flags)

    companion object
}
