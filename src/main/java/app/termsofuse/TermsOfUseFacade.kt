package app.termsofuse

import android.content.Context
import app.logging.Logger
import com.se.module.exception.SEModuleException
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.setermsofuse.exceptions.FeatureNotFoundException
import com.se.module.setermsofuse.exceptions.NoSETermsOfUseAvailableException
import com.se.module.setermsofuse.exceptions.SEUnknownKeyException
import services.TermsFeature

/**
 * Facade object that provides access to the Terms of Use module functionality.
 *
 * This object acts as an intermediary between client code and the terms of use module,
 * checking the module's activation state before delegating calls to the underlying module instance.
 *
 * @throws FeatureNotFoundException if the requested feature is not available
 * @throws SEUnknownKeyException if the key is not recognized
 */
object TermsOfUseFacade {
    /**
     * Accepts a terms of use document or policy by its key.
     */
    @Throws(FeatureNotFoundException::class, SEUnknownKeyException::class)
    fun accept(key: String, context: Context, callerName: String? = null, callback: (Result<Any?>) -> Unit) {
        if (isActive()) {
            // If the instance is null, nothing is called and the callback is never invoked.
            TermsOfUseModule.getInstance()?.seTermsService?.accept(key, context, callerName, callback)
        } else {
            // The instance passed to the logger may be null here.
            Logger.error("setermsofuse", ActivationState.DEACTIVATED.name, TermsOfUseModule.getInstance())
            // When deactivated, accept reports the failure through the callback instead of
            // throwing.
            callback(Result.failure(SEModuleException("Module_deactivated", "setermsofuse", null)))
        }
    }

    /**
     * Retrieves the current terms of use acceptance information.
     */
    fun getAcceptance(): Acceptance? {
        // Null covers three cases: an inactive module, no instance, or the service returning null.
        var acceptance: Acceptance? = null
        if (isActive()) {
            val module = TermsOfUseModule.getInstance()
            if (module != null) {
                acceptance = module.seTermsService.getAcceptance()
            }
        } else {
            Logger.error("setermsofuse", ActivationState.DEACTIVATED.name, TermsOfUseModule.getInstance())
        }
        return acceptance
    }

    /**
     * Gets the key of the default terms of use document.
     */
    fun getDefaultKey(): String? {
        var defaultKey: String? = null
        if (isActive()) {
            TermsOfUseModule.getInstance()?.let { module ->
                defaultKey = module.seTermsService.getDefaultKey()
            }
        } else {
            Logger.error("setermsofuse", ActivationState.DEACTIVATED.name, TermsOfUseModule.getInstance())
        }
        return defaultKey
    }

    /**
     * Sets the key of the default terms of use document.
     */
    fun setDefaultKey(key: String) {
        if (isActive()) {
            TermsOfUseModule.getInstance()?.seTermsService?.setDefaultKey(key)
        } else {
            Logger.error("setermsofuse", ActivationState.DEACTIVATED.name, TermsOfUseModule.getInstance())
        }
    }

    /**
     * Retrieves specific terms by their name.
     */
    fun getTerms(name: String): TermsFeature? {
        var terms: TermsFeature? = null
        if (isActive()) {
            // An absent instance leaves terms null, the same as an unknown name.
            TermsOfUseModule.getInstance()?.seTermsService?.let {
                terms = it.getTerms(name)
            }
        } else {
            Logger.error("setermsofuse", ActivationState.DEACTIVATED.name, TermsOfUseModule.getInstance())
        }
        return terms
    }

    /**
     * Retrieves a specific terms value by its key.
     */
    fun getTermValue(key: String): String? {
        var value: String? = null
        if (isActive()) {
            TermsOfUseModule.getInstance()?.let { module ->
                value = module.seTermsService.getTermValue(key)
            }
        } else {
            Logger.error("setermsofuse", ActivationState.DEACTIVATED.name, TermsOfUseModule.getInstance())
        }
        return value
    }

    /**
     * Checks if the terms of use module is currently active.
     */
    fun isActive(): Boolean {
        val module = TermsOfUseModule.getInstance()
        // A missing instance compares as null here, so isActive is false before create or after
        // clearInstance.
        return module?.activationState == ActivationState.ACTIVATED
    }

    /**
     * Deletes a terms of use file.
     */
    fun deleteFile(file: String) {
        // When inactive, the file is left in place and only an error is logged.
        if (isActive()) {
            TermsOfUseModule.getInstance()?.let { module ->
                module.seTermsService.deleteFile(file)
            }
        } else {
            Logger.error("setermsofuse", ActivationState.DEACTIVATED.name, TermsOfUseModule.getInstance())
        }
    }

    @Throws(FeatureNotFoundException::class, NoSETermsOfUseAvailableException::class, SEUnknownKeyException::class)
    fun showTerms(key: String, context: Context, callerName: String? = null) {
        // Unlike accept, the deactivated path below only logs and gives the caller no result.
        if (isActive()) {
            TermsOfUseModule.getInstance()?.seTermsService?.showTerms(key, context, callerName)
        } else {
            Logger.error("setermsofuse", ActivationState.DEACTIVATED.name, TermsOfUseModule.getInstance())
        }
    }
}
