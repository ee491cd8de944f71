/*
 * Keeps one shared module that shows privacy notices through a PrivacyNoticeService set by
 * getOrCreate. Activating subscribes the request handler for the show-privacy-notice request,
 * deactivating unsubscribes it, and release also clears the shared instance. The snackbar and the
 * notice launch both check the shared instance's activation state first. A click on the snackbar
 * launches the notice for the given country.
 */
package privacynotice

import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.se.eeo.R
import com.se.module.semodulemanager.model.ActivationState
import com.se.module.semodulemanager.model.mode.SEModuleMode
import app.module.SEModule
import app.module.ModuleMode
import settings.PrivacyNoticeRequestHandler

class PrivacyNoticeModule(context: Context, name: String) : SEModule(context, name) {
    /**
     * This must be assigned before the path, notice or launch methods run, and getOrCreate always
     * assigns it.
     */
    lateinit var sePrivacyNoticeService: PrivacyNoticeService
    var requestHandler: PrivacyNoticeRequestHandler = PrivacyNoticeRequestHandler()

    override fun setStandardMode() {
        this.activate(SEModuleMode.STANDARD)
    }

    override fun activate(mode: ModuleMode) {
        this.mode = mode
        this.activationState = ActivationState.ACTIVATED
        this.subscribeRequestHandler()
    }

    fun deactivate(reason: String) {
        this.unsubscribeRequestHandler()
        this.activationState = ActivationState.DEACTIVATED
    }

    private fun subscribeRequestHandler() {
        // Clears any earlier subscription under the same key first, so repeated activate calls
        // re-register the handler instead of stacking it.
        this.unsubscribeRequestHandler()
        this.subscribeRequest("seprivacynotice.showprivacynotice", "seprivacynotice.showprivacynotice", this.requestHandler)
    }

    private fun unsubscribeRequestHandler() {
        this.unsubscribe("seprivacynotice.showprivacynotice")
    }

    fun release() {
        // Deactivates before clearing the instance, so a later getInstanceOrNull returns null.
        this.deactivate("destroy")
        instance = null
    }

    fun getDefaultNoticePath(): String? {
        return this.sePrivacyNoticeService.getDefaultNoticePath()
    }

    fun getNoticePath(countryCode: String): String {
        return this.sePrivacyNoticeService.getNoticePath(countryCode)
    }

    fun setDefaultNotice(file: String) {
        this.sePrivacyNoticeService.setDefaultNotice(file)
    }

    fun showSnackbar(
        context: Context,
        countryCode: String,
        parentView: View,
        title: String?
    ) {
        val instance = getInstanceOrNull()
        // Returns only when the shared instance is deactivated. With no instance, as after
        // release, the snackbar is still shown.
        if (instance?.activationState === ActivationState.DEACTIVATED) return
        val snackBar = Snackbar.make(
            context,
            parentView,
            context.resources.getString(R.string.seprivacynotice_update),
            snackbarDuration
        )
        val snackbarView = snackBar.view
        snackbarView.isClickable = true
        snackbarView.isFocusable = true
        snackBar.show()
        // A click hands this module to onSnackbarClick, which launches the notice only if the
        // shared instance is still activated.
        snackbarView.setOnClickListener { onSnackbarClick(this, context, countryCode, title, it) }
    }

    fun launchNotice(context: Context, countryCode: String, title: String?) {
        val instance = getInstanceOrNull()
        // Checks the shared instance, not this object. A null instance or any state other than
        // activated shows nothing.
        if (instance?.activationState === ActivationState.ACTIVATED) {
            this.sePrivacyNoticeService.showNotice(context, countryCode, title)
        }
    }

    companion object {
        @Volatile
        private var instance: PrivacyNoticeModule? = null
        /**
         * Passed to Snackbar.make as the duration, where a positive value counts as milliseconds,
         * so 6000 shows the snackbar for six seconds.
         */
        var snackbarDuration = 6000

        fun getOrCreate(context: Context, privacyNoticeService: PrivacyNoticeService): PrivacyNoticeModule {
            // Reads the volatile field without locking, and creates under the companion's lock
            // only when it is null; an existing module takes the new notices.
            val existing = instance
            if (existing != null) {
                // Only the service is replaced here, and the context argument is not used for an
                // existing module.
                existing.sePrivacyNoticeService = privacyNoticeService
                return existing
            }
            return synchronized(this) {
                // Checked again under the lock, so two first callers share one module.
                val module = instance ?: PrivacyNoticeModule(context, "seprivacynotice")
                // Set before the module is published, because the service calls throw while this
                // lateinit field is unset.
                module.sePrivacyNoticeService = privacyNoticeService
                instance = module
                module
            }
        }

        /**
         * Returns null before the first getOrCreate and after release.
         */
        fun getInstanceOrNull(): PrivacyNoticeModule? {
            return instance
        }

        fun onSnackbarClick(
            module: PrivacyNoticeModule,
            context: Context,
            countryCode: String,
            title: String?,
            ignoredView: View?
        ) {
            module.launchNotice(context, countryCode, title)
        }
    }
}
