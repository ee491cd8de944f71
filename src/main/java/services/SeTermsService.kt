/*
 * Sends each terms of use request either to the general documents or to a named feature's
 * TermsFeature, then decides whether a screen is needed. accept resolves the key to a document
 * path and compares it with the stored acceptance through documentStatus. It then either answers
 * at once, or keeps the callback and starts an acceptance activity that answers it later.
 * showTerms needs a stored acceptance and opens the consultation screen with its date and version.
 * Acceptances are read through TermsFeature from TermsStorage.
 */
package services

import android.content.Context
import app.termsofuse.Acceptance
import app.termsofuse.TermsOfUseModule
import com.se.module.setermsofuse.activities.SETermsOfUseAcceptanceActivity
import com.se.module.setermsofuse.activities.SETermsOfUseConsultationActivity
import com.se.module.setermsofuse.activities.SETermsOfUseFeatureAcceptanceActivity
import com.se.module.setermsofuse.exceptions.FeatureNotFoundException
import com.se.module.setermsofuse.exceptions.NoSETermsOfUseAvailableException
import com.se.module.setermsofuse.services.TermsOfUseDocumentStatus
import java.io.File

/**
 * The terms of use service: the general documents (key -> asset path) and those of each feature.
 * It picks the document of a key, compares it with the stored acceptance and opens the screens.
 */
class SeTermsService(terms: Map<String, String>, features: List<TermsFeature>) {

    /**
     * The general terms are a TermsFeature with a null name, so their acceptance is stored under
     * the general key. The map is copied into a new mutable one, so changes made through
     * TermsFeature do not reach the caller's map.
     */
    private val general = TermsFeature(null, terms.toMutableMap())

    /**
     * If two features share a name, the later one wins. getTerms takes a non-null name, so a
     * feature with a null name is never returned.
     */
    private val features = features.associateBy { it.name }

    /** Answers the acceptance screen that is open: the screen calls it once the user accepts. */
    var callback: ((Result<Any?>) -> Unit)? = null

    /** The default key, which setDefaultTermsOfUse sets. */
    fun getDefaultKey(): String? = general.getDefaultKey()

    fun setDefaultKey(key: String) = general.setDefaultKey(key)

    /**
     * A key with no path throws SEUnknownKeyException.
     */
    fun getTermValue(key: String): String = general.getTermsByKey(key)

    fun getAcceptance(): Acceptance? = general.getAcceptance()

    fun getTerms(name: String): TermsFeature? = features[name]

    fun deleteFile(file: String) {
        File(file).delete()
    }

    /**
     * Answers success at once when the document of [key] is the one accepted; otherwise opens the
     * acceptance screen (general, or of the feature [callerName]), which answers [callback].
     */
    fun accept(key: String, context: Context, callerName: String?, callback: (Result<Any?>) -> Unit) {
        // A null callerName selects the general terms. An unknown feature name throws
        // FeatureNotFoundException before any status check or screen.
        val terms = termsOf(callerName)
        val path = terms.getTermsByKey(key)
        // Example: an acceptance stored for "a.html" while the key now maps to "b.html" gives
        // UPDATED; no stored acceptance gives NEW.
        val status = documentStatus(terms.getAcceptance(), path)
        // When up to date, the answer is success with Unit, and the callback property keeps its
        // earlier value.
        if (status == TermsOfUseDocumentStatus.UP_TO_DATE) {
            callback(Result.success(Unit))
            return
        }
        // Only one pending callback is kept: a second accept before the screen answers replaces
        // the first.
        this.callback = callback
        // The general screen also learns whether the path is the default key's document, whether
        // this is an update, and whether the module config has a privacy notice (false when the
        // module or config is missing). A feature screen gets only the name, path and key.
        val intent = if (callerName == null) {
            SETermsOfUseAcceptanceActivity.createIntent(
                context, path, key, terms.isDefaultFile(path),
                status == TermsOfUseDocumentStatus.UPDATED,
                TermsOfUseModule.getInstance()?.config?.hasPrivacyNotice == true
            )
        } else {
            SETermsOfUseFeatureAcceptanceActivity.createIntent(context, callerName, path, key)
        }
        context.startActivity(intent)
    }

    /** Opens the document of [key] with the date it was accepted on. */
    fun showTerms(key: String, context: Context, callerName: String?) {
        val terms = termsOf(callerName)
        val path = terms.getTermsByKey(key)
        // The path shown is the current one for the key, not the acceptance's filePath. With no
        // stored acceptance, no screen is started.
        val acceptance = terms.getAcceptance()
            ?: throw NoSETermsOfUseAvailableException("No accepted terms of use for key=$key")
        // The general terms pass an empty caller name.
        context.startActivity(
            SETermsOfUseConsultationActivity.createIntent(
                context, path, key, acceptance.date, acceptance.version, callerName ?: ""
            )
        )
    }

    private fun termsOf(callerName: String?): TermsFeature =
        if (callerName == null) general
        else getTerms(callerName) ?: throw FeatureNotFoundException("Feature \"$callerName\" not found")

    companion object {
        /** NEW with no acceptance, UPDATED when another document was accepted, else UP_TO_DATE. */
        fun documentStatus(acceptance: Acceptance?, filePath: String): TermsOfUseDocumentStatus = when {
            // Only paths are compared, so a document changed in place under the same path still
            // counts as UP_TO_DATE.
            acceptance == null -> TermsOfUseDocumentStatus.NEW
            acceptance.filePath != filePath -> TermsOfUseDocumentStatus.UPDATED
            else -> TermsOfUseDocumentStatus.UP_TO_DATE
        }
    }
}
