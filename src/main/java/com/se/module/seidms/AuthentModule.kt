/*
 * Keeps one process-wide authentication module. It checks every token, login, logout,
 * session-transfer and profile call against its activation state and against a NativeSSO service
 * supplied at creation, then forwards the call to that service. getOrCreate builds the single
 * instance and stores the service. activate registers three bus request handlers when the state is
 * DEACTIVATED, then marks the module ACTIVATED. deactivate unsubscribes them, and destroy also
 * drops the instance and clears the stored client credential. When the module is not usable, some
 * methods report a "Module_deactivated" failure through their callback, while others only log and
 * return.
 */
package com.se.module.seidms

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.analytics.Analytics
import androidx.activity.result.ActivityResultLauncher
import com.se.module.exception.SEModuleInfoException
import com.se.module.seidms.bus.handlers.SEIDMSRefreshTokenMessageHandler
import com.se.module.seidms.bus.handlers.SEIDMSSetUserMessageHandler
import com.se.module.seidms.bus.handlers.SEIDMShowProfileCompletionMessageHandler
import com.se.module.seidms.exception.SEAuthentModuleException
import com.se.module.seidms.exception.SSOServiceException
import com.se.module.seidms.helpers.SEIDMSLog
import com.se.module.seidms.model.SSOAuthStateToken
import com.se.module.seidms.services.NativeSSO
import com.se.module.seidms.storage.CredentialStorage
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.mode.SEModuleMode
import flow.FlowTime
import options.LoginOptions
import options.LogoutOptions
import app.module.ModuleMode
import app.module.SEModule

/**
 * Singleton authentication module.
 *
 * - Overrides `setStandardMode()` and `activate()` to define module-specific behavior.
 *
 * - Registers request handlers during activation:
 *          +"seidms.refreshtoken"          => SEIDMSRefreshTokenMessageHandler,
 *          +"seidms.showprofilecompletion" => SEIDMShowProfileCompletionMessageHandler,
 *          +"seidms.setuserdata"           => SEIDMSSetUserMessageHandler
 */

class AuthentModule @Throws(SEModuleInfoException::class) private constructor(context: Context, id: String) : SEModule(context, id) {
    companion object {
        @Volatile
        private var instance: AuthentModule? = null

        @Throws(SEModuleInfoException::class)
        fun getOrCreate(context: Context, service: NativeSSO): AuthentModule {
            // Double-checked locking: once an instance exists, the lock is skipped. The second
            // null check inside synchronized stops two racing threads from each building a module.
            // On later calls the service argument is ignored, so only the first caller's NativeSSO
            // is kept. If the constructor throws SEModuleInfoException, instance stays null.
            return instance ?: synchronized(this) {
                instance ?: AuthentModule(context, "seidms").also {
                    // The service is stored before the instance is published, so no thread can
                    // obtain the module without its service.
                    it.ciamService = service
                    instance = it
                }
            }
        }

        /**
         * Never creates a module; returns null before the first getOrCreate and after destroy.
         */
        fun peekInstance(): AuthentModule? = instance
    }

    /**
     * Assigned only in getOrCreate. While it is null, every gated method treats the module as
     * unusable, even when it is ACTIVATED.
     */
    private var ciamService: NativeSSO? = null

    private val refreshTokenHandler: SEIDMSRefreshTokenMessageHandler = SEIDMSRefreshTokenMessageHandler()
    private val profileCompletionHandler: SEIDMShowProfileCompletionMessageHandler =
        SEIDMShowProfileCompletionMessageHandler()
    private val setUserDataHandler: SEIDMSSetUserMessageHandler = SEIDMSSetUserMessageHandler()

    /**
     * Called only from activate, and only when coming from DEACTIVATED, so repeated activate calls
     * do not subscribe the same handlers twice.
     */
    private fun registerHandlers() {
        subscribeRequest(
            "seidms.refreshtoken",
            "seidms.refreshtoken",
            refreshTokenHandler
        )
        subscribeRequest(
            "seidms.showprofilecompletion",
            "seidms.showprofilecompletion",
            profileCompletionHandler
        )
        subscribeRequest(
            "seidms.setuserdata",
            "seidms.setuserdata",
            setUserDataHandler
        )
    }

    /**
     * Leaves activationState unchanged. After calling this alone, a later activate will not
     * re-register the handlers unless the state is DEACTIVATED.
     */
    fun unregisterHandlers() {
        unsubscribe("seidms.refreshtoken")
        unsubscribe("seidms.showprofilecompletion")
        unsubscribe("seidms.setuserdata")
    }

    fun deactivate(reason: String) {
        unregisterHandlers()
        activationState = ActivationState.DEACTIVATED
        SEIDMSLog.info("Module_deactivated")
    }

