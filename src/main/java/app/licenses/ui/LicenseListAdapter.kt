/*
 * Shows the licenses of one third party in a RecyclerView, with one row for each entry of its
 * licenses list. Each row shows the license name if one is set. It then shows either the full text
 * that KnownLicensesHelper resolves for that license, year and developers, or, when no text comes
 * back, a button labelled with the license URL. The host activity serves both as the context for
 * resolving the text and as the starter of the view intent that the button fires.
 */
package app.licenses.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.licenses.databinding.ThirdPartyLicenseBinding
import com.se.module.selicensesviewer.helpers.KnownLicensesHelper
import com.se.module.selicensesviewer.models.ThirdParty
import com.se.module.selicensesviewer.models.ThirdPartyLicense

internal class LicenseListAdapter(
    private val activity: Activity,
    private val thirdParty: ThirdParty
) : RecyclerView.Adapter<LicenseListAdapter.LicenseViewHolder>() {

    override fun getItemCount(): Int {
        return thirdParty.licenses.size
    }

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Returning the position gives every row its own view type, so RecyclerView only rebinds a
     * holder at the position it was made for; bind hides views but never makes them visible again.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onBindViewHolder(holder: LicenseViewHolder, position: Int) {
        // The year and developers come from the parent third party, so every license row gets the
        // same values for filling in known license text.
        holder.bind(thirdParty.licenses[position], thirdParty.year, thirdParty.developers)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LicenseViewHolder {
        return LicenseViewHolder(
            ThirdPartyLicenseBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    inner class LicenseViewHolder(
        internal val binding: ThirdPartyLicenseBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(
            thirdPartyLicense: ThirdPartyLicense,
            year: String?,
            developerList: List<String>?
        ) {
            // if there is an explicit license assigned, show it in a TextView.
            if (thirdPartyLicense.license?.isNotEmpty() == true) {
                binding.licenseName.text = thirdPartyLicense.license
            } else {
                binding.licenseName.visibility = View.GONE
            }

            // resolve license text
            // if there is a known license - use the full text here
            val licenseText =
                KnownLicensesHelper.resolveLicenseText(
                    context = activity,
                    thirdPartyLicense = thirdPartyLicense,
                    year = year,
                    developers = developerList
                )
            // A null or empty result both count as no text: here the URL button is hidden and the
            // text shown, and otherwise the reverse.
            if (licenseText?.isNotEmpty() == true) {
                binding.licenseUrlButton.visibility = View.GONE
                binding.licenseContent.text = licenseText
            } else {
                binding.licenseContent.visibility = View.GONE
                // otherwise show the license URL button, which opens the URL
                binding.licenseUrlButton.text = thirdPartyLicense.licenseUrl
                binding.licenseUrlButton.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(thirdPartyLicense.licenseUrl))
                    activity.startActivity(intent)
                }
            }
        }
    }
}
