/*
 * Holds fixed scan settings that callers assemble through the nested Builder's chained setters and
 * then freeze with build(); only help data is checked on the way in.
 */
package app.barcode

import com.se.module.sebarcode.exception.InvalidHelpParametersException
import com.se.module.sebarcode.model.ManualEntryField
import com.se.module.sebarcode.model.ReaderHelpData

class ReaderConfig private constructor(
        val formats: List<String>,
        val manualEntryFields: ArrayList<ManualEntryField>?,
        val helpData: ReaderHelpData?,
        val translations: Map<String, String>?
) {
    /**
     * Formats default to an empty list and every other setting defaults to null.
     */
    data class Builder(var mFormats: List<String> = ArrayList()
            , var mManualEntryFields: ArrayList<ManualEntryField>? = null
            , var mHelpData: ReaderHelpData? = null
            , var mTranslations: Map<String, String>? = null

    ) {

        fun formats(formats: List<String>) = apply { this.mFormats = formats }

        fun manualEntryFields(manualEntryFields: ArrayList<ManualEntryField>?) = apply { this.mManualEntryFields = manualEntryFields }

        fun helpData(helpData: ReaderHelpData?) = apply {
                    // Non-null help data must offer a description or an image, so an empty
                    // description with a null image throws; passing null clears the help.
                    if (helpData != null && helpData.description.isNullOrEmpty() && helpData.image == null) {
                        throw InvalidHelpParametersException()
                    }
                    this.mHelpData = helpData
                }

        fun translations(translations: Map<String, String>?) = apply { this.mTranslations = translations }

        fun build() = ReaderConfig(mFormats, mManualEntryFields, mHelpData, mTranslations)

    }

}
