/*
 * Base for consent activities. It reads the config, user id and data elements from the intent
 * extras written by putConsentArguments, and turns HTML text with privacy links into clickable
 * spans. The extras are read lazily, so they must be put before the activity starts; otherwise the
 * casts throw on first use. A privacy link publishes a bus message that asks for the privacy
 * notice of a country, and failures from the response reach an error callback that logs them and
 * shows a toast.
 */
package com.se.module.seconsent.activities

import android.content.Intent
import android.text.Html
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.bus.BusMessage
import app.consent.service.ConsentModule
import app.consent.service.ConsentStorage
import com.se.eeo.R
import app.consent.ui.PurposeAdapter
import app.logging.Logger
import com.se.module.seconsent.ConsentConfig
import com.se.module.semodulemanager.bus.SEBus
import java.util.Locale

abstract class BaseConsentManagerActivity : AppCompatActivity() {

    companion object {
        private const val ARG_CONSENT_CONFIG = "ARG_CONSENT_CONFIG"
        private const val ARG_USER_ID = "ARG_USER_ID"
        private const val ARG_CONSENT_DATA_ELEMENTS = "ARG_CONSENT_DATA_ELEMENTS"

        /**
         * Writes the three extras under the keys that the lazy properties below read back.
         */
        fun putConsentArguments(
            intent: Intent,
            config: ConsentConfig,
            userId: String,
            dataElements: HashMap<*,*>,
        ): Intent = intent.putExtra(ARG_CONSENT_CONFIG, config)
            .putExtra(ARG_USER_ID, userId)
            .putExtra(ARG_CONSENT_DATA_ELEMENTS, dataElements)
    }

    val dataStorage by lazy { ConsentStorage(this) }
    /**
     * getSerializableExtra returns null when the extra is absent, and casting null to
     * ConsentConfig throws.
     */
    val config by lazy { intent.getSerializableExtra(ARG_CONSENT_CONFIG) as ConsentConfig }
    val userId by lazy { intent.getStringExtra(ARG_USER_ID) }
    val dataElements by lazy { intent.getSerializableExtra(ARG_CONSENT_DATA_ELEMENTS) as HashMap<*,*> }
    /**
     * Created with the activity, unlike the lazy properties, so subclasses can attach it in
     * onCreate.
     */
    val purposeAdapter = PurposeAdapter()
    /**
     * Set to true by createSpannableStringWithLink when it finds any privacy href; nothing here
     * resets it.
     */
    var hasPrivacyNoticeLink = false

    override fun onResume() {
        // When the module has no instance, the app is restarted and the method returns without
        // calling super.onResume.
        ConsentModule.getInstanceOrNull() ?: run {
            ConsentModule.restartApp(this)
            return
        }

        super.onResume()
    }

    class PrivacyNoticeClickableSpan(
        val key: String,
        private val errorCallback: (Exception) -> Unit
    ) : ClickableSpan() {
        /**
         * The !! on subscriptions throws unless a ConsentModule instance exists at click time.
         */
        override fun onClick(v: View) = SEBus.subscribeWithResponse(
            busMessage = BusMessage(
                "seprivacynotice.showprivacynotice", ConsentModule.getInstanceOrNull(),
                mutableMapOf<String, Any?>("countryCode" to this.key)
            ),
            subscriptionMap = ConsentModule.getInstanceOrNull()!!.subscriptions,
        ) {
            // Only a response whose data holds seError counts as a failure, and that value is cast
            // to Exception. A null response or null data calls nothing.
            it?.data?.get("seError")
                ?.let { exception -> errorCallback(exception as Exception) }
        }
    }

    /**
     * Parses the HTML in compact mode and swaps each privacy-style link for a
     * PrivacyNoticeClickableSpan over the same range and flags. For example, Read our <a
     * href="privacy">notice</a> becomes the text Read our notice, and only the word notice opens
     * the privacy notice.
     */
    protected fun createSpannableStringWithLink(rawText: String): SpannableString {
        val sequence = Html.fromHtml(rawText, Html.FROM_HTML_MODE_COMPACT)

        return SpannableString(sequence).apply {
            getSpans(0, length, URLSpan::class.java).forEach { urlSpan ->
                val spanStart = getSpanStart(urlSpan)
                val spanEnd = getSpanEnd(urlSpan)
                val spanFlags = getSpanFlags(urlSpan)

                val clickableSpan = when (urlSpan.url) {
                    "privacynotice",
                    "privacy://",
                    "privacynotice://",
                    "privacy" -> {
                        hasPrivacyNoticeLink = true
                        // The country comes from the module when there is one, and from the
                        // default locale otherwise.
                        PrivacyNoticeClickableSpan(
                            key = ConsentModule.getInstanceOrNull()?.getCountry()
                                ?: Locale.getDefault().country,
                            errorCallback = {
                                Logger.log(
                                    "seconsent",
                                    "Error while clicking the privacy notice link: $it",
                                    ConsentModule.getInstanceOrNull()
                                )
                                runOnUiThread {
                                    // The toast is posted through runOnUiThread, so the error
                                    // callback can arrive on any thread.
                                    Toast.makeText(
                                        this@BaseConsentManagerActivity,
                                        getString(R.string.seconsent_error_label),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        )
                    }

                    else -> {
                        // Unknown hrefs are only logged, and their span is left in place.
                        Logger.log("seconsent", "Unknown href ${urlSpan.url}", ConsentModule.getInstanceOrNull())
                        null
                    }
                }

                // Only replaced links lose their URLSpan, so unknown hrefs still act as ordinary
                // links.
                clickableSpan?.let {
                    setSpan(it, spanStart, spanEnd, spanFlags)
                    removeSpan(urlSpan)
                }
            }
        }
    }
}
