package com.se.module.seconsent.models

import android.os.Parcel
import android.os.Parcelable
import com.se.module.seconsent.helpers.PurposeMapper
import app.consent.service.ConsentModule

data class ConsentData(

    val userId: String,

    val isUpdateNeeded: Boolean,

    /**
     * The list of purposes.
     */
    val purposes: List<CorePurpose>,

    val isNeedToShowConsent: Boolean = false,
) : Parcelable {

    /**
     * Read order must match writeToParcel: userId, isUpdateNeeded, purposes, isNeedToShowConsent.
     * A null userId or list throws NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.createTypedArrayList(CorePurpose.CREATOR)!!,
        parcel.readByte() != 0.toByte(),
    )

    /**
     * Changes the selection state of purposes in the current consent data
     */
    fun changePurposesSelectionTo(purposes: List<CorePurpose>) {
        // Mutates the existing purposes in place. Purposes missing from the argument become
        // unchecked, and for duplicate ids the first match wins.
        this.purposes.forEach { purpose ->
            purpose.checked = purposes.firstOrNull { it.id == purpose.id }?.checked ?: false
        }
    }

    /**
     * Returns whether the current purposes contain the ids of all given purposes
     */
    fun containsAllPurposes(purposes: List<CorePurpose>): Boolean {
        val currentIds = this.purposes.map { it.id }
        // Compares ids only. Extra current ids are allowed, and an empty argument returns true.
        return currentIds.containsAll(purposes.map { it.id })
    }

    /**
     * Returns the consent status purposes for the current language
     */
    fun getConsentStatusPurposes(): ArrayList<Purpose> {
        return ArrayList(purposes.map { PurposeMapper.localizePurpose(ConsentModule.getLanguage(), it) })
    }

    /**
     * Returns whether every purpose has a match with the same id and selection in [otherPurposes]
     */
    fun isAllPurposesEquals(otherPurposes: List<CorePurpose>): Boolean {
        // Checks one way only. With current [A checked] and other [A checked, B], the result is
        // true.
        return purposes.all { purpose ->
            otherPurposes.any { it.id == purpose.id && it.checked == purpose.checked }
        }
    }

    /**
     * Converts the consent data to a ConsentStatus
     */
    fun toConsentStatus(): ConsentStatus =
        ConsentStatus(
            isNeedToShowConsent = this.isNeedToShowConsent,
            purposes = this.getConsentStatusPurposes(),
        )

    /**
     * Converts purposes to [SEPurpose].
     */
    fun toSEPurposes(): ArrayList<SEPurpose> {
        return PurposeMapper.toSEPurposes(purposes)
    }

    /**
     * Field order must stay in step with the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeByte(if (isUpdateNeeded) 1 else 0)
        parcel.writeTypedList(purposes)
        parcel.writeByte(if (isNeedToShowConsent) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * Parcelable needs a static field named CREATOR, which this companion name supplies.
     */
    companion object CREATOR : Parcelable.Creator<ConsentData> {
        override fun createFromParcel(parcel: Parcel): ConsentData = ConsentData(parcel)

        override fun newArray(size: Int): Array<ConsentData?> = arrayOfNulls(size)
    }
}
