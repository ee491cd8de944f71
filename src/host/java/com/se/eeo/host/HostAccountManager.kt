/*
 * Runs Android's account manager inside Robolectric so that it reaches real authenticator
 * services. One device-wide store of accounts, user data and tokens sits in the companion and is
 * guarded by the lock on `store`. Calls that need an authenticator go through `ask`. `ask` finds
 * the authenticator through `authenticators()`, which reads the manifest and binds each service
 * once, then passes the authenticator a binder response that completes a `Future`. `Future` hands
 * its result to `getResult` waiters and posts it to the caller's callback. `reset` empties
 * everything between runs, and `asApp` sets the package name that `ask` reports as the caller.
 */
package com.se.eeo.host

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.accounts.AuthenticatorDescription
import android.accounts.AuthenticatorException
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.accounts.IAccountManager
import android.accounts.OperationCanceledException
import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Android's AccountManager as the system runs it, for Robolectric (whose own shadow keeps accounts
 * but never asks an authenticator): one store of accounts for the device, and the requests that
 * need an authenticator (addAccount, getAuthToken) are handed to the authenticator service the
 * manifest declares for the account type, through its binder, as the system does. An intent it
 * answers is started from the caller's activity; its screen answers later through the response.
 * The authenticator is always asked (as with customTokens="true"). Calls made inside [asApp] come
 * from that other app.
 */
@Implements(AccountManager::class)
class HostAccountManager {

    /**
     * Nothing runs here: each instance reads and writes only the companion's shared collections,
     * so every AccountManager on the device sees one store.
     */
    @Implementation
    protected fun __constructor__(context: Context, service: IAccountManager?) {
    }

    /**
     * A copy taken under the lock, so a later add or remove doesn't change an array already handed
     * out.
     */
    @Implementation
    protected fun getAccounts(): Array<Account> = synchronized(store) { accounts.toTypedArray() }

    /**
     * A null type matches every account.
     */
    @Implementation
    protected fun getAccountsByType(type: String?): Array<Account> =
        synchronized(store) { accounts.filter { type == null || it.type == type }.toTypedArray() }

    /**
     * Everything under one lock, so a check and the following insert can't interleave with another
     * thread's add.
     */
    @Implementation
    protected fun addAccountExplicitly(account: Account, password: String?, extras: Bundle?): Boolean = synchronized(store) {
        // A duplicate is refused and its existing user data is left as it was.
        if (account in accounts) return false
        accounts.add(account)
        // Each extra is read with getString, so a value that isn't text is stored as null.
        extras?.keySet()?.forEach { store.getOrPut(account) { mutableMapOf() }[it] = extras.getString(it) }
        true
    }

    /**
     * Works without the account being present and yields null for an unknown account or key.
     */
    @Implementation
    protected fun getUserData(account: Account?, key: String?): String? = synchronized(store) { store[account]?.get(key) }

    @Implementation
    protected fun setUserData(account: Account, key: String, value: String?) {
        // Writes to an account not in the list are dropped.
        synchronized(store) { if (account in accounts) store.getOrPut(account) { mutableMapOf() }[key] = value }
    }

    @Implementation
    protected fun setAuthToken(account: Account, authTokenType: String, authToken: String?) {
        // Same rule as user data: tokens are kept only for known accounts, one per token type.
        synchronized(store) { if (account in accounts) tokens.getOrPut(account) { mutableMapOf() }[authTokenType] = authToken }
    }

    /**
     * Reads only the cache; the authenticator is never asked here.
     */
    @Implementation
    protected fun peekAuthToken(account: Account?, authTokenType: String?): String? = synchronized(store) { tokens[account]?.get(authTokenType) }

    /**
     * Nothing is recorded; the answer is just whether the account exists.
     */
    @Implementation
    protected fun setAccountVisibility(account: Account, packageName: String, visibility: Int): Boolean =
        synchronized(store) { account in accounts }

