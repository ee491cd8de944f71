/*
 * Works out the consent data a user ends up with. buildConsentData turns the preference center and
 * the identifier's stored purposes into ConsentData, and mergeConsent and resolveConsent compare a
 * saved copy with a remote one to set isUpdateNeeded and isNeedToShowConsent. The comparisons rely
 * on ConsentData's containsAllPurposes, isAllPurposesEquals and changePurposesSelectionTo, and
 * mapping relies on PurposeMapper. applyPurposeSelections is the only function here that writes
 * checked states directly, mutating the data it is given.
 */
package com.se.module.seconsent.helpers

import com.se.module.seconsent.models.ConsentData
import com.se.module.seconsent.models.Purpose
import com.se.module.seconsent.models.response.PreferenceCenter
import com.se.module.seconsent.models.response.PreferenceCenterPurposesByIdentifier

/**
 * Consent Helper functions.
 * - To build consent data from the preference center and the purposes of an identifier
 * - To merge and resolve saved and remote consent
 */
object ConsentHelper {

    /**
     * Compare and merge Saved and Remote Consent.
     * Returns merged consent
     */
    fun mergeConsent(savedConsent: ConsentData, remoteConsent: ConsentData): ConsentData {
        // When saved consent already holds every remote purpose, the saved data and its selections
        // are kept instead of the remote data.
        return if (savedConsent.containsAllPurposes(remoteConsent.purposes)) {
            // Example: saved ids a, b, c against remote a, b keeps the saved data with both flags
            // false, so purpose c stays. resolveConsent returns the remote data in that case;
            // merge keeps the saved copy instead. copy is shallow, so the result shares its
            // purposes list, and any later change to their checked states, with savedConsent.
            savedConsent.copy(isUpdateNeeded = false, isNeedToShowConsent = false)
        } else {
            // Otherwise the remote purpose list is used, so new purposes appear, and consent must
            // be shown again.
            val mergedConsent = remoteConsent.copy(isUpdateNeeded = false, isNeedToShowConsent = true)
            // merge consent and re-apply saved selection
            mergedConsent.changePurposesSelectionTo(savedConsent.purposes)
            // The result of changePurposesSelectionTo is not used, so the saved selection reaches
            // the result only through mergedConsent itself.
            mergedConsent
        }
    }


    /**
     * Build consent data for a user from the preference center purposes
     * and the purposes stored for the identifier.
     */
    fun buildConsentData(

        preference: PreferenceCenter,
        identifier: PreferenceCenterPurposesByIdentifier?,
        userId: String
    ): ConsentData {
        // Only a non-null identifier with status 200 counts as stored purposes. Null or any other
        // status builds purposes from the preference center alone.
        return if (identifier != null && identifier.Status == 200) {
            // isUpdateNeeded is false on every path of this builder, so within this object only
            // resolveConsent ever asks for an update. The purposes always follow
            // preference.Purposes one for one and in order: three preference purposes give three
            // core purposes whatever the identifier holds, and an identifier purpose missing from
            // the preference center is never added.
            val hasAllPurpose =
                PurposeMapper.hasAllPurposes(preference, identifier)
            // Both branches build the same purposes; only isNeedToShowConsent differs.
            if (hasAllPurpose) {
                // has all purposes, no need to update consent
                ConsentData(
                    userId,
                    isUpdateNeeded = false,
                    purposes = preference.Purposes.map { purpose ->
                        PurposeMapper.toCorePurpose(purpose, identifier.Purposes)
                    }, isNeedToShowConsent = false
                )
            } else {
                // does not have all purposes, need to update consent
                ConsentData(
                    userId,
                    isUpdateNeeded = false,
                    purposes = preference.Purposes.map { purpose ->
                        PurposeMapper.toCorePurpose(purpose, identifier.Purposes)
                    }, isNeedToShowConsent = true
                )
            }
        } else {
            // identifier does not have  purposes, need to update consent
            ConsentData(
                userId,
                isUpdateNeeded = false,
                purposes = preference.Purposes.map { purpose ->
                    PurposeMapper.toCorePurpose(purpose)
                }, isNeedToShowConsent = true
            )
        }
    }


    /**
     * Compare and Resolve Saved and Remote Consent.
     *
     * Returns resolved consent
     *
     * @param savedConsent Saved consent from local
     * @param remoteConsent Remote consent from API
     * @param isDarkPattern Dark pattern enabled or not. If enabled, the saved selection is applied to the remote consent.
     */
    fun resolveConsent(
        savedConsent: ConsentData,
        remoteConsent: ConsentData,
        isDarkPattern: Boolean
    ): ConsentData {
        // compare saved and remote consent and return final consent for identifier

        return if (remoteConsent.isAllPurposesEquals(savedConsent.purposes)) {
            // saved and remote purpose ids are same. means no new purposes
            remoteConsent.copy(
                isUpdateNeeded = false, isNeedToShowConsent = false
            ) // no need to show consent
        } else {

            // apply saved selection
            if (isDarkPattern) remoteConsent.changePurposesSelectionTo(savedConsent.purposes)

            // When isDarkPattern is true this is always false, so the result shows consent even
            // after the saved selection was applied. The result of changePurposesSelectionTo is
            // not used, so that selection takes effect on the caller's remoteConsent itself.
            if (savedConsent.containsAllPurposes(remoteConsent.purposes) && !isDarkPattern) {
                // saved consent contains all remote purposes
                if (savedConsent.isNeedToShowConsent) {
                    // isNeedToShowConsent is carried over from the saved consent.
                    remoteConsent.copy(
                        isUpdateNeeded = true, isNeedToShowConsent = true
                    ) // need to show consent
                } else {
                    // Reached only when the purpose lists differ, savedConsent holds every remote
                    // purpose, isDarkPattern is false and the saved consent was not waiting to be
                    // shown. Example: saved ids a, b, c against remote a, b with
                    // isNeedToShowConsent false on the saved side gives the remote data with
                    // isUpdateNeeded true and nothing shown; with dark pattern on, the same input
                    // shows consent with isUpdateNeeded false. isUpdateNeeded is true only on this
                    // path and its sibling above.
                    remoteConsent.copy(
                        isUpdateNeeded = true, isNeedToShowConsent = false
                    ) // consent is already saved. no need to show consent
                }
            } else {
                // saved consent does not contain all remote purposes, need to show consent
                remoteConsent.copy(
                    isUpdateNeeded = false, isNeedToShowConsent = true
                ) // fresh or remote consent. need to show consent
            }
        }
    }


    /**
     * Apply selections of the given purposes to the consent purposes with the same id.
     * @param consentData Consent whose purposes are updated
     * @param purposes List of Purposes whose selection is applied
     * @return [consentData] with the selection of matching [purposes] applied
     */
    fun applyPurposeSelections(
        consentData: ConsentData,
        purposes: List<Purpose>
    ): ConsentData {
        // apply selection to purposes with matching ids
        purposes.forEach { purpose ->
            consentData.purposes.forEach { viewPurpose ->
                if (purpose.id == viewPurpose.id) {
                    // Every consent purpose with a matching id is set; given purposes with no
                    // match are ignored. With duplicate ids in purposes, the last one wins.
                    viewPurpose.checked = purpose.isSelected
                }
            }
        }
        // The same instance is returned, changed in place.
        return consentData
    }

}
