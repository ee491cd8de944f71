/*
 * Implements ConsentPreferences on top of a map of named ConsentConfig entries: the secondary
 * constructor requires a non-empty map and selects one entry, and each user-facing call resolves
 * userId through UserIdResolver on first use. Consent state is persisted with ConsentStorage as a
 * purpose list tagged with a user id, and reads trust it only when that tag equals the current
 * userId. refreshConsent runs checkConsent in a coroutine, which fetches the preference center
 * definition and, when a token exists, the user's stored preferences, then merges, resolves or
 * replaces the cached list. updateConsent writes the user's selections locally first and sends
 * receipts only when a token exists.
 */
package com.se.module.seconsent.services.onetrust

import android.app.Activity
import android.content.Context
import android.os.Handler
import com.se.module.seconsent.ConsentConfig
import com.se.module.seconsent.activities.LoginConsentManagerActivity
import com.se.module.seconsent.activities.SettingsConsentManagerActivity
import com.se.module.seconsent.exceptions.SEInvalidConfigurationNameException
import com.se.module.seconsent.exceptions.SEInvalidIdentityTypeException
import com.se.module.seconsent.exceptions.SEMissingConsentDataException
import com.se.module.seconsent.exceptions.SEMissingUserIDException
import com.se.module.seconsent.helpers.ConsentHelper
import com.se.module.seconsent.helpers.ConsentReceiptHelper
import com.se.module.seconsent.helpers.PreferencesHelper
import com.se.module.seconsent.helpers.PurposeMapper
import com.se.module.seconsent.helpers.TokenHelper
import com.se.module.seconsent.helpers.UserIdResolver
import com.se.module.seconsent.models.ConsentData
import com.se.module.seconsent.models.ConsentStatus
import com.se.module.seconsent.models.CorePurpose
import com.se.module.seconsent.models.Purpose
import com.se.module.seconsent.models.response.PreferenceCenter
import com.se.module.seconsent.models.response.PreferenceCenterPurposesByIdentifier
import consentapi.ConsentPreferences
import app.consent.service.ConsentModule
import app.consent.service.ConsentStorage
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.logging.Logger

class SEOneTrustConsentService() : ConsentPreferences {
    /**
     * Assigned only by the secondary constructor, before it calls selectConfiguration, which reads
     * this map to pick config.
     */
    private lateinit var consentConfigurations: Map<String, ConsentConfig>
    /**
     * Passed to both consent activities and to every receipt upload; setAdditionalData replaces
     * the whole map rather than merging entries.
     */
    private var additionalData: HashMap<DataElements, String> = hashMapOf()
    /**
     * Every public method checks isInitialized and resolves the id on first use, so callers may
     * skip initializeUserId.
     */
    lateinit var userId: String
    private lateinit var config: ConsentConfig
    /**
     * Stays empty until a configuration is selected; getConfigName returns it unchanged.
     */
    private var configName: String = ""

    @Throws(SEInvalidConfigurationNameException::class)
    constructor(
        configs: Map<String, ConsentConfig>,
        configName: String
    ) : this() {
        // An empty map is rejected here with the same exception type used for an unknown name; a
        // non-empty map without configName fails inside selectConfiguration.
        if(configs.isEmpty()) throw SEInvalidConfigurationNameException("Invalid One trust configurations, parameter configs is empty")
        consentConfigurations = configs
        selectConfiguration(configName)
    }

    @Throws(SEInvalidIdentityTypeException::class, SEMissingUserIDException::class)
    override fun initializeUserId(sourceUserId: String?, context: Context) {
        // Overwrites any earlier id, so from then on stored purpose lists saved under the old id
        // no longer match.
        userId = UserIdResolver.resolve(sourceUserId, context)
    }

