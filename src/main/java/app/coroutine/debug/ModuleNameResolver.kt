/*
 * Finds the module name of a continuation's class through reflection and caches the reflected
 * methods after the first lookup. If that lookup fails, EMPTY_INFO is cached, so later calls
 * return null without trying the reflection again.
 */
package app.coroutine.debug

import java.lang.reflect.Method
import kotlin.coroutines.jvm.internal.BaseContinuationImpl

internal object ModuleNameResolver {
    /**
     * Null until the first getModuleName call; after that it holds either the three methods or
     * EMPTY_INFO.
     */
    private var cachedInfo: ModuleInfo? = null
    private val EMPTY_INFO = ModuleInfo(null, null, null)

    private class ModuleInfo(
        val getModuleMethod: Method?,
        val getDescriptorMethod: Method?,
        val getNameMethod: Method?
    )

    private fun loadModuleInfo(impl: BaseContinuationImpl): ModuleInfo {
        return try {
            val getModuleMethod = Class::class.java.getDeclaredMethod("getModule")
            val getDescriptorMethod = impl.javaClass.classLoader.loadClass("java.lang.Module")
                .getDeclaredMethod("getDescriptor")
            val getNameMethod = impl.javaClass.classLoader.loadClass("java.lang.module.ModuleDescriptor")
                .getDeclaredMethod("name")
            ModuleInfo(getModuleMethod, getDescriptorMethod, getNameMethod).also { cachedInfo = it }
        } catch (e: Exception) {
            EMPTY_INFO.also { cachedInfo = it }
        }
    }

    fun getModuleName(continuation: BaseContinuationImpl): String? {
        val info = cachedInfo ?: loadModuleInfo(continuation)
        // ModuleInfo is a plain class, so == here compares references and matches only the cached
        // EMPTY_INFO instance.
        if (info == EMPTY_INFO) return null

        // A null from any reflective step ends the lookup with null; for example, an unnamed
        // module has no descriptor.
        val module = info.getModuleMethod?.invoke(continuation.javaClass) ?: return null
        val descriptor = info.getDescriptorMethod?.invoke(module) ?: return null
        return info.getNameMethod?.invoke(descriptor) as? String
    }
}
