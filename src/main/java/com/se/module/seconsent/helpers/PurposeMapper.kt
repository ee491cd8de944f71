package com.se.module.seconsent.helpers

import com.se.module.seconsent.models.CorePurpose
import com.se.module.seconsent.models.Purpose
import com.se.module.seconsent.models.PurposeContent
import com.se.module.seconsent.models.SEPurpose
import com.se.module.seconsent.models.request.TransactionType
import com.se.module.seconsent.models.response.PreferenceCenter
import com.se.module.seconsent.models.response.PreferenceCenterPurposesByIdentifier
import com.se.module.seconsent.models.response.PurposesByIdentifier
import com.se.module.seconsent.models.response.PurposesWithLanguages

/**
 * Maps between API model types and domain model types.
 */
internal object PurposeMapper {

    /**
     * Converts API purposes to [CorePurpose] with defaults, keeping their selection state.
     */
    fun toCorePurposes(purposes: List<Purpose>): List<CorePurpose> {
        // A selected purpose becomes CONFIRMED, any other WITHDRAWN; all are OPT_OUT, and the
        // empty languages list makes localizePurpose fall back to label and description.
        return purposes.map { purpose ->
            CorePurpose(
                id = purpose.id,
                label = purpose.label,
                description = purpose.description,
                status = "ACTIVE",
                purposeType = "",
                defaultConsentStatus = "OPT_OUT",
                languages = mutableListOf(),
                checked = purpose.isSelected,
                transactionStatus = resolveTransactionType(purpose.isSelected, TransactionType.WITHDRAWN),
            )
        }
    }

    /**
     * Computes the [TransactionType] from the selection state and the previous transaction type.
     *
     * - If selected → [TransactionType.CONFIRMED]
     * - If the transaction is CONFIRMED or WITHDRAWN → [TransactionType.WITHDRAWN]
     * - Otherwise → [TransactionType.NOTGIVEN]
     */
    fun resolveTransactionType(hasSelectedPurpose: Boolean, transactionType: TransactionType?): TransactionType {
        return when {
            hasSelectedPurpose -> TransactionType.CONFIRMED
            // Matched by enum name, and a null previous type falls to NOTGIVEN. A purpose once
            // confirmed or withdrawn becomes WITHDRAWN when unselected, never NOTGIVEN again.
            transactionType?.name == "CONFIRMED" || transactionType?.name == "WITHDRAWN" -> TransactionType.WITHDRAWN
            else -> TransactionType.NOTGIVEN
        }
    }

    /**
     * Converts a [CorePurpose] to a simple [Purpose] for public API consumers,
     * using the language parameter to pick the correct localized label/description.
     */
    fun localizePurpose(language: String, purpose: CorePurpose): Purpose {
        // Matching ignores case, so "EN" matches "en". The first match wins, and with no match the
        // base label and description are kept.
        val localized = purpose.languages.firstOrNull { it.Language.equals(language, ignoreCase = true) }
        return Purpose(
            id = purpose.id,
            label = if (localized != null) localized.Name else purpose.label,
            description = if (localized != null) localized.Description else purpose.description,
            isSelected = purpose.checked,
        )
    }

    /**
     * Converts [CorePurpose] list to [SEPurpose] list.
     */
    fun toSEPurposes(purposes: List<CorePurpose>): ArrayList<SEPurpose> {
        return purposes.map { purpose ->
            SEPurpose(
                id = purpose.id,
                granted = purpose.checked,
                defaultLanguage = purpose.languages.firstOrNull { it.Default }?.Language ?: "",
                translations = purpose.languages.map {
                    // Both casts rely on map building an ArrayList. Any other list type would
                    // throw ClassCastException.
                    PurposeContent(it.Name, it.Description, it.Language)
                } as ArrayList<PurposeContent>,
            )
        } as ArrayList<SEPurpose>
    }

    /**
     * Validates that the transaction records contain all purposes from the preference center.
     */
    fun hasAllPurposes(preferenceCenter: PreferenceCenter, response: PreferenceCenterPurposesByIdentifier): Boolean {
        // Only checks one way, so extra ids in the response are ignored. An empty preference
        // center yields true.
        return preferenceCenter.Purposes.all { online ->
            response.Purposes.map { it.Id }.contains(online.Id)
        }
    }

    /**
     * Converts an API [PurposesWithLanguages] model to [CorePurpose] using
     * the consent record's [PurposesByIdentifier] for selected state and transaction type.
     *
     * When [consentRecordPurposes] is null,
     * defaults are used: checked = false, transactionType = NOTGIVEN.
     */
    fun toCorePurpose(
        purpose: PurposesWithLanguages,
        consentRecordPurposes: List<PurposesByIdentifier>? = null,
    ): CorePurpose {
        // With duplicate ids, the first record entry wins.
        val consentPurpose = consentRecordPurposes?.firstOrNull { it.Id == purpose.Id }
        return CorePurpose(
            id = purpose.Id,
            label = purpose.Label,
            description = purpose.Description,
            status = purpose.Status,
            purposeType = purpose.PurposeType,
            defaultConsentStatus = purpose.DefaultConsentStatus,
            languages = purpose.Languages,
            checked = if (consentRecordPurposes != null) {
                // Only an ACTIVE record counts as checked. A purpose absent from a non-null record
                // stays unchecked.
                consentPurpose?.TransactionStatus.toTransactionType() == TransactionType.CONFIRMED
            } else false,
            transactionStatus = if (consentRecordPurposes != null) {
                // A non-null record that lacks this purpose gives NOTGIVEN, the same as a null
                // record.
                consentPurpose?.TransactionStatus.toTransactionType()
            } else TransactionType.NOTGIVEN,
        )
    }

    // region Private helpers

    private fun String?.toTransactionType(): TransactionType = when (this) {
        "ACTIVE" -> TransactionType.CONFIRMED
        "WITHDRAWN" -> TransactionType.WITHDRAWN
        else -> TransactionType.NOTGIVEN
    }

    // endregion
}