    /**
     * Removes the account at once and returns an already-finished future; no authenticator is
     * asked.
     */
    @Implementation
    protected fun removeAccount(
        account: Account,
        activity: Activity?,
        callback: AccountManagerCallback<Bundle>?,
        handler: Handler?
    ): AccountManagerFuture<Bundle> {
        // The result is the list removal, so an account that was never added gives false while its
        // maps are still cleared.
        val removed = synchronized(store) {
            store.remove(account)
            tokens.remove(account)
            accounts.remove(account)
        }
        // The future finishes before it is returned, so getResult never blocks; a callback still
        // runs later on the handler.
        return Future(callback, handler).also { it.finish(Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, removed) }, null) }
    }

    /**
     * Reads the manifest and binds services on each call, through the same path that `ask` uses.
     */
    @Implementation
    protected fun getAuthenticatorTypes(): Array<AuthenticatorDescription> = authenticators().map { it.first }.toTypedArray()

    /**
     * The authenticator receives the options with the caller's package name added.
     */
    @Implementation
    protected fun addAccount(
        accountType: String,
        authTokenType: String?,
        requiredFeatures: Array<String>?,
        addAccountOptions: Bundle?,
        activity: Activity?,
        callback: AccountManagerCallback<Bundle>?,
        handler: Handler?
    ): AccountManagerFuture<Bundle> = ask(accountType, addAccountOptions, activity, callback, handler) { response, options ->
        addAccount(response, accountType, authTokenType, requiredFeatures, options)
    }

    /**
     * Goes to the authenticator every time, even when a token is cached.
     */
    @Implementation
    protected fun getAuthToken(
        account: Account,
        authTokenType: String,
        options: Bundle?,
        activity: Activity?,
        callback: AccountManagerCallback<Bundle>?,
        handler: Handler?
    ): AccountManagerFuture<Bundle> = ask(account.type, options, activity, callback, handler) { response, all ->
        getAuthToken(response, account, authTokenType, all)
    }

    /**
     * The overload without an activity passes null, so any intent comes back in the result instead
     * of being started.
     */
    @Implementation
    protected fun getAuthToken(
        account: Account,
        authTokenType: String,
        options: Bundle?,
        notifyAuthFailure: Boolean,
        callback: AccountManagerCallback<Bundle>?,
        handler: Handler?
    ): AccountManagerFuture<Bundle> = getAuthToken(account, authTokenType, options, null as Activity?, callback, handler)

    /**
     * Hands a request to the authenticator of [accountType], with the caller's package name in the
     * options as AccountManager adds it.
     */
    private fun ask(
        accountType: String,
        options: Bundle?,
        activity: Activity?,
        callback: AccountManagerCallback<Bundle>?,
        handler: Handler?,
        request: IAccountAuthenticator.(IAccountAuthenticatorResponse, Bundle) -> Unit
    ): AccountManagerFuture<Bundle> {
        // Created first, so that an unknown type can still be reported through it.
        val future = Future(callback, handler)
        // A copy, so the package name added next doesn't end up in the caller's Bundle.
        val all = Bundle(options ?: Bundle())
        // Inside `asApp` the other app's package is reported; otherwise the test application's
        // package is.
        all.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, caller ?: RuntimeEnvironment.getApplication().packageName)
        // The first authenticator whose declared type matches is used.
        val authenticator = authenticators().firstOrNull { it.first.type == accountType }?.second
        // An unknown type fails the future instead of throwing, so the error surfaces from
        // getResult.
        if (authenticator == null) {
            future.finish(null, IllegalArgumentException("No authenticator for account type $accountType"))
            return future
        }
        // The authenticator reports back through this binder; the future finishes only when
        // onResult or onError arrives.
        val response = object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(result: Bundle?) {
                @Suppress("DEPRECATION")
                val intent = result?.getParcelable<Intent>(AccountManager.KEY_INTENT)
                // An intent with an activity is started and the future stays open until that
                // screen answers through the same response. Without an activity, the Bundle
                // holding the intent becomes the result.
                if (intent != null && activity != null) activity.startActivity(intent) else future.finish(result, null)
            }

            override fun onRequestContinued() {
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                // The error code decides the exception type that getResult throws.
                future.finish(null, failure(errorCode, errorMessage))
            }
        }
        // May answer synchronously, in which case the future is already done when it is returned.
        authenticator.request(response, all)
        return future
    }

    /** The future of a request; its callback runs on the handler (the main thread by default). */
    private class Future(private val callback: AccountManagerCallback<Bundle>?, private val handler: Handler?) : AccountManagerFuture<Bundle> {
        /**
         * Counts down once; `isDone` and `getResult` both depend on it.
         */
        private val done = CountDownLatch(1)
        private var result: Bundle? = null
        private var error: Exception? = null

        fun finish(value: Bundle?, failure: Exception?) {
            // Only the first outcome counts, so an answer that arrives after a cancel is dropped.
            if (done.count == 0L) return
            result = value
            error = failure
            done.countDown()
            // Posted rather than run inline; without a handler it goes to the main looper, so it
            // runs only once that looper is idled.
            callback?.let { (handler ?: Handler(Looper.getMainLooper())).post { it.run(this) } }
        }

        override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
            // Recorded as an OperationCanceledException failure, which is what `isCancelled`
            // checks for.
            finish(null, OperationCanceledException())
            return true
        }

        override fun isCancelled() = error is OperationCanceledException

        override fun isDone() = done.count == 0L

        /**
         * With a timeout of Long.MAX_VALUE milliseconds, this waits without a practical limit.
         */
        override fun getResult(): Bundle = getResult(Long.MAX_VALUE, TimeUnit.MILLISECONDS)

        override fun getResult(timeout: Long, unit: TimeUnit): Bundle {
            // Blocking on the main looper would stop callbacks that are posted there, so waiting
            // from it is refused unless the result is already in.
            if (!isDone && Looper.myLooper() == Looper.getMainLooper()) {
                throw IllegalStateException("calling this from your main thread can lead to deadlock")
            }
            // Running out of time surfaces as OperationCanceledException, the same way as a
            // cancel.
            if (!done.await(timeout, unit)) throw OperationCanceledException("timed out")
            error?.let { throw it }
            // A finish with a null bundle and no error yields an empty Bundle.
            return result ?: Bundle()
        }
    }

    companion object {
        /**
         * Static, so the data outlives every AccountManager instance. All four collections share
         * the lock on `store`.
         */
        private val accounts = mutableListOf<Account>()
        private val store = mutableMapOf<Account, MutableMap<String, String?>>()
        private val tokens = mutableMapOf<Account, MutableMap<String, String?>>()
        /**
         * Keyed by service class name; each entry is the bound binder of one created service.
         */
        private val services = mutableMapOf<String, IAccountAuthenticator>()
        /**
         * Volatile so that a request made on another thread inside `asApp` sees the package name.
         */
        @Volatile
        private var caller: String? = null

        /** Runs [block] as another app (its package name) calling AccountManager. */
        fun <T> asApp(packageName: String, block: () -> T): T {
            // Cleared in the finally block, so an exception inside `block` doesn't leave later
            // calls running as that app.
            caller = packageName
            try {
                return block()
            } finally {
                caller = null
            }
        }

        /** A device with no accounts (the store lives as long as the JVM, as the system's does). */
        fun reset() {
            synchronized(store) {
                accounts.clear()
                store.clear()
                tokens.clear()
                // Clearing `services` means the next request creates and binds the authenticator
                // services again.
                services.clear()
            }
        }

        /** As AccountManager turns an authenticator's error into the future's exception. */
        private fun failure(code: Int, message: String?): Exception = when (code) {
            // For example, ERROR_CODE_CANCELED becomes an OperationCanceledException, which also
            // makes `isCancelled` true.
            AccountManager.ERROR_CODE_CANCELED -> OperationCanceledException(message)
            AccountManager.ERROR_CODE_NETWORK_ERROR -> IOException(message)
            AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION -> UnsupportedOperationException(message)
            AccountManager.ERROR_CODE_BAD_ARGUMENTS -> IllegalArgumentException(message)
            else -> AuthenticatorException(message)
        }

        /**
         * The authenticators of the manifest: each service answering
         * android.accounts.AccountAuthenticator, with its account-authenticator xml, bound once.
         */
        private fun authenticators(): List<Pair<AuthenticatorDescription, IAccountAuthenticator>> {
            val context = RuntimeEnvironment.getApplication()
            // The system holds this permission when it calls an authenticator.
            shadowOf(context).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
            // Limited to the app's own package, so only authenticators the manifest declares are
            // found.
            val intent = Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.packageName)
            return context.packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA).mapNotNull { info ->
                val service = info.serviceInfo
                // A service without the metadata entry is skipped.
                val xml = service.metaData?.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME) ?: return@mapNotNull null
                val parser = context.resources.getXml(xml)
                // Moves forward to the first start tag, the root element whose attributes describe
                // the authenticator.
                while (parser.next() != XmlPullParser.START_TAG) continue
                val typeId = parser.getAttributeResourceValue(ANDROID, "accountType", 0)
                // accountType may be a string resource or literal text; a resource id of 0 means
                // it was literal.
                val type = if (typeId != 0) context.getString(typeId) else parser.getAttributeValue(ANDROID, "accountType")
                // The label, icon, small icon and preferences ids are left at 0; only the type and
                // customTokens are read.
                val description = AuthenticatorDescription(type, context.packageName, 0, 0, 0, 0,
                    parser.getAttributeBooleanValue(ANDROID, "customTokens", false))
                val binder = synchronized(store) {
                    // Bound only on first use and kept until `reset`, so state held by the
                    // authenticator persists across requests.
                    services.getOrPut(service.name) {
                        @Suppress("UNCHECKED_CAST")
                        val controller = Robolectric.buildService(Class.forName(service.name) as Class<Service>, intent).create()
                        IAccountAuthenticator.Stub.asInterface(controller.get().onBind(intent))
                    }
                }
                description to binder
            }
        }

        private const val ANDROID = "http://schemas.android.com/apk/res/android"
    }
}
