/*
 * Models one consent purpose with its languages, where changing the checked flag also updates the
 * transaction status through PurposeMapper. The class is Parcelable: writeToParcel and the parcel
 * constructor handle the fields in the same fixed order. The list extension turns these purposes
 * into lighter Purpose values.
 */
package com.se.module.seconsent.models

import android.os.Parcel
import android.os.Parcelable

import com.se.module.seconsent.helpers.PurposeMapper
import com.se.module.seconsent.models.request.TransactionType
import com.se.module.seconsent.models.response.PurposeLanguage

class CorePurpose(
    val id: String,
    val label: String,
    val description: String,
    val status: String,
    val purposeType: String,
    val defaultConsentStatus: String,
    val languages: List<PurposeLanguage>,
    checked: Boolean,
    transactionStatus: TransactionType
) : Parcelable {
    /**
     * The initializer sets the backing field directly, so the setter does not run during
     * construction and the transactionStatus given to the constructor is kept. Only later
     * assignments work out the status from the new value and the current status.
     */
    var checked: Boolean = checked
        set(value) {
            field = value
            // Keep the transaction status in line with the checked state
            transactionStatus = PurposeMapper.resolveTransactionType(value, transactionStatus)
        }

    var transactionStatus: TransactionType = transactionStatus

    /**
     * Reads the values in exactly the order writeToParcel writes them. Each !! throws if a string
     * or the language list comes back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createTypedArrayList(PurposeLanguage.CREATOR)!!,
        parcel.readByte() != 0.toByte(),
        TransactionType.valueOf(parcel.readString()!!)
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(label)
        parcel.writeString(description)
        parcel.writeString(status)
        parcel.writeString(purposeType)
        parcel.writeString(defaultConsentStatus)
        parcel.writeTypedList(languages)
        // Stored as byte 1 or 0, and reading treats any non-zero byte as true.
        parcel.writeByte(if (checked) 1 else 0)
        // Written by constant name, so valueOf on read throws IllegalArgumentException if the name
        // matches no TransactionType constant.
        parcel.writeString(transactionStatus.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CorePurpose> {
        override fun createFromParcel(parcel: Parcel): CorePurpose {
            return CorePurpose(parcel)
        }

        override fun newArray(size: Int): Array<CorePurpose?> {
            return arrayOfNulls(size)
        }
    }
}

/**
 * Keeps list order and copies only id, label, description and checked, dropping languages and
 * statuses. An empty list gives an empty ArrayList.
 */
fun List<CorePurpose>.toPurposes(): ArrayList<Purpose> {
    val destination = ArrayList<Purpose>(size)
    forEach {
        destination.add(Purpose(it.id, it.label, it.description, it.checked))
    }
    return destination
}
