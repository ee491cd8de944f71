/*
 * Keeps one feature's key-to-path map and default key in memory. Its acceptance is read from
 * TermsStorage under the feature's name on every call, so it reflects the latest save.
 * SeTermsService resolves keys through getTermsByKey and compares the result with getAcceptance.
 * content holds whatever configuration updateConfig last set.
 */
package services

import app.termsofuse.Acceptance
import app.termsofuse.FeatureConfiguration
import com.se.module.setermsofuse.exceptions.SEUnknownKeyException
import storage.TermsStorage

/**
 * The terms of use of one feature (or, with a null name, the general ones): the document path of
 * each key, the default key, the feature's labels and its stored acceptance.
 */
class TermsFeature(val name: String?, private val paths: MutableMap<String, String>) {

    /**
     * The default key is not checked against paths. A default key with no path, or no default key,
     * makes isDefaultFile false for every path.
     */
    private var defaultKey: String? = null

    var content: FeatureConfiguration? = null

    /** Each key points at [path]; a key given again takes the later path. */
    fun addPaths(path: String, keys: List<String>) {
        keys.forEach { paths[it] = path }
    }

    fun getDefaultKey(): String? = defaultKey

    fun setDefaultKey(key: String) {
        defaultKey = key
    }

    fun getTermsByKey(key: String): String =
        paths[key] ?: throw SEUnknownKeyException("Unknown terms of use key \"$key\"")

    /** True when [path] is the document of the default key. */
    fun isDefaultFile(path: String): Boolean = defaultKey?.let { paths[it] } == path

    fun getAcceptance(): Acceptance? = TermsStorage.getAcceptance(name)

    fun updateConfig(config: FeatureConfiguration) {
        content = config
    }
}