    @Throws(SEInvalidIdentityTypeException::class, SEMissingUserIDException::class)
    override fun openSettings(activity: Activity, requestCode: Int) {
        // The fallback context comes from the ConsentModule instance rather than the activity, so
        // a ConsentModule instance must exist when userId is still unset.
        if(!this::userId.isInitialized) initializeUserId(null, ConsentModule.getInstanceOrNull()!!.context)
        // The intent carries whichever config is selected at call time; the result arrives in the
        // activity's onActivityResult with requestCode.
        val intent = SettingsConsentManagerActivity.createIntent(activity, config, userId, additionalData)
        activity.startActivityForResult(intent, requestCode)
    }

    @Throws(SEInvalidIdentityTypeException::class, SEMissingUserIDException::class)
    override fun openLogin(activity: Activity, requestCode: Int) {
        if(!this::userId.isInitialized) initializeUserId(null, ConsentModule.getInstanceOrNull()!!.context)
        val intent = LoginConsentManagerActivity.createIntent(activity, config, userId, additionalData)
        activity.startActivityForResult(intent, requestCode)
    }

    @Throws(SEInvalidIdentityTypeException::class, SEMissingUserIDException::class)
    override fun hasMatchingConsent(context: Context): Boolean {
        if(!this::userId.isInitialized) initializeUserId(null, context)
        val purposeList = ConsentStorage(context).getPurposeList()
        // A stored list saved for another user counts as no match, so switching users returns
        // false until consent is refreshed or updated.
        return purposeList != null && purposeList.userId == userId
    }

    @Throws(SEInvalidConfigurationNameException::class)
    override fun selectConfiguration(configName: String) {
        // The throw happens before the assignment, so on an unknown name both config and
        // configName keep their previous values.
        config = consentConfigurations[configName] ?: throw SEInvalidConfigurationNameException(
            "Invalid configuration name: $configName does not exist in the configurations"
        )
        this.configName = configName
    }

    @Throws(SEInvalidIdentityTypeException::class, SEMissingUserIDException::class)
    override fun getConsentStatus(context: Context): ConsentStatus? {
        if(!this::userId.isInitialized) initializeUserId(null, context)
        val purposeList = ConsentStorage(context).getPurposeList()
        // If purposeList is null the safe call yields null, which never equals the non-null
        // userId, so the true branch always has a list.
        return if(userId == purposeList?.userId) purposeList.toConsentStatus() else null
    }

    override fun setAdditionalData(additionalData: HashMap<DataElements, String>) {
        this.additionalData = additionalData
    }

    override fun refreshConsent(
        context: Context,
        handler: Handler,
        callback: (Result<ConsentStatus>) -> Unit
    ) {
        // This outer try only covers user id resolution; such a failure reaches the callback
        // synchronously on the caller's thread, not through handler.
        try {
            if(!this::userId.isInitialized) initializeUserId(null, context)
            scope.launch {
                try {
                    // Without a module instance the app is restarted and the callback is never
                    // invoked for this call.
                    if(ConsentModule.getInstanceOrNull() == null){
                        ConsentModule.restartApp(context)
                        return@launch
                    }
                    val status = checkConsent(context)
                    // Results and errors from the coroutine are both posted through handler, so
                    // the callback runs on that handler's thread.
                    handler.post {
                        callback(Result.success(status))
                    }
                } catch (error: Exception) {
                    Logger.error(MODULE_NAME, error.toString(), ConsentModule.getInstanceOrNull())
                    handler.post {
                        callback(Result.failure(error))
                    }
                }
            }

        } catch (error: Exception) {
            callback(Result.failure(error))
            return
        }
    }

    override fun getConfigName() = configName