    /**
     * Deactivates before clearing the singleton, so the old instance's handlers are gone. The next
     * getOrCreate then builds a fresh module and takes a new service.
     */
    fun destroy() {
        deactivate("destroy")
        instance = null
        CredentialStorage.clientCredential = null
    }

    override fun setStandardMode() {
        activate(SEModuleMode.STANDARD)
    }

    /**
     * The mode is overwritten on every call, but handlers are registered only on a DEACTIVATED to
     * ACTIVATED transition. Example: activate, then activate again, registers once. Activate,
     * deactivate, then activate registers twice in total, once per transition.
     */
    override fun activate(mode: ModuleMode) {
        this.mode = mode

        if (activationState == ActivationState.DEACTIVATED) {
            registerHandlers()
        }

        activationState = ActivationState.ACTIVATED
        SEIDMSLog.info("Module_activated")
    }

    /**
     * Set by launchLogin and launchLogout to the wall-clock milliseconds of the launch. It stays
     * null until one of them runs while the module is usable.
     */
    var lastFlowTime: FlowTime? = null
        private set

    fun isNativeSsoAvailable(context: Context): Boolean {
        // A static check that ignores activation state and the stored service.
        return NativeSSO.isAvailable(context)
    }

    fun requestToken(
        activity: Activity? = null,
        onTokenReceived: (Result<SSOAuthStateToken?>) -> Unit
    ) {
        // Copies the mutable field into a local so the null check smart-casts it. The later
        // methods follow the same pattern.
        val service = ciamService
        // Both conditions are needed. For example, ACTIVATED with no service still takes the
        // failure path.
        if (activationState != ActivationState.ACTIVATED || service == null) {
            SEIDMSLog.error("Module_deactivated")
            // The failure is wrapped with SSOServiceException.fromThrowable, matching the error
            // type the service path is expected to deliver.
            onTokenReceived(
                Result.failure(
                    SSOServiceException.fromThrowable(
                        SEAuthentModuleException("Module_deactivated")
                    )
                )
            )
            return
        }
        service.getToken(activity, onTokenReceived)
    }

    fun refreshAccessToken(
        activity: Activity? = null,
        onTokenRefreshed: (Result<SSOAuthStateToken>) -> Unit
    ) {
        val service = ciamService
        if (activationState != ActivationState.ACTIVATED || service == null) {
            SEIDMSLog.error("Module_deactivated")
            onTokenRefreshed(
                Result.failure(
                    SSOServiceException.fromThrowable(
                        SEAuthentModuleException("Module_deactivated")
                    )
                )
            )
            return
        }
        service.refreshToken(activity, onTokenRefreshed)
    }

    /**
     * When inactive this only logs; neither the launcher nor options is used.
     */
    fun launchLogin(resultLauncher: ActivityResultLauncher<*>, options: LoginOptions?) {
        val service = ciamService
        // Unlike requestToken, there is no callback to notify here, so the caller only sees a log
        // entry.
        if (activationState != ActivationState.ACTIVATED || service == null) {
            SEIDMSLog.error("Module_deactivated")
            return
        }
        SEIDMSLog.debug("AUTH_FLOW_LAUNCHED")

        // The timestamp is taken before the analytics event and the login launch.
        lastFlowTime = FlowTime(System.currentTimeMillis())
        Analytics.logEvent(info.name, "AUTH_FLOW_LAUNCHED", Bundle(), this)
        service.login(resultLauncher, options)
    }

    fun launchLogout(resultLauncher: ActivityResultLauncher<*>, options: LogoutOptions? = null) {
        val service = ciamService
        if (activationState != ActivationState.ACTIVATED || service == null) {
            SEIDMSLog.error("Module_deactivated")
            return
        }
        SEIDMSLog.debug("AUTH_LOGOUT")

        lastFlowTime = FlowTime(System.currentTimeMillis())
        Analytics.logEvent(info.name, "AUTH_LOGOUT", Bundle(), this)
        service.logout(resultLauncher, options)
    }

    fun runSso(activity: Activity, callback: (Result<SSOAuthStateToken?>) -> Unit) {
        val service = ciamService
        // When the module is unusable, the callback is never invoked, so callers must not wait on
        // it for this case.
        if (activationState != ActivationState.ACTIVATED || service == null) {
            SEIDMSLog.error("Module_deactivated")
            return
        }
        service.runSSO(activity, callback)
    }

