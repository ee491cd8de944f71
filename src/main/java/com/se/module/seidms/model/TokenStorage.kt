/*
 * Keeps an in-memory string map that holds tokens keyed by client id and client-credential JSON
 * strings stored under derived keys. Because both kinds share one map, getStoredTokensEntries
 * drops credential entries by their key text. jsonSerialize writes the whole map as a flat JSON
 * object, and fromJsonString rebuilds a storage from such a string, keeping the order in which the
 * JSON object's keys iterate.
 */
package com.se.module.seidms.model

import com.se.module.seidms.helpers.SEIDMSLog
import org.json.JSONException
import org.json.JSONObject
import java.util.Arrays

class TokenStorage {
    private var mTokensMap: MutableMap<String, String> = mutableMapOf()

    /**
     * Derives the credentials key from the client id, so "abc" is stored under
     * "abc_KEY_OPTIONS_CLIENT_CREDENTIALS" and cannot collide with the token entry under "abc".
     */
    private fun getClientCredentialsStorageKey(tokenType: String): String {
        return "${tokenType}_KEY_OPTIONS_CLIENT_CREDENTIALS"
    }

    fun addClientCredentialsJsonString(clientId: String, ccJsonString: String) {
        val storageKey = getClientCredentialsStorageKey(clientId)
        mTokensMap[storageKey] = ccJsonString
    }

    fun addToken(clientId: String, token: String) {
        mTokensMap[clientId] = token
    }

    fun getClientCredentialsJsonString(clientId: String): String? {
        val storageKey = getClientCredentialsStorageKey(clientId)
        return mTokensMap[storageKey]
    }

    /**
     * Throws NoSuchElementException on an empty map; otherwise it returns whichever key iterates
     * first, token or credentials entry alike.
     */
    fun getFirstStoredClientId(): String {
        return mTokensMap.entries.first().key
    }

    fun getStoredTokensEntries(): List<Map.Entry<String, String>> {
        // Matches by substring, so any key containing that text is left out, not only keys ending
        // with it.
        return mTokensMap.entries.filter { !it.key.contains("KEY_OPTIONS_CLIENT_CREDENTIALS") }
    }

    constructor() {
        mTokensMap = mutableMapOf()
    }

    /**
     * Used by fromJsonString; the given map is assigned as-is rather than copied.
     */
    private constructor(tokensMap: MutableMap<String, String>) {
        mTokensMap = tokensMap
    }

    val tokensMap: Map<String, String>
        get() = mTokensMap

    fun jsonSerialize(): JSONObject {
        val ret = JSONObject()
        for (key in mTokensMap.keys) {
            try {
                ret.put(key, this.mTokensMap[key])
            } catch (e: JSONException) {
                throw IllegalStateException("JSONException thrown in violation of contract", e)
            }
        }
        return ret
    }

    fun jsonSerializeString(): String {
        return jsonSerialize().toString()
    }

    override fun toString(): String {
        return "TokenStorage{TokensMap=$mTokensMap}"
    }

    companion object {

        @Throws(JSONException::class)
        fun fromJsonString(json: String?): TokenStorage {
            // Null or empty input yields an empty storage instead of a parse error.
            if (json == null || json.isEmpty()) return TokenStorage()
            val tokensObject = JSONObject(json)
            val tokens: MutableMap<String, String> = LinkedHashMap()
            val iter = tokensObject.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                // An entry whose lookup raises JSONException is logged and skipped, so the
                // remaining entries still load.
                try {
                    val value = tokensObject[key] as String
                    tokens[key] = value
                } catch (e: JSONException) {
                    SEIDMSLog.error("[TokenStorage] Failed to get value for $key from JSONObject. ${Arrays.toString(e.stackTrace)}")
                }
            }
            return TokenStorage(tokens)
        }
    }
}