    override fun updateConsent(
        purposes: List<*>,
        context: Context,
        callback: (Result<Boolean>) -> Unit
    ) {
        try {
            if(!this::userId.isInitialized) initializeUserId(null, context)
            updateConsentUsingReceipts(purposes, context, callback)
        } catch (error: Exception) {
            callback(Result.failure(error))
            return
        }
    }


    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later refreshConsent
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Throws(SEMissingConsentDataException::class)
    internal suspend fun checkConsent(context: Context): ConsentStatus {
        // An empty token is treated as consent never sent to the backend, which decides both
        // whether user preferences are fetched and which branch runs below.
        val consentNotSent = TokenHelper.isTokenEmpty()

        // Cleared when either fetch fails; then the method falls back to the cached list instead
        // of building new consent data.
        var shouldGetConsentResponse = true
        var userPreferences: PreferenceCenterPurposesByIdentifier? = null
        var userPreferencesError: Exception? = null
        var consentPreferences: PreferenceCenter? = null
        var consentError: Exception? = null

        //Token exists, get user status
        if (!consentNotSent) {
            try {
                // Skipped when no token exists, leaving userPreferences null for buildConsentData.
                userPreferences = PreferencesHelper.getPreferencesForUser(
                    config,
                    userId
                )
            } catch (e: Exception) {
                userPreferencesError = e
                shouldGetConsentResponse = false
            }
        }

        //Get consent definition
        try {
            consentPreferences = PreferencesHelper
                .getPreferences(config, userId)
        } catch (e: Exception) {
            consentError = e
            shouldGetConsentResponse = false
        }

        //Get stored shared preferences
        val storage = ConsentStorage(context)
        val purposeList = storage.getPurposeList()

        //Check consent
        if (shouldGetConsentResponse) {
            // Reached only when getPreferences did not throw, since its failure clears
            // shouldGetConsentResponse.
            val consentData = ConsentHelper.buildConsentData(
                consentPreferences!!,
                userPreferences,
                userId
            )
            // The first-login flag lets a list saved under a different id, such as one stored
            // before the user logged in, be reused once.
            val isFirstLogin = storage.isFirstLoggedIn()
            // Cases: a stored list for this user, or any stored list on first login, is merged or
            // resolved; otherwise the freshly built consentData replaces what is stored.
            if (purposeList != null &&
                (purposeList.userId == userId || isFirstLogin)
            ) {
                if (consentNotSent) {
                    // Without a token, local choices are merged with the current server definition
                    // and saved; no receipt is sent.
                    val mergedConsent = ConsentHelper.mergeConsent(purposeList, consentData)
                    storage.savePurposeList(mergedConsent)
                    return mergedConsent.toConsentStatus()
                } else {
                    // The flag is cleared before resolving so the next refresh requires a matching
                    // userId, while resolveConsent still receives the original true value.
                    if (isFirstLogin) storage.setFirstLoggedIn(false)
                    val resolvedConsent =
                        ConsentHelper.resolveConsent(purposeList, consentData, isFirstLogin)
                    //Consent should be sent again
                    if (resolvedConsent.isUpdateNeeded) {
                        // Saves locally and starts the receipt upload without waiting; upload
                        // errors are only logged.
                        sendReceiptSilent(
                            resolvedConsent.purposes,
                            context,
                            resolvedConsent.isNeedToShowConsent
                        )
                        // Returns false with the resolved purposes right away, independent of
                        // whether the receipt upload later succeeds.
                        return ConsentStatus(false, resolvedConsent.getConsentStatusPurposes())
                    } else {
                        // No resend is needed, so the resolved data is just stored and returned.
                        storage.savePurposeList(resolvedConsent)
                        return resolvedConsent.toConsentStatus()
                    }
                }
            } else {
                storage.savePurposeList(consentData)
                return consentData.toConsentStatus()
            }

        } else {
            //If user changed and there is no consent data, cancel operation.
            if (purposeList == null || purposeList.userId != userId) {
                // When both fetches failed, the user preferences error is reported in preference
                // to the preference center error.
                if (userPreferencesError != null) {
                    throw SEMissingConsentDataException(
                        message = "Operation canceled. No cached consent data found. User Preference error: ",
                        userPreferencesError
                    )
                } else if (consentError != null) {
                    throw SEMissingConsentDataException(
                        message = "Operation canceled. No cached consent data found. Preference Center error: ",
                        consentError
                    )
                } else {
                    throw SEMissingConsentDataException("Operation canceled. No cached consent data found. Unknown error")
                }
            } else {
                return purposeList.toConsentStatus()
            }
        }

    }

