package app.securestore

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Convenience methods to store and retrieve data using encryption at rest.
 */
object SecurePrefs {

    /**
     * Indicate whether legacy should be taken into account
     *
     * @see migrate
     */
    private var legacyMode: Boolean = false

    /**
     * Cache of the ``safe`` SharedPreferences (i.e. encrypted ones) by file name
     */
    private val preferencesCache = mutableMapOf<String, SharedPreferences>()

    /**
     * Returns the ``safe`` version of the given storage name
     *
     * @param name The name of the storage file
     */
    fun toSafeName(name: String): String {
        // For example, "settings" becomes "settings_safe", so the encrypted file never shares a
        // name with the plain legacy file.
        return name + "_safe"
    }

    /**
     * Returns the alias used to manage your custom master key.
     *
     * @param context The package context
     */
    private fun getMasterKeyAlias(context: Context): String {

        // Location of the custom master key alias
        val preferenceName = "semaster_key_preferences"
        val keyName = "semaster_key_alias"

        // Check if there is already an alias for your secure preferences master key
        val storage = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        // The alias is kept in plain preferences so every run builds the same master key. A
        // missing value and an empty one are treated alike.
        var keyAlias = storage.getString(keyName, "")

        // If such an alias is not defined in your storage, store the default one
        if (keyAlias.isNullOrEmpty()) {
            // apply() writes asynchronously, but the alias is returned at once, so this call
            // already uses it.
            keyAlias = "keyAlias_schneider"
            val editor = storage.edit()
            editor.putString(keyName, keyAlias)
            editor.apply()
        }

        return keyAlias
    }

