/*
 * Shows the stored consent purposes in a list, lets the user change them, and on leaving sends the
 * changes to the consent service and returns them to the caller as the activity result. Callers
 * start it through createIntent, which attaches the config, user id and data elements through the
 * base class. onCreate fills purposeAdapter from dataStorage. The toolbar's up arrow and the back
 * button both end in onBackPressed, so every exit takes the same send-and-return path.
 */
package com.se.module.seconsent.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Toast
import com.se.module.seconsent.ConsentConfig
import com.se.module.seconsent.models.Purpose
import com.se.module.seconsent.models.toPurposes
import com.se.module.seconsent.services.onetrust.DataElements
import app.consent.service.ConsentModule
import com.se.eeo.R
import databinding.ActivitySettingsConsentBinding

internal class SettingsConsentManagerActivity : BaseConsentManagerActivity() {

    lateinit var binding: ActivitySettingsConsentBinding

    companion object {

        /**
         * Arguments are attached by the base class's putConsentArguments rather than here, so the
         * keys stay in one place.
         */
        fun createIntent(
            context: Context,
            config: ConsentConfig,
            userId: String,
            dataElements: HashMap<DataElements, String>
        ): Intent {
            return BaseConsentManagerActivity.putConsentArguments(
                Intent(context, SettingsConsentManagerActivity::class.java),
                config,
                userId,
                dataElements
            )
        }
    }

    /**
     * The caller must read the result under the "EXTRA_USER_CONSENT" key, which is paired with
     * RESULT_OK.
     */
    private fun finishWithPurposes(purposes: ArrayList<Purpose>) {
        val intent = Intent()
        intent.putParcelableArrayListExtra("EXTRA_USER_CONSENT", purposes)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsConsentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // setup toolbar
        setSupportActionBar(binding.toolbar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        // The up arrow is routed through onBackPressed, so leaving either way sends and returns
        // the purposes.
        binding.toolbar.setNavigationOnClickListener {

            onBackPressed()
        }

        binding.purposesRecyclerView.setAdapter(purposeAdapter)

        // With no stored list, the adapter is left unchanged and only an error toast appears; the
        // screen still opens.
        val data = dataStorage.getPurposeList()

        if (data != null) {
            purposeAdapter.setPurposes(data.purposes)
        } else {
            Toast.makeText(
                this,
                getString(R.string.seconsent_error_label),
                Toast.LENGTH_SHORT
            ).show()
        }
        // When the privacy notice is disabled, GONE hides the view so that it takes up no layout
        // space.
        if (ConsentModule.isPrivacyNoticeEnabled()) {

            val text = getString(R.string.seconsent_open_privacy)
            val spannableString = createSpannableStringWithLink(text)

            binding.privacyTextView.text = spannableString
            // Without LinkMovementMethod, the link spans in the text would not respond to taps.
            binding.privacyTextView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            binding.privacyTextView.visibility = View.GONE
        }
    }

    /**
     * The update is sent only for a non-empty list and only if a module instance exists, but a
     * result is returned in every case, even for an empty list.
     */
    override fun onBackPressed() {
        val currentPurposes = purposeAdapter.purposeList
        if (currentPurposes.isNotEmpty()) {
            // collected here but not passed on
            val additionalDataElements: HashMap<Any, Any> = HashMap()
            for ((key, value) in dataElements) {
                if (key is DataElements && value is String) {
                    additionalDataElements.put(key, value)
                }
            }
            // The completion callback is empty and finish follows at once, so the activity does
            // not wait for this call.
            ConsentModule.getInstanceOrNull()?.getConsentService()?.updateConsent(
                purposeAdapter.purposeList.toPurposes(),
                applicationContext
            ) {}
        }
        finishWithPurposes(purposeAdapter.purposeList.toPurposes())
    }
}
