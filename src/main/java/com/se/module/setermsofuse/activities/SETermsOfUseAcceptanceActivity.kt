/*
 * Shows the terms-of-use acceptance screen and records the user's acceptance. createIntent packs a
 * file path, a key and three flags into extras, and onCreate reads them. onCreate then builds an
 * Acceptance record, applies the module configuration to the logo and app name, and renders an
 * HTML label. Known links in that label are replaced by spans that either open the raw terms or
 * ask the bus to show the privacy notice. Back presses are ignored. The accept button saves the
 * acceptance, logs analytics, reports success to the terms service callback and finishes. When the
 * configuration shows the checkbox, the button is enabled only while the checkbox is checked.
 */
package com.se.module.setermsofuse.activities

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.bus.BusMessage
import com.se.module.semodulemanager.bus.SEBus
import com.se.module.setermsofuse.exceptions.NoSETermsOfUseAvailableException
import com.se.module.setermsofuse.helpers.AnalyticsHelper
import app.logging.Logger
import termsbinding.TermsOfUseAcceptanceBinding
import app.termsofuse.SETermsOfUseConfiguration
import app.termsofuse.SETermsOfUseKeys
import termshelpers.TermsShareHelper
import termshelpers.TermsStringHelper
import app.termsofuse.Acceptance
import com.se.eeo.R
import app.termsofuse.TermsOfUseModule
import storage.TermsStorage
import java.io.File
import java.util.Date

class SETermsOfUseAcceptanceActivity : AppCompatActivity() {