    /**
     * Get ``safe`` SharedPreferences (i.e. encrypted ones) associated to your namespace
     *
     * @param context The package context
     * @param name The name of the storage file
     */
    fun getEncryptedPrefs(
        context: Context,
        name: String
    ): SharedPreferences {
        // One instance per file name for the life of the process. Later calls reuse it whatever
        // context they pass.
        var prefs = preferencesCache[name]

        // Create secure preferences, unless they were already accessed earlier
        if (prefs == null) {
            val masterKeyAlias = getMasterKeyAlias(context)
            val spec =
                MasterKey.Builder(context, masterKeyAlias)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

            // AES256_SIV is deterministic, so an encrypted key always maps to the same stored name
            // and lookups work. Values use randomized AES256_GCM.
            prefs = EncryptedSharedPreferences.create(
                context,
                name,
                spec,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            preferencesCache[name] = prefs
        }

        return prefs
    }

    /**
     * Returns the ``write-lock`` version of the given key
     *
     * @param key The name of the key
     */
    private fun toWriteLockKey(key: String): String {
        // For example, "pin" becomes "pin_wlock". The lock sits in the same file as the value it
        // guards.
        return key + "_wlock"
    }

    /**
     * The ``write-lock`` mechanism protects data against possible hijacking.
     *
     * Unless an opt-out value is found in the storage, the caller must provide the same
     * value as the one found in the storage, meaning it must be the locker used on
     * the last write operation of the raw data on the storage.
     *
     * In legacy mode the locker is checked against the unsafe storage, otherwise against
     * the safe storage.
     *
     * @return <code>true</code> or <code>false</code>
     */
    fun isLockerValid(legacyLocker: String, encryptLocker: String, locker: String?) = when {
        // An empty stored lock means unlocked: any locker passes, null included. Otherwise only an
        // exact match passes, so a null locker fails. Each mode consults only one store's lock.
        legacyMode -> (legacyLocker.isEmpty() || legacyLocker == locker)
        else -> (encryptLocker.isEmpty() || encryptLocker == locker)
    }

    /**
     * Use existing safe and unsafe (i.e. deprecated) shared preferences to gather all key/pair values
     *
     * In legacy mode, the values of the unsafe storage overwrite the ones of the safe storage.
     *
     * @param legacyPreferences SharedPreferences from the legacy storage
     * @param preferences SharedPreferences from the safe storage
     * @return The list of key/value pairs (dictionary) from all the storages
     */
    private fun mergeAll(
        legacyPreferences: SharedPreferences,
        preferences: SharedPreferences
    ): MutableMap<String, Any?> {

        val input = preferences.all
        // This is a copy, so the later overlay never touches the safe store's own map.
        val output = mutableMapOf<String, Any?>(*input.toList().toTypedArray())

        // On a key clash the legacy value wins.
        if (legacyMode) {
            // Overwrite values found in the safe storage
            output.putAll(legacyPreferences.all)
        }

        return output
    }

    /**
     * Clear both the secure and the unencrypted storage files.
     *
     * Unless the write lock of every stored key accepts the given locker, nothing is cleared.
     *
     * @param locker The write lock value checked against the stored ones
     */
    fun migrate(context: Context, name: String, locker: String = "") {

        // Access secure store
        val safeName = toSafeName(name)
        val prefs = getEncryptedPrefs(context, safeName)

        // Check the write lock of every stored key
        val legacyStorage = context.getSharedPreferences(name, Context.MODE_PRIVATE)
        // Lock entries are keys too, so "a_wlock" has its own "a_wlock_wlock" checked. That lock
        // is normally empty and passes. When both stores are empty the loop is skipped and the
        // clear goes ahead.
        for ((key, _) in mergeAll(legacyStorage, prefs)) {

            val lockKey = toWriteLockKey(key)
            val writeLeg = legacyStorage.getString(lockKey, "")!!
            val writePriv = prefs.getString(lockKey, "")!!
            // A single rejected lock aborts the whole call, leaving both stores untouched.
            if (!isLockerValid(writeLeg, writePriv, locker)) {
                // No migration, no files removal
                return
            }
        }

        // All write locks passed: clear both the safe and the unsafe store
        prefs.edit().clear().apply()
        // Each clear is applied asynchronously and separately, so the two files are not cleared as
        // one atomic step.
        legacyStorage.edit().clear().apply()
    }

    // MARK - Retrieving values

    /**
     * Get a boolean value from the store matching the current mode.
     *
     * In legacy mode the value is copied to the safe store, otherwise it is removed from the legacy one.
     *
     * @param context The package context
     * @param name The name of the storage file
     * @param key The key to the value
     * @param defValue The value returned if none is found
     */
    fun getBoolean(context: Context, name: String, key: String, defValue: Boolean): Boolean {
        val safeName = toSafeName(name)
        // Legacy mode reads the plain file (null if the name is empty). Otherwise it reads the
        // encrypted one.
        val prefs = getPreferencesFor(context, safeName, name)
        val value = prefs?.getBoolean(key, defValue)

        if (!legacyMode) {
            // Every read outside legacy mode deletes the key from the plain file, so the legacy
            // copy is gone after the first read.
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).apply()
        } else {
            val safeStore = getEncryptedPrefs(context, safeName)
            // In legacy mode a key missing from the plain file yields defValue, and defValue is
            // then written into the safe store. Only a null store leads to removal.
            if (value != null) {
                safeStore.edit().putBoolean(key, value).apply()
            } else {
                safeStore.edit().remove(key).apply()
            }
        }
        return value ?: defValue
    }

