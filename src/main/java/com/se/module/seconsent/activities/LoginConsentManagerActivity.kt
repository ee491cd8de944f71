/*
 * Consent screen shown at login. It fills the shared adapter with the stored purposes and offers a
 * privacy link when the notice is enabled. On continue, it hands the typed data elements to the
 * consent service, pushes the adapter's purposes as consents, and returns them as the activity
 * result. Back does nothing, so continue is the only way off the screen.
 */
package com.se.module.seconsent.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import app.consent.databinding.ActivityLoginConsentBinding
import app.consent.service.ConsentFacade
import app.consent.service.ConsentModule
import com.se.eeo.R
import com.se.module.seconsent.ConsentConfig
import com.se.module.seconsent.models.Purpose
import com.se.module.seconsent.models.toPurposes
import com.se.module.seconsent.services.onetrust.DataElements

class LoginConsentManagerActivity : BaseConsentManagerActivity() {
    companion object {
        private const val EXTRA_USER_CONSENT = "EXTRA_USER_CONSENT"

        fun createIntent(
            context: Context,
            config: ConsentConfig,
            userId: String, dataElements: HashMap<*,*>
        ) = Intent(context, LoginConsentManagerActivity::class.java)
            .let {
                // All arguments go through the base class so its lazy properties can read them.
                putConsentArguments(it, config, userId, dataElements)
            }
    }

    lateinit var binding: ActivityLoginConsentBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginConsentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        binding.recyclerView.adapter = purposeAdapter

        // A null list from storage leaves the adapter as it was.
        dataStorage.getPurposeList()?.let { purposeAdapter.setPurposes(it.purposes) }

        binding.continueButton.setOnClickListener { onContinueClicked() }

        // The privacy link appears only while the privacy notice is enabled; otherwise the text is hidden.
        if (ConsentModule.isPrivacyNoticeEnabled()) {
            val text = getString(R.string.seconsent_open_privacy)
            binding.privacyText.text = createSpannableStringWithLink(text)
            // LinkMovementMethod is needed for the clickable spans to receive taps.
            binding.privacyText.movementMethod = LinkMovementMethod.getInstance()
        } else {
            binding.privacyText.visibility = View.GONE
        }
    }

    /**
     * Not calling super keeps the activity open when back is pressed.
     */
    override fun onBackPressed() {
        //Do nothing
    }

    private fun onContinueClicked() {
        val purposeList = purposeAdapter.purposeList
        // Entries whose key is not a DataElements or whose value is not a String are dropped: a
        // String key or an Int value is skipped.
        val userDataElements = hashMapOf<DataElements, String>().also {
            // Filter out with correct types
            dataElements.forEach { (key, value) ->
                if (key is DataElements && value is String) it[key] = value
            }
        }

        // This step is skipped without notice when the module or its consent service is null.
        ConsentModule.getInstanceOrNull()?.getConsentService()?.setAdditionalData(
            userDataElements
        )
        // The completion callback is empty, so the activity finishes right after the call without
        // using its outcome.
        ConsentFacade.updateConsents(purposeList.toPurposes(), applicationContext){}
        finishWithPurposes(purposeList.toPurposes())
    }

    private fun finishWithPurposes(purposes: ArrayList<Purpose>) {
        // The caller reads the purposes under EXTRA_USER_CONSENT with RESULT_OK.
        setResult(Activity.RESULT_OK, Intent().apply {
            putParcelableArrayListExtra(EXTRA_USER_CONSENT, purposes)
        })
        finish()
    }
}
