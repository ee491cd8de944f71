package app.consent.ui

import app.consent.databinding.PurposeBinding
import app.consent.service.ConsentFacade
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.se.module.seconsent.helpers.PurposeMapper
import com.se.module.seconsent.models.CorePurpose
import com.se.module.seconsent.models.Purpose

/**
 * RecyclerView adapter for purposes.
 *
 * Manages a list of purposes and binds them to a
 * RecyclerView for display.
 */
class PurposeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Toggles write into these items directly, so the list always holds the user's current
     * selections.
     */
    val purposeList = ArrayList<CorePurpose>()

    override fun getItemCount(): Int = purposeList.size

    /**
     * The cast holds because onCreateViewHolder only ever creates PurposeViewHolder.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        (holder as PurposeViewHolder).bind(purposeList[position])
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val binding =
            PurposeBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false,
            )
        return PurposeViewHolder(binding)
    }

    /**
     * Updates the adapter's purpose list.
     *
     * @param list new list of purposes to display
     */
    fun setPurposes(list: List<CorePurpose>) {
        // The items are copied into the adapter's own list, so later changes to the caller's list
        // do not affect it.
        purposeList.clear()
        purposeList.addAll(list)
        // Rebinds every row, since no per-item diff is computed.
        notifyDataSetChanged()
    }

    /**
     * ViewHolder for a purposes item.
     *
     * @property titleView TextView displaying the purpose title
     * @property descriptionView TextView displaying the purpose description
     * @property toggleView SwitchMaterial for toggling the purpose state
     */
    inner class PurposeViewHolder(
        purposeBinding: PurposeBinding,
    ) : RecyclerView.ViewHolder(
            purposeBinding.root,
        ) {
        val titleView: TextView = purposeBinding.title
        val descriptionView: TextView = purposeBinding.description
        val toggleView: SwitchMaterial = purposeBinding.isChecked

        init {
            // The listener is set once per holder and reads adapterPosition at toggle time, so a
            // recycled holder updates the item it currently shows.
            toggleView.setOnCheckedChangeListener { button, isChecked ->
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    purposeList[pos].checked = isChecked
                } else {
                    // With no valid position, the switch is flipped back so the view does not show
                    // a state that was never stored.
                    button.setChecked(!isChecked)
                }
            }
        }

        /**
         * Populate a single purposes row with title, description, and toggle state.
         *
         * @param corePurpose Purpose with multilingual content and selection state.
         */
        fun bind(corePurpose: CorePurpose) {
            // The language is read on every bind, so a language change shows up on the next
            // rebind; this throws when the module has not been initialized.
            val languageId = ConsentFacade.getLanguage()
            val purpose: Purpose = PurposeMapper.localizePurpose(languageId, corePurpose)
            titleView.setText(purpose.label)
            descriptionView.setText(purpose.description)
            toggleView.setChecked(purpose.isSelected)
        }
    }
}
