/*
 * Lists third parties in a RecyclerView with one row per entry, each showing only the party's
 * name. Tapping a name builds an intent for SELicensesDetailsActivity from that entry and starts
 * it from the host activity.
 */
package app.licenses.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.licenses.databinding.ThirdPartyBinding
import com.se.module.selicensesviewer.activities.SELicensesDetailsActivity
import com.se.module.selicensesviewer.models.ThirdParty

internal class ThirdPartyListAdapter(
    private val activity: Activity,
    private val licensesInfo: List<ThirdParty>
) : RecyclerView.Adapter<ThirdPartyListAdapter.ThirdPartyViewHolder>() {

    override fun getItemCount(): Int {
        return licensesInfo.size
    }

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * As in the license list, the position doubles as the view type, so holders are not shared
     * between rows.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onBindViewHolder(holder: ThirdPartyViewHolder, position: Int) {
        holder.bind(licensesInfo[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThirdPartyViewHolder {
        return ThirdPartyViewHolder(
            ThirdPartyBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    inner class ThirdPartyViewHolder(
        internal val binding: ThirdPartyBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(thirdParty: ThirdParty) {
            binding.thirdPartyName.text = thirdParty.name
            // The listener captures the entry passed to this bind, so a rebind replaces it and a
            // tap opens the party currently shown.
            binding.thirdPartyName.setOnClickListener {
                val intent = SELicensesDetailsActivity.createIntent(activity, thirdParty)
                activity.startActivity(intent)
            }
        }
    }
}