    fun transferSession(
        activity: Activity,
        targetAppName: String,
        targetLinkUri: String?,
        openWebsite: Boolean,
        onEncodedUrlReceived: (Result<String>) -> Unit
    ) {
        // This failure is the bare SEAuthentModuleException, not wrapped in SSOServiceException as
        // it is in requestToken.
        if (activationState != ActivationState.ACTIVATED || ciamService == null) {
            onEncodedUrlReceived(
                Result.failure(SEAuthentModuleException("Module_deactivated"))
            )
            return
        }

        // The catch only covers exceptions thrown before refreshAccessToken returns. It also
        // covers exceptions from the callback if the refresh invokes that callback synchronously.
        try {
            // A fresh access token is needed before the session can be transferred
            refreshAccessToken(activity) { result ->
                if (result.isSuccess) {
                    // This is non-null here because refreshAccessToken only reaches the service
                    // after seeing ciamService set, and nothing in this class clears that field.
                    val service = ciamService!!
                    // The access token from the refreshed state is handed to sessionTransfer,
                    // which delivers the encoded URL result unchanged.
                    val tokenState = result.getOrThrow()
                    service.sessionTransfer(
                        activity,
                        targetAppName,
                        targetLinkUri,
                        tokenState.accessToken,
                        openWebsite
                    ) { transferResult ->
                        onEncodedUrlReceived(transferResult)
                    }
                } else {
                    val error = result.exceptionOrNull()
                        ?: SEAuthentModuleException("refreshToken failed for sessionTransfer")
                    onEncodedUrlReceived(Result.failure(error))
                }
            }
        } catch (e: Exception) {
            onEncodedUrlReceived(Result.failure(e))
        }
    }

    fun updateUserData(
        userData: Map<String, Any?>,
        callback: (Result<Map<String, Any?>>) -> Unit
    ) {
        val service = ciamService
        // A failure here is wrapped in SSOServiceException, like requestToken and
        // refreshAccessToken.
        if (activationState != ActivationState.ACTIVATED || service == null) {
            SEIDMSLog.error("Module_deactivated")
            callback(
                Result.failure(
                    SSOServiceException.fromThrowable(
                        SEAuthentModuleException("Module_deactivated")
                    )
                )
            )
            return
        }
        service.setUserData(userData, callback)
    }

    @Throws(SEAuthentModuleException::class)
    fun showManageIdentity(
        activity: Activity,
        identityType: ManageIdentityType,
        verifyOnly: Boolean?,
        cancelLink: Boolean?,
        callback: (Result<SSOAuthStateToken?>) -> Unit
    ) {
        // When the module is unusable, this returns without calling the callback.
        // SSOServiceException thrown synchronously by the service is rethrown as
        // SEAuthentModuleException with the original as its cause.
        try {
            val service = ciamService
            if (activationState != ActivationState.ACTIVATED || service == null) {
                SEIDMSLog.error("Module_deactivated")
                return
            }
            SEIDMSLog.debug("MANAGE_IDENTITY_LAUNCHED")
            // The analytics event is logged before the service call, so it is recorded even if
            // that call throws.
            Analytics.logEvent(info.name, "MANAGE_IDENTITY", Bundle(), this)

            service.showManageIdentity(
                activity,
                identityType,
                verifyOnly,
                cancelLink,
                callback
            )
        } catch (e: SSOServiceException) {
            throw SEAuthentModuleException("Problem during manage identity display", e)
        }
    }

    @Throws(SEAuthentModuleException::class)
    fun showUserProfile(
        activity: Activity,
        callback: (Result<SSOAuthStateToken?>) -> Unit
    ) {
        // Same structure as showManageIdentity: an unusable module only logs, and synchronous
        // SSOServiceException is wrapped.
        try {
            val service = ciamService
            if (activationState != ActivationState.ACTIVATED || service == null) {
                SEIDMSLog.error("Module_deactivated")
                return
            }
            SEIDMSLog.debug("PROFILE EDITION LAUNCHED")
            Analytics.logEvent(info.name, "PROFILE_EDITION", Bundle(), this)

            service.showUserProfile(activity, callback)
        } catch (e: SSOServiceException) {
            throw SEAuthentModuleException("Problem during user profile display", e)
        }
    }

    fun showProfileCompletion(
        activity: Activity,
        callback: (Result<SSOAuthStateToken?>) -> Unit
    ) {
        // This also rethrows SSOServiceException as SEAuthentModuleException, but without a
        // @Throws declaration, so Java callers are not warned of it.
        try {
            val service = ciamService
            if (activationState != ActivationState.ACTIVATED || service == null) {
                SEIDMSLog.error("Module_deactivated")
                return
            }
            SEIDMSLog.debug("PROFILE_COMPLETION_LAUNCHED")
            Analytics.logEvent(info.name, "PROFILE_COMPLETION", Bundle(), this)

            service.showUserProfileCompletion(activity, callback)
        } catch (e: SSOServiceException) {
            throw SEAuthentModuleException("Problem during profile completion display", e)
        }
    }
}