    private fun sendReceiptSilent(
        purposes: List<CorePurpose>,
        context: Context,
        isNeedToShowConsent: Boolean,
        ) {
        val consentData = ConsentData(
            userId,
            true,
            purposes,
            isNeedToShowConsent
        )
        // Saving before the upload keeps local state at the new purposes even when the receipt
        // call fails.
        saveConsentData(consentData, context)
        ConsentReceiptHelper.updateConsentReceipts(
            consentData, config, additionalData, context, {
                Logger.info(
                    MODULE_NAME,
                    "sendReceiptSilent => callUpdateConsentReceipts success", ConsentModule.getInstanceOrNull()
                )

            }, { error ->
                Logger.error(
                    MODULE_NAME,
                    "sendReceiptSilent => callUpdateConsentReceipts error: $error",
                    ConsentModule.getInstanceOrNull()
                )
            })
    }

    private fun saveConsentData(
        consentData: ConsentData,
        context: Context
    ) {
        // Two writes: the purpose list tagged with userId, read by the status methods, and the
        // same data converted to SEPurposes.
        val storage = ConsentStorage(context)
        storage.savePurposeList(consentData)
        storage.saveStoredConsent(consentData.toSEPurposes())
    }

    fun updateConsentUsingReceipts(
        newPurposesList: List<*>,
        context: Context,
        callback: (Result<Boolean>) -> Unit
    ) {

        try {
            val storage = ConsentStorage(context)
            val savedConsent = storage.getPurposeList()
            // Elements that are not Purpose are dropped silently; an empty selection still
            // proceeds and is saved.
            val selectedPurposes = newPurposesList.filterIsInstance<Purpose>()

            // For an existing list of this user the selections are applied to it and the result is
            // marked as needing an update and as not needing the consent screen.
            val consentData = if (savedConsent != null && savedConsent.userId == userId) {
                //Update saved consent with new purposes list
                val updatedWithSavedPurposes = ConsentHelper.applyPurposeSelections(savedConsent, selectedPurposes)
                updatedWithSavedPurposes.copy(
                    isUpdateNeeded = true,
                    isNeedToShowConsent = false
                )
            } else {
                //If there is no consent yet, create new one.
                val corePurposes = PurposeMapper.toCorePurposes(selectedPurposes)
                // With no list for this user, consent data is built only from the selections.
                ConsentData(
                    userId,
                    true,
                    corePurposes,
                    false
                )
            }

            saveConsentData(consentData, context)

            // Without a token the change stays local and reports success; a later checkConsent
            // without a token merges this stored list with the server definition.
            if (TokenHelper.isTokenEmpty()) {
                callback(Result.success(true))
            } else {
                ConsentReceiptHelper.updateConsentReceipts(
                    consentData,
                    config,
                    additionalData,
                    context,
                    {
                        Logger.info(
                            MODULE_NAME,
                            "updateConsentUsingReceipts => callUpdateConsentReceipts success", ConsentModule.getInstanceOrNull()
                        )
                        callback(Result.success(true))
                    },
                    { error ->
                        Logger.error(
                            MODULE_NAME,
                            "updateConsentUsingReceipts => callUpdateConsentReceipts error: $error",
                            ConsentModule.getInstanceOrNull()
                        )
                        callback(Result.failure(error))
                    })
            }
        } catch (error: Exception) {
            // Catches synchronous failures from storage, mapping or starting the upload; failures
            // of the upload itself arrive through its error lambda instead.
            Logger.error(
                MODULE_NAME,
                "updateConsentUsingReceipts error: $error",
                ConsentModule.getInstanceOrNull()
            )
            callback.invoke(Result.failure(error))
        }
    }

    companion object {
        /**
         * Tag passed to every Logger call in this class.
         */
        private const val MODULE_NAME = "seconsent"
    }

}
