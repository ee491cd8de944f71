/*
 * Turns a suspended coroutine frame into a StackTraceElement. It reads the frame's debug metadata
 * annotation and its current label, maps that label to a line number, and prefixes the class name
 * with the module name from ModuleNameResolver when there is one.
 */
package app.coroutine.debug

import kotlin.coroutines.jvm.internal.BaseContinuationImpl

private fun checkVersion(expected: Int, actual: Int) {
    // Only metadata newer than the expected version is rejected; an equal or older version passes.
    if (actual > expected) {
        throw IllegalStateException(
            "Debug metadata version mismatch. Expected: $expected, got $actual. " +
                "Please update the Kotlin standard library."
        )
    }
}

private fun BaseContinuationImpl.getDebugMetadata(): CoroutineDebugMetadata? =
    javaClass.getAnnotation(CoroutineDebugMetadata::class.java)

private val BaseContinuationImpl.coroutineLabel: Int
    get() {
        try {
            val field = javaClass.getDeclaredField("label")
            field.isAccessible = true
            // A stored label of 3 gives index 2 into lineNumbers. A missing field, or a value that
            // is not an Int, counts as 0 and gives -1.
            val value = field.get(this) as? Int ?: 0
            return value - 1
        } catch (e: Exception) {
            return -1
        }
    }

internal val BaseContinuationImpl.stackTraceElement: StackTraceElement?
    get() {
        val meta = getDebugMetadata() ?: return null
        checkVersion(1, meta.version)

        val label = coroutineLabel
        val lineNumber = when {
            // A negative index yields line -1, which StackTraceElement reports as an unknown line.
            label < 0 -> -1
            else -> meta.lineNumbers[label]
        }

        val moduleName = ModuleNameResolver.getModuleName(this)
        val methodBaseName = if (moduleName != null) "$moduleName/${meta.className}" else meta.className

        return StackTraceElement(
            methodBaseName,
            meta.methodName,
            meta.fileName,
            lineNumber
        )
    }