    /**
     * Get a long value from the store matching the current mode.
     *
     * In legacy mode the value is copied to the safe store, otherwise it is removed from the legacy one.
     *
     * @param context The package context
     * @param name The name of the storage file
     * @param key The key to the value
     * @param defValue The value returned if none is found
     */
    fun getLong(context: Context, name: String, key: String, defValue: Long): Long {
        val safeName = toSafeName(name)
        val prefs = getPreferencesFor(context, safeName, name)
        // Same flow as getBoolean. A missing legacy key stores defValue in the safe store.
        val value = prefs?.getLong(key, defValue)

        if (!legacyMode) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).apply()
        } else {
            val safeStore = getEncryptedPrefs(context, safeName)
            if (value != null) {
                safeStore.edit().putLong(key, value).apply()
            } else {
                safeStore.edit().remove(key).apply()
            }
        }
        return value ?: defValue
    }

    /**
     * Get a string value from the store matching the current mode.
     *
     * In legacy mode the value is copied to the safe store, otherwise it is removed from the legacy one.
     *
     * @param context The package context
     * @param name The name of the storage file
     * @param key The key to the value
     * @param defValue The value returned if none is found
     */
    fun getString(context: Context, name: String, key: String, defValue: String?): String? {
        val safeName = toSafeName(name)
        val prefs = getPreferencesFor(context, safeName, name)
        // Returns whatever getString yields. With no store this is null, not defValue, unlike the
        // boolean and long variants.
        val value = prefs?.getString(key, defValue)

        if (!legacyMode) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().remove(key).apply()
        } else {
            val safeStore = getEncryptedPrefs(context, safeName)
            // A null result (missing key with a null default) removes the key from the safe store.
            if (value != null) {
                safeStore.edit().putString(key, value).apply()
            } else {
                safeStore.edit().remove(key).apply()
            }
        }
        return value
    }

    /**
     * Delete data from existing safe and unsafe storage, given the correct locker
     *
     * @param context The package context
     * @param name The name of the storage file
     * @param key The key to the value
     * @param locker An optional write-lock value (e.g. from user session, etc)
     * @return <code>true</code> or <code>false</code> depending on the write-lock policy
     */
    fun clearLocked(context: Context, name: String, key: String, locker: String = ""): Boolean {
        var result = false

        // Access the storage given the namespace
        val safeName = toSafeName(name)
        val lockKey = toWriteLockKey(key)
        val safeStore = getEncryptedPrefs(context, safeName)
        val legacyStorage = context.getSharedPreferences(name, Context.MODE_PRIVATE)

        val writeLeg = legacyStorage.getString(lockKey, "")!!
        val writePriv = safeStore.getString(lockKey, "")!!

        // The lock is checked against the current mode's store only, yet both stores lose the
        // value and the lock.
        if (isLockerValid(writeLeg, writePriv, locker)) {
            // Clear the value and its write lock from both stores
            safeStore.edit().remove(key).apply()
            safeStore.edit().remove(lockKey).apply()
            legacyStorage.edit().remove(key).apply()
            legacyStorage.edit().remove(lockKey).apply()

            // Acknowledge success
            result = true
        }

        return result
    }

    /**
     * Set a boolean value in the unlocked stores (the safe one, plus the legacy one in legacy mode).
     *
     * If the specified ``name`` value is empty or if the write lock rejects the locker, discard the operation.
     *
     * @param context The package context
     * @param name The name of the storage file
     * @param key The key to the value
     * @param value The desired value
     * @param locker Value to be checked against the written locker
     * @param storeLocker Whether the locker is stored as the new write lock
     * @return <code>true</code> or <code>false</code> depending on the write-lock policy
     */
    fun putBoolean(
        context: Context,
        name: String,
        key: String,
        value: Boolean,
        locker: String? = "",
        storeLocker: Boolean = false
    ): Boolean {
        // Prepare key and result
        val lockKey = toWriteLockKey(key)

        // Update all the existing and unlocked stores
        val stores = findUnlockedPrefs(context, lockKey, locker, toSafeName(name), name)
        // Empty when the name is empty or the lock rejects the locker. Outside legacy mode only
        // the safe store is written. With storeLocker false, any existing lock is removed, so such
        // a write leaves the key unlocked.
        stores.forEach {
            it.edit().putBoolean(key, value).apply()
            storeLocker(storeLocker, it, lockKey, locker)
        }
        // True when at least one store was written.
        return stores.size >= 1
    }

    /**
     * Set a float value in the unlocked stores (the safe one, plus the legacy one in legacy mode).
     *
     * If the specified ``name`` value is empty or if the write lock rejects the locker, discard the operation.
     *
     * @param context The package context
     * @param name The name of the storage file
     * @param key The key to the value
     * @param value The desired value
     * @param locker Value to be checked against the written locker
     * @param storeLocker Whether the locker is stored as the new write lock
     * @return <code>true</code> or <code>false</code> depending on the write-lock policy
     */
    fun putFloat(
        context: Context,
        name: String,
        key: String,
        value: Float,
        locker: String? = "",
        storeLocker: Boolean = false
    ): Boolean {

        // Prepare key and result
        val lockKey = toWriteLockKey(key)

        // Update all the existing and unlocked stores
        val stores = findUnlockedPrefs(context, lockKey, locker, toSafeName(name), name)
        stores.forEach {
            it.edit().putFloat(key, value).apply()
            storeLocker(storeLocker, it, lockKey, locker)
        }
        return stores.size >= 1
    }

    /**
     * Set an int value in the unlocked stores (the safe one, plus the legacy one in legacy mode).
     *
     * If the specified ``name`` value is empty or if the write lock rejects the locker, discard the operation.
     *
     * @param context The package context
     * @param name The name of the storage file
     * @param key The key to the value
     * @param value The desired value
     * @param locker Value to be checked against the written locker
     * @param storeLocker Whether the locker is stored as the new write lock
     * @return <code>true</code> or <code>false</code> depending on the write-lock policy
     */
    fun putInt(
        context: Context,
        name: String,
        key: String,
        value: Int,
        locker: String? = "",
        storeLocker: Boolean = false
    ): Boolean {

        // Prepare key and result
        val lockKey = toWriteLockKey(key)

        // Update all the existing and unlocked stores
        val stores = findUnlockedPrefs(context, lockKey, locker, toSafeName(name), name)
        stores.forEach {
            it.edit().putInt(key, value).apply()
            storeLocker(storeLocker, it, lockKey, locker)
        }
        return stores.size >= 1
    }

    /**
     * Set a long value in the unlocked stores (the safe one, plus the legacy one in legacy mode).
     *
     * If the specified ``name`` value is empty or if the write lock rejects the locker, discard the operation.
     *
     * @param context The package context
     * @param name The name of the storage file
     * @param key The key to the value
     * @param value The desired value
     * @param locker Value to be checked against the written locker
     * @param storeLocker Whether the locker is stored as the new write lock
     * @return <code>true</code> or <code>false</code> depending on the write-lock policy
     */
    fun putLong(
        context: Context,
        name: String,
        key: String,
        value: Long,
        locker: String? = "",
        storeLocker: Boolean = false
    ): Boolean {

        // Prepare key and result
        val lockKey = toWriteLockKey(key)

        // Update all the existing and unlocked stores
        val stores = findUnlockedPrefs(context, lockKey, locker, toSafeName(name), name)
        stores.forEach {
            it.edit().putLong(key, value).apply()
            storeLocker(storeLocker, it, lockKey, locker)
        }
        return stores.size >= 1
    }

    /**
     * Set a string value in the unlocked stores (the safe one, plus the legacy one in legacy mode).
     *
     * If the specified ``name`` value is empty or if the write lock rejects the locker, discard the operation.
     *
     * @param context The package context
     * @param name The name of the storage file
     * @param key The key to the value
     * @param value The desired value
     * @param locker Value to be checked against the written locker
     * @param storeLocker Whether the locker is stored as the new write lock
     * @return <code>true</code> or <code>false</code> depending on the write-lock policy
     */
    fun putString(
        context: Context,
        name: String,
        key: String,
        value: String?,
        locker: String? = "",
        storeLocker: Boolean = false
    ): Boolean {

        // Prepare key and register write-lock
        val lockKey = toWriteLockKey(key)

        // Update all the existing and unlocked stores
        val stores = findUnlockedPrefs(context, lockKey, locker, toSafeName(name), name)
        stores.forEach {
            // A null value removes the key, as SharedPreferences treats putString(key, null) like
            // remove.
            it.edit().putString(key, value).apply()
            storeLocker(storeLocker, it, lockKey, locker)
        }
        return stores.size >= 1
    }

    /**
     * Returns the shared preferences to read from given the storage settings.
     *
     * In legacy mode these are the unsafe preferences (none if their name is empty), otherwise the safe ones.
     *
     * @param context The package context
     * @param preferenceFileName Filename for the safe (encrypted) shared preferences file
     * @param legacyPreferencesFileName Name of the unsafe (we must define permission and read access)
     */
    fun getPreferencesFor(
        context: Context,
        preferenceFileName: String,
        legacyPreferencesFileName: String
    ): SharedPreferences? = when {
        // An empty legacy name in legacy mode means there is nothing to read, hence null.
        legacyMode -> when (legacyPreferencesFileName.isNotEmpty()) {
            true -> context.getSharedPreferences(legacyPreferencesFileName, Context.MODE_PRIVATE)
            false -> null // we do not have the file name, nothing to do
        }
        else -> getEncryptedPrefs(context, preferenceFileName)
    }

    /**
     * Returns a list of usable sharedPreferences and respect of the locker value
     *
     * If one requires both the unsafe preferences file to be checked as well as the safe one, then the legacy
     * one is mentioned on the second position. Also if provided, that legacy name can not be empty.
     *
     * @param context The package context
     * @param lockKey Our lock key, typically: [key]_wlock
     * @param preferenceFileName Filename for the safe shared preferences file
     * @param legacyPreferencesFileName Name of the unsafe (we must define permission and read access)
     * @param locker Value to be checked against the written value
     */
    fun findUnlockedPrefs(
        context: Context,
        lockKey: String,
        locker: String?,
        preferenceFileName: String,
        legacyPreferencesFileName: String
    ): MutableList<SharedPreferences> {
        // The returned order is the safe store first, then the legacy store in legacy mode.
        val prefs = mutableListOf<SharedPreferences>()

        // Only check the lock when a legacy file name is given
        if (legacyPreferencesFileName.isNotEmpty()) {
            // An empty legacy name skips everything, including the safe store, so callers get an
            // empty list and report failure.
            val storePrefs = getEncryptedPrefs(context, preferenceFileName)
            val legacyPrefs =
                context.getSharedPreferences(legacyPreferencesFileName, Context.MODE_PRIVATE)

            val writeLock = legacyPrefs.getString(lockKey, "")!!
            val writeLockSafe = storePrefs.getString(lockKey, "")!!

            // Both stores are added or neither, since one lock decision covers both.
            if (isLockerValid(writeLock, writeLockSafe, locker)) {
                prefs.add(storePrefs)
                // In legacy mode, the unsafe store is updated as well
                if (legacyMode) {
                    prefs.add(legacyPrefs)
                }
            }
        }
        return prefs
    }

    /**
     * Associate the write lock with the stored preference
     *
     * Unless storing is requested and the locker is not empty, the write lock is removed from the storage.
     * Otherwise the given locker is stored under the write lock key.
     *
     * @param store Whether the locker has to be stored
     * @param preferences The storage to update
     * @param lockKey Our lock key, typically: [key]_wlock
     * @param locker Value to be checked against the written value
     */
    private fun storeLocker(
        store: Boolean,
        preferences: SharedPreferences,
        lockKey: String,
        locker: String?
    ) = when {
        // A null or empty locker can never become a lock, because it would read back as unlocked
        // anyway.
        !store || locker.isNullOrEmpty() -> preferences.edit().remove(lockKey).apply()
        else -> preferences.edit().putString(lockKey, locker).apply()
    }
}
