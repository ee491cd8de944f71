/*
 * Lazily builds and caches one process-wide FirebaseAnalytics instance from the consent manager's
 * context, using double-checked locking.
 */
package analytics

import com.google.firebase.analytics.FirebaseAnalytics
import app.consent.ext.getConsentManager
import app.consent.service.ConsentModule

@Volatile
private var firebaseAnalytics: FirebaseAnalytics? = null
private val lock = Any()

fun ConsentModule.getAnalytics(): FirebaseAnalytics {
    return firebaseAnalytics ?: synchronized(lock) {
        // Checked again under the lock so racing first callers create only one instance.
        firebaseAnalytics ?: FirebaseAnalytics.getInstance(
            ConsentModule.getConsentManager().context
        ).also { firebaseAnalytics = it }
    }
}