    companion object {
        /**
         * The extra names written here must match those read in onCreate and loadTermsData.
         * FLAG_ACTIVITY_NEW_TASK is added only for an Application context on SDK P or above.
         */
        fun createIntent(
            context: Context,
            filePath: String,
            key: String,
            isDefaultFile: Boolean,
            isUpdatedToU: Boolean,
            hasPrivacyNotice: Boolean
        ): Intent {
            val intent = Intent(context, SETermsOfUseAcceptanceActivity::class.java)
            intent.putExtra("filePath", filePath)
            intent.putExtra("key", key)
            intent.putExtra("isDefaultFile", isDefaultFile)
            intent.putExtra("isUpdatedToU", isUpdatedToU)
            intent.putExtra("hasPrivacyNotice", hasPrivacyNotice)

            // Start activity context outside an activity
            if (context is Application && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }

    lateinit var binding: TermsOfUseAcceptanceBinding

    /**
     * Assigned by loadTermsData and read by the accept handler and by both link spans, so it must
     * be set before bindLegalText builds the spans.
     */
    lateinit var termsData: Acceptance
    private var isDefaultFile = false
    private var isUpdatedToU = false
    private var hasPrivacyNotice = false
    /**
     * These two flags are set while the label is parsed, whenever a privacy or terms link alias is
     * matched.
     */
    private var privacyLinkFound = false
    private var termsLinkFound = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = TermsOfUseAcceptanceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val config = TermsOfUseModule.getInstance()?.config
        // Without a configuration, onCreate returns after inflating the layout, so no terms data,
        // text or listeners are bound.
        if (config == null) {
            Logger.log("SETOUAcceptanceActivity", "Module config is null", TermsOfUseModule.getInstance())
            return
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(false)

        isDefaultFile = intent.getBooleanExtra("isDefaultFile", false)
        isUpdatedToU = intent.getBooleanExtra("isUpdatedToU", false)
        hasPrivacyNotice = intent.getBooleanExtra("hasPrivacyNotice", false)

        // The order matters: loadTermsData must run before bindLegalText, whose spans capture
        // termsData. loadTermsData throws NoSETermsOfUseAvailableException out of onCreate if
        // either the filePath or the key extra is missing.
        loadTermsData()
        applyConfig(config)
        bindLegalText()
        bindListeners()
        setAcceptButtonText(config.termsOfUseKeys)
        // This runs after bindListeners. When the checkbox is shown, it overrides the button's
        // enabled state to match the checkbox.
        setAcceptanceCheckboxVisible(config.displayAcceptanceCheckbox)

        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen bounds, for example
        // behind the system bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        val screenName = getScreenName(isUpdatedToU)
        AnalyticsHelper.logScreen(this, screenName, null)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.setermsofuse_main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.shareButton -> {
                // Nothing is shared when the filePath extra is absent. In either case the method
                // falls through to the superclass result.
                intent.getStringExtra("filePath")?.let {
                    TermsShareHelper.share(it, Intent.ACTION_SEND, this)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Not calling super swallows the back press, so the activity does not finish this way.
     */
    override fun onBackPressed() {
        // Do nothing: back navigation is disabled on this screen.
    }

    private fun bindListeners() {
        this.binding.acceptButton.setOnClickListener {
            onAcceptClicked(it)
        }
    }

    private fun getScreenName(isUpdatedToU: Boolean): AnalyticsHelper.ScreenName {
        if (isUpdatedToU) {
            return AnalyticsHelper.ScreenName.SplashUpdate
        }
        return AnalyticsHelper.ScreenName.Splash
    }

    /**
     * The steps run in this order: persist the acceptance, log the update, notify the caller, then
     * close. If the module, its service or the callback is null, the safe calls skip the
     * notification without error.
     */
    private fun onAcceptClicked(view: View) {
        TermsStorage.saveAcceptance(null, termsData)
        AnalyticsHelper.logGeneralUpdate(isUpdatedToU)
        TermsOfUseModule.getInstance()?.seTermsService?.callback?.invoke(Result.success(Unit))
        finish()
    }

    /**
     * This listener is registered only when the configuration displays the checkbox.
     */
    private fun onAcceptanceCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        binding.acceptButton.isEnabled = isChecked
    }

    fun createSpannableStringWithLinks(text: String): SpannableString {
        val formattedText =
            Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST)
        val spannableString = SpannableString(formattedText)

        spannableString.getSpans(
            0,
            spannableString.length, URLSpan::class.java
        ).forEach { urlSpan ->
            val start = spannableString.getSpanStart(urlSpan)
            val end = spannableString.getSpanEnd(urlSpan)
            val flags = spannableString.getSpanFlags(urlSpan)
            val clickableSpan = when (urlSpan.url) {
                "privacy", "privacynotice", "privacy://", "privacynotice://" -> {
                    privacyLinkFound = true
                    // The terms key is sent as the country code. The toast is shown through
                    // runOnUiThread, so it lands on the UI thread whichever thread the bus
                    // response arrives on.
                    PrivacyNoticeClickableSpan(termsData.key) { ex ->
                        Logger.log(
                            "setermsofuse",
                            "Error while clicking the privacy notice link: $ex",
                            TermsOfUseModule.getInstance()
                        )
                        runOnUiThread {
                            Toast.makeText(
                                this@SETermsOfUseAcceptanceActivity,
                                getString(R.string.setermsofuse_error_occurred),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }
                }
                "terms", "termsofuse", "terms://", "termsofuse://" -> {
                    termsLinkFound = true
                    TermsClickableSpan(this, termsData)
                }
                else -> {
                    Logger.log("setermsofuse", "Unknown href ${urlSpan.url}", TermsOfUseModule.getInstance())
                    null
                }
            }
            // Unknown links keep their original URL span
            clickableSpan?.let {
                // The new span reuses the old span's start, end and flags, so the tappable region
                // stays exactly where the HTML link was.
                spannableString.setSpan(it, start, end, flags)
                spannableString.removeSpan(urlSpan)
            }
        }
        return spannableString
    }

    /**
     * A tap opens the raw display activity for the same file path that the acceptance record
     * holds.
     */
    class TermsClickableSpan(private val activity: Activity, private val termsData: Acceptance) :
        ClickableSpan() {
        override fun onClick(widget: View) {
            val intent = SETermsOfUseRawDisplayActivity.createIntent(activity, termsData.filePath)
            activity.startActivity(intent)
        }
    }

    /**
     * A tap sends a "seprivacynotice.showprivacynotice" bus message with data {"countryCode":
     * key}. If the response carries an "seError" entry, that entry is passed to errorCallback. The
     * !! throws if the module instance is null at tap time. The cast throws if "seError" holds
     * something that is not an Exception.
     */
    class PrivacyNoticeClickableSpan(private val key: String, private val errorCallback: (Exception) -> Unit) :
        ClickableSpan() {
        override fun onClick(widget: View) {
            val data = mutableMapOf<String, Any?>("countryCode" to key)
            val message = BusMessage("seprivacynotice.showprivacynotice", TermsOfUseModule.getInstance(), data)

            SEBus.subscribeWithResponse(
                message,
                TermsOfUseModule.getInstance()!!.subscriptions
            ) { response ->
                // Pass the error returned on the bus, if any, to the callback
                val exception = response?.data?.get("seError") as Exception?
                exception?.let { errorCallback.invoke(it) }
            }
        }
    }

    /**
     * The record is stamped with the current time in milliseconds and has a null version. fileName
     * is the last path segment, so "docs/terms_en.html" yields "terms_en.html".
     */
    private fun loadTermsData() {
        val filePath = intent.getStringExtra("filePath")
        val key = intent.getStringExtra("key")

        if (filePath == null || key == null) {
            throw NoSETermsOfUseAvailableException("No terms of use file found for key=$key filepath=$filePath")
        }

        val file = File(filePath)
        this.termsData =
            Acceptance(
                date = Date().time,
                fileName = file.name,
                filePath = filePath,
                key = key,
                version = null
            )
    }

    /**
     * The layout's button text is kept unless the configured accept string is both non-null and
     * non-empty.
     */
    private fun setAcceptButtonText(termsKeys: SETermsOfUseKeys?) {
        termsKeys?.setermsofuseButtonAccept?.let {
            if (it.isNotEmpty())
                binding.acceptButton.text = termsKeys.setermsofuseButtonAccept
        }
    }

    /**
     * When the checkbox is hidden, no listener is attached and the button keeps its layout enabled
     * state.
     */
    private fun setAcceptanceCheckboxVisible(displayAcceptanceCheckbox: Boolean) {
        binding.acceptanceCheckbox.visibility = if (displayAcceptanceCheckbox) View.VISIBLE else View.GONE
        if (displayAcceptanceCheckbox) {
            binding.acceptButton.isEnabled = binding.acceptanceCheckbox.isChecked
            binding.acceptanceCheckbox.setOnCheckedChangeListener { compoundButton, isChecked ->
                onAcceptanceCheckedChanged(compoundButton, isChecked)
            }
        }
    }

    /**
     * The scale type is changed only when the configuration supplies one. The ecoStruxureLogo view
     * is hidden when the isEcoStruxure flag is false; otherwise its layout visibility is left as
     * is.
     */
    fun applyConfig(config: SETermsOfUseConfiguration) {
        binding.logo.setImageResource(config.backgroundImage)
        config.backgroundImageScaleType?.let {
            binding.logo.scaleType = it
        }
        binding.appName.text = config.applicationName
        if (!config.isEcoStruxure) {
            binding.ecoStruxureLogo.visibility = View.GONE
        }
    }

    /**
     * Picks one of six strings. An updated ToU ignores the privacy notice. Otherwise the module
     * config's hasPrivacyNotice decides, and isDefaultFile selects the English variant. For
     * example, isUpdatedToU=false, config hasPrivacyNotice=true and isDefaultFile=false gives
     * setermsofuse_label_tou_pn.
     */
    fun getAcceptanceLabel(): String {
        val stringId = if (isUpdatedToU) {
            if (isDefaultFile) {
                R.string.setermsofuse_label_tou_updated_english
            } else {
                R.string.setermsofuse_label_tou_updated
            }
        } else {
            // This reads the module configuration, not the hasPrivacyNotice extra stored in
            // onCreate.
            if (TermsOfUseModule.getInstance()?.config?.hasPrivacyNotice == true) {
                if (isDefaultFile) {
                    R.string.setermsofuse_label_tou_english_pn
                } else {
                    R.string.setermsofuse_label_tou_pn
                }
            } else {
                if (isDefaultFile) {
                    R.string.setermsofuse_label_tou_english
                } else {
                    R.string.setermsofuse_label_tou
                }
            }
        }
        return TermsStringHelper.resolve(this, stringId)
    }

    private fun bindLegalText() {
        val spannableString = createSpannableStringWithLinks(getAcceptanceLabel())
        binding.legalText.text = spannableString
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpans; without it
        // the links would not react.
        binding.legalText.movementMethod = LinkMovementMethod.getInstance()
    }
}
