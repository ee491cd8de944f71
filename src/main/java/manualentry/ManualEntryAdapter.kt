/*
 * Shows one text input row per field in a RecyclerView and keeps each field's typed text in an
 * array indexed by position, so the text survives row recycling. Each bound row attaches a watcher
 * tied to that position. Every edit writes into the array and reports to the callback whether all
 * mandatory fields are filled. Callers read the collected text afterwards through getValueList or
 * getValues.
 */
package manualentry

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.binding.ManualEntryItemBinding
import com.se.module.sebarcode.model.ManualEntryField

class ManualEntryAdapter(private val manualEntryFields: ArrayList<ManualEntryField>, private val onManualEntriesChanged:((allValid: Boolean) -> Unit)) : RecyclerView.Adapter<ManualEntryAdapter.EntryViewHolder>() {

    /**
     * One slot per field, in field order, left null until that field's text first changes.
     */
    private var values = Array<String?>(manualEntryFields.size) {
        null
    }

    override fun getItemCount(): Int {
        return manualEntryFields.size
    }

    override fun onBindViewHolder(holder: EntryViewHolder, position: Int) {
        val manualEntryField = manualEntryFields[position]
        holder.bind(manualEntryField, position)
    }

    /**
     * A field fails only when it is mandatory and its value is null or empty, and optional fields
     * always pass. For example, [mandatory, optional] with values ["", null] maps to [false, true]
     * and gives false. An empty field list folds to true.
     */
    fun isAllValid(): Boolean{
        return manualEntryFields.mapIndexed { index: Int, manualEntryField: ManualEntryField ->
                    !(manualEntryField.mandatory && (values[index]?.isEmpty() == true || values[index]==null ))
                }.fold(true, {acc: Boolean, b: Boolean -> acc && b })
    }

    inner class EntryViewHolder(val binding: ManualEntryItemBinding): RecyclerView.ViewHolder(binding.root){
        private var watcher: EntryTextWatcher? = null

        fun bind(manualEntryField: ManualEntryField, index: Int) {
            // Mandatory fields get a trailing "*" on their hint.
            binding.inputLayout.hint = if (manualEntryField.mandatory) "${manualEntryField.hint}*" else manualEntryField.hint
            binding.editText.inputType = manualEntryField.type
            // A recycled row drops the watcher of its former position and shows this field's text.
            watcher?.let { binding.editText.removeTextChangedListener(it) }
            // The saved text is restored before the new watcher is attached, so restoring it does
            // not reach onTextChanged or the callback.
            binding.editText.setText(values[index])
            watcher = EntryTextWatcher(index)
            binding.editText.addTextChangedListener(watcher)
        }

        inner class EntryTextWatcher(private val index:Int): TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val text = s?.toString() ?: ""

                // Null text is stored as "". After that, validity is recomputed over every field
                // on each change.
                values[index] =  text

                onManualEntriesChanged(isAllValid())
            }

            override fun afterTextChanged(s: Editable?) {

            }

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):  EntryViewHolder{
        val binding = ManualEntryItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val entryViewHolder = EntryViewHolder(binding)
        return entryViewHolder
    }


    fun getValueList():ArrayList<String> {
        // One value per field, in field order: fields never edited give "".
        return values.mapTo(ArrayList<String>()) { it ?: "" }
    }

    /**
     * Returns the same array the watchers write into, so later edits show through it. Entries may
     * still be null.
     */
    fun getValues():Array<String?> {
        return values
    }

}
